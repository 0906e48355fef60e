package com.zalranor;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.zalranor.style.Style;

/**
 * Deals of one category: a back toolbar with the category name and search, and
 * FragmentArticlesForCategory in content_frame. Extras: CAT_NAME (title) and CAT_ID.
 */
public class ActivityCategory extends ActionBarActivity {

    // UI
    private Toolbar toolbar;
    private TextView title;
    // read by FragmentArticlesForCategory
    public MaterialSearchView searchView;

    // Utils
    private Style style;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        style = new Style(this);

        // Actionbar
        toolbar = (Toolbar) findViewById(R.id.toolbar_home);
        if (toolbar != null) {
            title = (TextView) toolbar.findViewById(R.id.toolbar_home_title);
            title.setText(getIntent().getStringExtra("CAT_NAME"));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getToolbarTitleSize());

            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            // The toolbar arrow behaves like the back key.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // Set before the fragment is added, which reads it in onCreateView.
        searchView = (MaterialSearchView) findViewById(R.id.search_view);

        // Only on a fresh start; after recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,
                    FragmentArticlesForCategory.newInstance(getIntent().getStringExtra("CAT_ID"))).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);

        // Mark-all-read belongs to the main screen only.
        MenuItem allRead = menu.findItem(R.id.action_all_read);
        allRead.setVisible(false);
        searchView.setMenuItem(menu.findItem(R.id.action_search));

        return true;
    }

    /**
     * Back closes an open search first, and only then leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        } else {
            super.onBackPressed();
        }
    }
}
