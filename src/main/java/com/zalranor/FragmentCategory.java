/*
 * Shows every category in name order, each paired with the thumbnail of its newest matching
 * article, in a RecyclerView backed by CategoryAdapter. The view is built in onCreateView, which
 * also sets the host activity's toolbar title and registers with the event bus. The list is filled
 * in onViewCreated. Each article-load event from the bus rebuilds the list on the UI thread. The
 * fragment unregisters from the bus in onDestroy.
 */
package com.zalranor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalranor.adapter.CategoryAdapter;
import com.zalranor.bus.BusProvider;
import com.zalranor.bus.EventArticleLoad;
import com.zalranor.database.Article;
import com.zalranor.database.ArticleDao;
import com.zalranor.database.Category;
import com.zalranor.database.CategoryDao;
import com.zalranor.database.Database;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.List;

public class FragmentCategory extends Fragment {

    private Toolbar toolbar;
    private TextView title;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private CategoryAdapter mAdapter;

    public FragmentCategory() {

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
        View layoutView = inflater.inflate(R.layout.fragment_categories, container, false);
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar_home);
        if (toolbar != null) {
            title = (TextView) toolbar.findViewById(R.id.toolbar_home_title);
            title.setText("Kategorien");
        }

        // Registering here lets onArticleLoad receive events; the matching unregister is in
        // onDestroy.
        BusProvider.getInstance().register(this);
        recyclerView = (RecyclerView) layoutView.findViewById(R.id.categories_recyclerview);
        return layoutView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLayoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(mLayoutManager);
        // The RecyclerView's own size does not depend on how many categories the adapter holds.
        recyclerView.setHasFixedSize(true);
        mAdapter = new CategoryAdapter(getActivity());
        recyclerView.setAdapter(mAdapter);

        loadData();
    }

    /**
     * Runs one article query per category, so the cost grows with the number of categories.
     */
    private void loadData() {

        // All categories, sorted ascending by name.
        List<Category> catList = Database.getInstance(getActivity()).getCatDao().queryBuilder().orderAsc(CategoryDao.Properties.Name).build().list();
        HashMap<String, String> imageList = new HashMap<>();
        for (int i = 0; i < catList.size(); i++) {
            // Matches by substring on the article's category-names field, newest date first, limit
            // 1. So a category "Tech" would also match an article listed under "Hightech".
            List<Article> aList = Database.getInstance(getActivity()).getArticleDao().queryBuilder()
                    .where(ArticleDao.Properties.CategorieNames.like("%" + catList.get(i).getName() + "%"))
                    .orderDesc(ArticleDao.Properties.Date).limit(1)
                    .build()
                    .list();
            // A category with no matching article gets no map entry but still stays in catList.
            if (aList != null && aList.size() > 0) {
                imageList.put(catList.get(i).getName(), aList.get(0).getThumbnail());
            } else {
                Log.e("SAM:", "NOTHING FOR: " + catList.get(i).getName() + "    " + aList.size());
            }

        }

        // The adapter gets the full category list and the name-to-thumbnail map, which may have
        // fewer entries.
        mAdapter.addCategories(catList, imageList);
    }

    @Subscribe
    public void onArticleLoad(final EventArticleLoad event) {
        // Posting to the UI thread means the adapter is updated on the main thread, whichever
        // thread delivered the event.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }
}
