/*
 * Shows a paged list of articles, limited to the active categories, taken from the server through
 * ServiceLoadData or from the local database when offline. Loading is asynchronous: loadData
 * starts the service with the current offset. The results come back as bus events, and their
 * handlers hand the articles to the ArticleAdapter and advance offset by the number received.
 * offset is shared state: zero means the next result replaces the list, and any other value means
 * it is appended. A search replaces the list through its own event, and while lastSearch is
 * non-empty, scrolling to the end fetches no further pages.
 */
package com.zalranor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.zalranor.adapter.ArticleAdapter;
import com.zalranor.api.Api;
import com.zalranor.bus.BusProvider;
import com.zalranor.bus.EventAllArticleRead;
import com.zalranor.bus.EventArticleLoad;
import com.zalranor.bus.EventArticleRead;
import com.zalranor.bus.EventArticleSearch;
import com.zalranor.bus.EventArticleUpdate;
import com.zalranor.bus.EventCategoryChange;
import com.zalranor.bus.EventFavoritChanged;
import com.zalranor.database.Article;
import com.zalranor.database.ArticleDao;
import com.zalranor.database.Category;
import com.zalranor.database.CategoryDao;
import com.zalranor.database.Database;
import com.zalranor.service.ServiceLoadData;
import com.zalranor.style.Style;
import com.zalranor.utils.EndlessRecyclerOnScrollListener;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class FragmentArticles extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private ArticleAdapter mAdapter;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private EndlessRecyclerOnScrollListener endless;
    private Toolbar toolbar;
    private SwipeRefreshLayout swipeRefresh;
    private TextView emptyView,emptyView_search,title,dealButton;
    private ImageView fav,next,prev;
    public MaterialSearchView searchView;
    private Api api;
    private Style style;
    /**
     * The current query. While it is non-empty the endless scroll listener loads nothing, and the
     * search box is refilled with it when shown again.
     */
    private String lastSearch = "";
    /**
     * True from the moment the search view is shown until a query is submitted; only then does
     * clearing the query text reload the normal list.
     */
    private Boolean canDelete = false;
    /**
     * Id of an article to open once; forceOpen says whether that is still pending.
     */
    private String forceLoadId = "";
    private Boolean forceOpen = false;
    /**
     * When true, the stored list is shown at once, before the server answers.
     */
    private Boolean loadOffline = false;
    /**
     * Count of articles received from the server since the last reset, sent as the OFFSET extra so
     * the service returns the next page. For example, after two pages of 20 it is 40.
     */
    private int offset = 0;

    /**
     * Pass an empty string rather than null when no article is to be opened, since onCreateView
     * reads the length of this value.
     */
    public static FragmentArticles newInstance(String articleId,Boolean loadOffline) {
        FragmentArticles myFragment = new FragmentArticles();
        Bundle args = new Bundle();
        args.putString("ARTICLE_ID", articleId);
        args.putBoolean("LOAD_OFFLINE", loadOffline);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        View layoutView = inflater.inflate(R.layout.fragment_articles, container, false);

        // Registered here so that the @Subscribe methods receive the results of
        // ServiceLoadData. It is unregistered in onDestroy.
        BusProvider.getInstance().register(this);

        api = new Api(getActivity());
        style = new Style(getActivity());

        forceLoadId = getArguments().getString("ARTICLE_ID");
        loadOffline = getArguments().getBoolean("LOAD_OFFLINE");

        // Any non-empty id marks an article to open once. It opens here in onViewCreated if it is
        // already stored, otherwise on the next local load in loadArticles or when the server's
        // first page arrives.
        if(forceLoadId.length() > 0){
            forceOpen = true;
        }
        // The search view belongs to the hosting ActivityMain, so this fragment works only inside
        // that activity; otherwise the cast fails.
        searchView = ((ActivityMain)getActivity()).searchView;
        // The toolbar is looked up in the activity's layout, not the fragment's, and its title is
        // set only when it is found.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar_home);

        if (toolbar != null) {

            title = (TextView) toolbar.findViewById(R.id.toolbar_home_title);
            title.setText("DEALS.EXAMPLE");

        }

        recyclerView = (RecyclerView) layoutView.findViewById(R.id.articles_recyclerview);
        swipeRefresh = (SwipeRefreshLayout) layoutView.findViewById(R.id.swipe_refresh_layout);
        emptyView = (TextView)layoutView.findViewById(R.id.article_empty);
        emptyView_search = (TextView)layoutView.findViewById(R.id.article_empty_search);

        fav = (ImageView)layoutView.findViewById(R.id.article_fav);
        next = (ImageView)layoutView.findViewById(R.id.article_next);
        prev = (ImageView)layoutView.findViewById(R.id.article_prev);

        dealButton = (TextView)layoutView.findViewById(R.id.article_deal);

        emptyView.setText("Einen Augenblick bitte...\n\nWir laden gerade die neusten Deals für dich!");
        emptyView_search.setText("Keine Deals vorhanden\n\nÄndere deine Suche oder die Kategorieauswahl!");



        return layoutView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);
        swipeRefresh.setOnRefreshListener(this);

        // The adapter receives the no-match view so that it can show or hide it when search
        // results arrive.
        mAdapter = new ArticleAdapter((ActionBarActivity)getActivity());
        mAdapter.setEmptyViewSearch(emptyView_search);
        // On tablets the adapter also drives the deal button and the fav, next and prev controls
        // shown beside the list.
        if(style.isTablet()){
            MaterialRippleLayout
                    .on(dealButton)
                    .rippleOverlay(true)
                    .rippleHover(true)
                    .rippleColor(getResources().getColor(R.color.green))
                    .rippleAlpha(0.2f)
                    .rippleDuration(150)
                    .create();

            mAdapter.setTablet(recyclerView,dealButton,fav,next,prev);
        }

        recyclerView.setAdapter(mAdapter);

        // Installed before the first load, so that scrolling to the end asks for the next page.
        setEndless();

        if(forceOpen){
            // The article opens here only if it is already in the local database. Otherwise
            // forceOpen stays true, and the next loadArticles call or the server's first page
            // opens it.
            List<Article> aList = Database.getInstance(getActivity()).getArticleDao().queryBuilder().where(ArticleDao.Properties.Id.eq(forceLoadId)).build().list();
            if(aList.size() > 0){
                if(aList.get(0) != null){
                    forceOpen = false;
                    loadArticles("");
                    mAdapter.openArticle(forceLoadId);
                }
            }
        }

        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Turning canDelete off means a later empty query reloads the list only after the
                // search view has been shown again.
                canDelete = false;
                lastSearch = query;
                searchArticles(query);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {

                // Clearing the query while canDelete is set drops the search and reloads from the
                // first page; returning true marks the change as handled.
                if(query.length() == 0 && canDelete){
                    offset = 0;
                    loadData();
                    lastSearch = "";
                    return true;
                }

                return false;
            }
        });

        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
                canDelete = true;
                // Puts the last query back so the active search stays visible.
                searchView.setQuery(lastSearch,false);
            }

            @Override
            public void onSearchViewClosed() {

            }

        });

        // ActivityMain shows this instance again with a new, empty list, which starts at the first
        // page.
        offset = 0;

        // The stored list fills the screen first; loadData then replaces it with the server's
        // first page when the network is up.
        if(loadOffline){
            loadArticles("");
        }

        loadData();

    }

    /**
     * Online, it requests the page at offset, and onArticleLoad shows the result. At offset 0 the
     * scroll listener is recreated so that its own page count starts over. Offline there is no
     * paging: every matching stored article is shown.
     */
    private void loadData(){

        // A search's no-match text does not belong to the reloaded list.
        emptyView_search.setVisibility(View.GONE);

        if(api.isNetworkAvailable()){

            if(offset == 0){
                setEndless();
            }

            loadArticlesFromServer();

        }else{
            loadArticles("");
            // Nothing arrives later to stop a pull-to-refresh spinner.
            swipeRefresh.setRefreshing(false);
        }


    }

    /**
     * Empty queries are ignored. Online, results return through onArticleSearch; offline, the
     * stored list is filtered by the adapter.
     */
    private void searchArticles(String search){

        if(search.length() > 0){

            if(api.isNetworkAvailable()){

                loadSearchFromServer(search);

            }else{
                loadArticles(search);
            }


        }


    }

    /**
     * Keeps each stored article, newest first, whose category names contain the name of any active
     * category, ignoring case; the break adds an article at most once. For example, an active
     * "Tech" matches an article whose names are "Home, Technik", because "technik" contains
     * "tech". With no active category the list is empty.
     */
    private void loadArticles(String search){

        // Setting this also stops endless loading during an offline search.
        lastSearch = search;

        ArrayList<String> catNames = new ArrayList<>();
        ArrayList<Article> finalList = new ArrayList<>();

        List<Category> catList = Database.getInstance(getActivity()).getCatDao().queryBuilder()
                .where(CategoryDao.Properties.Active.eq(true)).build().list();

        List<Article> tmpList = Database.getInstance(getActivity()).getArticleDao().queryBuilder()
                .orderDesc(ArticleDao.Properties.Date).build().list();

        for(int k = 0 ; k < catList.size() ; k++){
            catNames.add(catList.get(k).getName());
        }

        for(int i = 0 ; i < tmpList.size() ; i++){

            Article article = tmpList.get(i);

            for(int j = 0 ; j < catNames.size() ; j++){

                String catName = catNames.get(j);

                if(article.getCategorieNames().toLowerCase().contains(catName.toLowerCase())){
                    finalList.add(article);
                    break;
                }
            }
        }

        // Replaces the adapter's list; the adapter gets emptyView for the case of no articles.
        mAdapter.addArticles(finalList,emptyView);

        if (search.length() > 0) {
            mAdapter.filterText(search);
        }

        openPendingArticle();


    }

    /**
     * Opens the pending article at most once; clearing the flag keeps later loads from opening it
     * again.
     */
    private void openPendingArticle(){
        if (forceOpen) {
            mAdapter.openArticle(forceLoadId);
            forceOpen = false;
        }
    }

    /**
     * Removing the old listener first leaves only one listener attached, and the new one starts
     * with fresh scroll state. current_page is unused, because the page to fetch comes from
     * offset.
     */
    private void setEndless(){

        recyclerView.removeOnScrollListener(endless);
        endless = new EndlessRecyclerOnScrollListener((LinearLayoutManager)mLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {

                // Search results arrive as one set, so no pages are fetched while a query is
                // active.
                if(lastSearch.length() <= 0){
                    loadData();
                }

            }
        };
        recyclerView.addOnScrollListener(endless);
    }

    /**
     * The spinner stays on until onArticleLoad stops it.
     */
    public void loadArticlesFromServer(){

        showLoading();

        Intent intent2 = new Intent(getActivity(), ServiceLoadData.class);
        intent2.putExtra("OFFSET", ""+offset);
        getActivity().startService(intent2);

    }

    /**
     * A search request carries no offset; its results arrive as EventArticleSearch.
     */
    public void loadSearchFromServer(String search){

        showLoading();

        Intent intent2 = new Intent(getActivity(), ServiceLoadData.class);
        intent2.putExtra("SEARCH", ""+search);
        getActivity().startService(intent2);

    }

    private void showLoading(){


        // Posted to the view's queue, so the spinner is switched on the UI thread after any layout
        // work already queued.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });
    }

    /**
     * Moves to the UI thread because it changes views and the adapter. When offset is 0 the page
     * replaces the list, and otherwise it is appended. For example, at offset 0 a page of 20
     * replaces the list and offset becomes 20, and the next page of 20 is appended and offset
     * becomes 40.
     */
    @Subscribe
    public void onArticleLoad(EventArticleLoad event) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                emptyView.setVisibility(View.GONE);

                if(offset == 0){
                    mAdapter.addArticles(event.articleList,emptyView);

                    // Opens the pending article once, after the first page is shown.
                    openPendingArticle();
                }else{
                    mAdapter.addArticles(event.articleList);
                }

                // An empty page leaves offset unchanged, so the same page is asked for again on
                // the next scroll.
                offset += event.articleList.size();

                swipeRefresh.setRefreshing(false);

            }
        });
    }

    /**
     * Search results replace the list, and the adapter uses emptyView_search when nothing matches;
     * offset is left as it is.
     */
    @Subscribe
    public void onArticleSearch(EventArticleSearch event) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                emptyView.setVisibility(View.GONE);

                mAdapter.addArticlesSearch(event.articleList,emptyView_search);

                swipeRefresh.setRefreshing(false);

            }
        });
    }

    /**
     * Refreshes just the row of the changed article.
     */
    @Subscribe
    public void onArticleUpdate(EventArticleUpdate event) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mAdapter.updateArticle(event.article);
            }
        });
    }

    @Subscribe
    public void onFavoritChanged(EventFavoritChanged event) {
        mAdapter.updateArticle(event.article);
    }

    @Subscribe
    public void onArticleRead(EventArticleRead event) {
        mAdapter.updateArticle(event.article);
    }

    /**
     * Every row may have changed, so the whole list is redrawn.
     */
    @Subscribe
    public void onAllArticleRead(EventAllArticleRead event) {
        mAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onCategoryChange(EventCategoryChange event) {
        // The active categories changed, so the list starts again at the first page.
        offset = 0;
        loadData();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Pull-to-refresh drops any search and starts again from the first page.
     */
    @Override
    public void onRefresh() {
        lastSearch = "";
        offset = 0;
        loadData();
    }
}
