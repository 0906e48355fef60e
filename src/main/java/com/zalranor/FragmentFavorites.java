/*
 * Lists the articles marked as favorite, newest first, in an ArticleAdapter, and lets the host
 * activity's shared search view filter that list. The search state lives in lastSearch and
 * canDelete, which the two search-view listeners read and write. Bus events update single rows,
 * remove rows or rebind the whole list. On tablets the adapter also gets the deal button and the
 * fav/next/prev controls. Pull-to-refresh only stops the spinner and does not reload.
 */
package com.zalranor;

import android.app.Activity;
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
import com.zalranor.bus.BusProvider;
import com.zalranor.bus.EventAllArticleRead;
import com.zalranor.bus.EventArticleRead;
import com.zalranor.bus.EventArticleUpdate;
import com.zalranor.bus.EventFavoritChanged;
import com.zalranor.database.Article;
import com.zalranor.database.ArticleDao;
import com.zalranor.database.Database;
import com.zalranor.style.Style;
import com.squareup.otto.Subscribe;

import java.util.List;

public class FragmentFavorites extends Fragment {

    private Toolbar toolbar;
    private TextView title, emptyView, emptyView_search, dealButton;
    private MaterialSearchView searchView;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ArticleAdapter mAdapter;
    private SwipeRefreshLayout swipeRefresh;
    private ImageView next, prev, fav;
    private Style style;
    /**
     * Last submitted query. It is put back into the search view each time the view is shown.
     */
    private String lastSearch = "";
    /**
     * Gates clearing the filter on empty text. It is true only between the search view being shown
     * and the next submit.
     */
    private Boolean canDelete = false;

    public FragmentFavorites() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.fragment_articles, container, false);

        // Registered before the views exist, so events delivered before onViewCreated reach
        // handlers while mAdapter is still null.
        BusProvider.getInstance().register(this);
        style = new Style(getActivity());
        // The cast requires the host activity to be ActivityMain; any other host throws
        // ClassCastException.
        searchView = ((ActivityMain) getActivity()).searchView;

        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar_home);
        if (toolbar != null) {
            title = (TextView) toolbar.findViewById(R.id.toolbar_home_title);
            title.setText("Favoriten");
        }

        recyclerView = (RecyclerView) layoutView.findViewById(R.id.articles_recyclerview);
        swipeRefresh = (SwipeRefreshLayout) layoutView.findViewById(R.id.swipe_refresh_layout);
        emptyView = (TextView) layoutView.findViewById(R.id.article_empty);
        emptyView_search = (TextView) layoutView.findViewById(R.id.article_empty_search);
        fav = (ImageView) layoutView.findViewById(R.id.article_fav);
        next = (ImageView) layoutView.findViewById(R.id.article_next);
        prev = (ImageView) layoutView.findViewById(R.id.article_prev);
        dealButton = (TextView) layoutView.findViewById(R.id.article_deal);
        emptyView.setText("Du hast noch keine Favoriten festgelegt.\n\n" +
                "Dies kannst du im jeweiligen Artikel durch Klicken auf das 'Stern-Symbol' nachholen.");
        emptyView_search.setText("Keine Deals vorhanden\n\nÄndere deine Suche!");

        return layoutView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Example: submitting "tv" filters by "tv", stores it and sets canDelete false.
                // Empty-text changes then leave the filter alone until the view is shown again.
                canDelete = false;
                lastSearch = query;
                mAdapter.filterText(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only clears when canDelete is set. Example: the view is reopened with "tv"
                // restored, the user deletes every character, and the filter and lastSearch both
                // reset to "".
                if (newText.length() == 0) {
                    if (canDelete) {
                        mAdapter.filterText("");
                        lastSearch = "";
                        return true;
                    }
                }
                return false;
            }
        });
        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
                canDelete = true;
                // The false argument restores the previous query without submitting it again.
                searchView.setQuery(lastSearch, false);
            }

            @Override
            public void onSearchViewClosed() {
            }
        });
        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Stops the spinner at once; no data is reloaded.
                swipeRefresh.setRefreshing(false);
            }
        });

        mAdapter = new ArticleAdapter((ActionBarActivity) getActivity());
        // The view holding the no-results text from onCreateView is handed to the adapter.
        mAdapter.setEmptyViewSearch(emptyView_search);

        // Only on tablets does the deal button get a ripple and the adapter get the RecyclerView
        // and the detail controls.
        if (style.isTablet()) {
            MaterialRippleLayout.on(dealButton)
                    .rippleOverlay(true)
                    .rippleHover(true)
                    .rippleColor(getResources().getColor(R.color.green))
                    .rippleAlpha(0.2f)
                    .rippleDuration(150)
                    .create();

            mAdapter.setTablet(recyclerView, dealButton, fav, next, prev);
        }
        recyclerView.setAdapter(mAdapter);

        loadFavorites();
    }

    private void loadFavorites() {
        // Only rows with IsFavorit true, ordered by date descending.
        List<Article> list = Database.getInstance(getActivity()).getArticleDao().queryBuilder().where(ArticleDao.Properties.IsFavorit.eq(true))
                .orderDesc(ArticleDao.Properties.Date).build().list();
        // The empty-state text view is passed along with the list.
        mAdapter.addArticles(list, emptyView);
    }

    @Subscribe
    public void onArticleUpdate(final EventArticleUpdate event) {
        // Wrapped in runOnUiThread, unlike the other handlers, which call the adapter directly on
        // the delivering thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.updateArticle(event.article);
            }
        });
    }

    @Subscribe
    public void onFavoritChanged(EventFavoritChanged event) {
        // Removes the row on every favorite change, whatever the article's new favorite state is.
        mAdapter.removeArticle(event.article);
    }

    @Subscribe
    public void onArticleRead(EventArticleRead event) {
        mAdapter.updateArticle(event.article);
    }

    @Subscribe
    public void onAllArticleRead(EventAllArticleRead event) {
        // Marking all articles read rebinds every visible row instead of updating rows one by one.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }
}
