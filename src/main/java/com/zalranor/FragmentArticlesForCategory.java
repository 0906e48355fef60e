/*
 * Shows the articles of one category, given by catId, paged from the server through
 * ServiceLoadData with the SINGLECATID extra, or read from the local database when offline.
 * loadData sends the current offset; onArticleLoad replaces the list when offset is zero, appends
 * otherwise, and advances offset by the number received. A search goes to the server or filters
 * the stored articles, and server results return through onArticleSearch. While lastSearch is
 * non-empty, endless scrolling loads no pages. Bus events for updates, favourites and read state
 * refresh rows in the adapter.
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

public class FragmentArticlesForCategory extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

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
     * The current query. A non-empty value stops endless loading and is put back into the search
     * box when it reappears.
     */
    private String lastSearch = "";
    /**
     * Set while the search view is open and no query has been submitted; only then does clearing
     * the query reload the list.
     */
    private Boolean canDelete = false;
    /**
     * Sent to the service as SINGLECATID and used to look up the category name for offline
     * filtering.
     */
    private String catId;
    /**
     * Count of articles received since the last reset, sent as OFFSET to fetch the next page; for
     * example, 20 after one page of 20.
     */
    private int offset = 0;

    public static FragmentArticlesForCategory newInstance(String catId) {
        FragmentArticlesForCategory myFragment = new FragmentArticlesForCategory();
        Bundle args = new Bundle();
        args.putString("CAT_ID", catId);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        View layoutView = inflater.inflate(R.layout.fragment_articles, container, false);

        // Registered here so that the @Subscribe methods receive the service results. It is
        // unregistered in onDestroy.
        BusProvider.getInstance().register(this);

        api = new Api(getActivity());
        style = new Style(getActivity());

        catId = getArguments().getString("CAT_ID");
        // The search view belongs to ActivityCategory, so this fragment must be hosted by that
        // activity or the cast fails.
        searchView = ((ActivityCategory)getActivity()).searchView;
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar_home);

        // The toolbar comes from the activity's layout, so it may be absent; its title view is
        // read only when it is found.
        if (toolbar != null) {

            title = (TextView) toolbar.findViewById(R.id.toolbar_home_title);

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

        mAdapter = new ArticleAdapter((ActionBarActivity)getActivity());
        // The adapter receives the no-match view so that it can toggle it for search results.
        mAdapter.setEmptyViewSearch(emptyView_search);
        // On tablets the adapter also drives the deal button and the fav, next and prev controls
        // beside the list.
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

        // Installed before the first load, so that reaching the end of the list asks for more.
        setEndless();

        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Submitting turns canDelete off, so an empty query reloads only after the view is
                // shown again.
                canDelete = false;
                lastSearch = query;
                searchArticles(query);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {

                // Clearing the query while canDelete is set drops the search and reloads from the
                // first page.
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
                // Restores the last query so the active search stays visible.
                searchView.setQuery(lastSearch,false);
            }

            @Override
            public void onSearchViewClosed() {

            }

        });

        loadData();
    }

    /**
     * Online, it requests the page at offset, with a new scroll listener when starting at 0.
     * Offline, all stored articles of the category are shown at once.
     */
    private void loadData(){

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
     * Empty queries are ignored; offline, the adapter filters the stored list instead.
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
     * Looks up the category by id and keeps each stored article, newest first, whose category
     * names contain that category's name, ignoring case. For example, a name "Tech" matches "Home,
     * Technik". If no category has this id, the list is empty.
     */
    private void loadArticles(String search){

        // Also stops endless loading during an offline search.
        lastSearch = search;

        ArrayList<String> catNames = new ArrayList<>();
        ArrayList<Article> finalList = new ArrayList<>();

        List<Category> catList = Database.getInstance(getActivity()).getCatDao().queryBuilder()
                .where(CategoryDao.Properties.Id.eq(catId)).build().list();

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

        mAdapter.addArticles(finalList,emptyView);

        if (search.length() > 0) {
            mAdapter.filterText(search);
        }


    }

    /**
     * Replacing the listener keeps exactly one attached and resets its scroll state. current_page
     * is unused, because paging follows offset.
     */
    private void setEndless(){

        recyclerView.removeOnScrollListener(endless);
        endless = new EndlessRecyclerOnScrollListener((LinearLayoutManager)mLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {

                // Search results arrive as one set, so no more pages are fetched during a search.
                if(lastSearch.length() <= 0){
                    loadData();
                }

            }
        };
        recyclerView.addOnScrollListener(endless);
    }

    /**
     * Asks for the page at offset in this category only; the spinner runs until onArticleLoad.
     */
    public void loadArticlesFromServer(){

        showLoading();

        Intent intent2 = new Intent(getActivity(), ServiceLoadData.class);
        intent2.putExtra("OFFSET", ""+offset);
        intent2.putExtra("SINGLECATID", catId);
        getActivity().startService(intent2);

    }

    /**
     * The search is limited to this category and carries no offset.
     */
    public void loadSearchFromServer(String search){

        showLoading();

        Intent intent2 = new Intent(getActivity(), ServiceLoadData.class);
        intent2.putExtra("SEARCH", ""+search);
        intent2.putExtra("SINGLECATID", catId);
        getActivity().startService(intent2);

    }

    private void showLoading(){

        // Posted to the view's queue, so the spinner starts on the UI thread after layout work
        // already queued.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });
    }

    /**
     * Moves to the UI thread because it touches views and the adapter. At offset 0 the page
     * replaces the list, using emptyView when it is empty; later pages are appended.
     */
    @Subscribe
    public void onArticleLoad(EventArticleLoad event) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                emptyView.setVisibility(View.GONE);

                if(offset == 0){
                    mAdapter.addArticles(event.articleList,emptyView);
                }else{
                    mAdapter.addArticles(event.articleList);
                }

                // An empty page leaves offset unchanged.
                offset += event.articleList.size();

                swipeRefresh.setRefreshing(false);

            }
        });
    }

    /**
     * Results replace the list, and emptyView_search shows when none match; offset is kept.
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
     * Refreshes only the changed article's row.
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
     * All rows may have changed, so the whole list is redrawn.
     */
    @Subscribe
    public void onAllArticleRead(EventAllArticleRead event) {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Drops any search and reloads from the first page.
     */
    @Override
    public void onRefresh() {
        lastSearch = "";
        offset = 0;
        loadData();
    }
}
