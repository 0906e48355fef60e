/*
 * Edits which categories are excluded from push notifications. The adapter holds the full
 * name-ordered category list together with the excluded subset parsed from the server's
 * comma-separated id string. The loaded flag links the load path to the save path: it is set only
 * after a status-ok reply parses, and onDestroy checks it before comma-joining the adapter's ids
 * and posting them.
 */
package com.zalranor;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zalranor.adapter.PushFilterAdapter;
import com.zalranor.api.Api;
import com.zalranor.database.Category;
import com.zalranor.database.CategoryDao;
import com.zalranor.database.Database;
import com.zalranor.style.Style;
import com.zalranor.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Lists all local categories with their push state. Deactivated ones come from the server on
 * start, and once they have loaded, the adapter's deactivated list is sent back when the activity
 * is destroyed.
 */
public class ActivityPushFilter extends ActionBarActivity {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private PushFilterAdapter mAdapter;
    private Utils utils;
    private Api api;
    private Style style;
    private TextView title;
    private Toolbar toolbar;
    private ProgressBarCircularIndeterminate progress;
    /**
     * Stays false until a status-ok reply has been parsed without an exception.
     */
    private boolean loaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pushfilter);

        api = new Api(this);
        utils = new Utils(this);
        style = new Style(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar_back);
        if (toolbar != null) {
            title = (TextView) toolbar.findViewById(R.id.toolbar_back_title);
            title.setText("Kategorie-Push-Filter");
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getToolbarTitleSize());
            setSupportActionBar(toolbar);
            // The up arrow calls onBackPressed, so it leaves the screen the same way as the back
            // button.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        progress = (ProgressBarCircularIndeterminate) findViewById(R.id.progress);
        recyclerView = (RecyclerView) findViewById(R.id.pushfilter_recyclerview);
        mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        // The list's own size does not depend on its items, so adapter changes do not force the
        // RecyclerView to remeasure itself.
        recyclerView.setHasFixedSize(true);

        mAdapter = new PushFilterAdapter(this);
        recyclerView.setAdapter(mAdapter);

        loadPushFilters();
    }

    private void loadPushFilters() {
        RequestParams params = new RequestParams();
        // Both requests send the same fixed appId and identify the device by the user id from Api.
        params.add("appId", "2");
        params.add("device", api.getUserId());

        AsyncHttpClient client = api.getHttpClient();
        client.post(api.getPushFilterApi(), params, new TextHttpResponseHandler() {

            @Override
            public void onStart() {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish() {
                progress.setVisibility(View.GONE);
            }

            // A failed request shows the toast and never fills the adapter.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                utils.showToast("Das hätte nicht passieren dürfen... Probiere es noch einmal");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                ArrayList<Category> catDeactiveList = new ArrayList<Category>();
                try {
                    JSONObject json = new JSONObject(responseString);
                    if (json.optString("status").equalsIgnoreCase("ok")) {
                        // The id list sits two levels deep, at
                        // data.filteredCategories.filteredCategories; if either object is missing,
                        // the chained call throws inside the try, which ends in the toast with
                        // loaded still false.
                        JSONObject cats = json.optJSONObject("data").optJSONObject("filteredCategories");

                        // optString returns an empty string for an absent key, so the length check
                        // skips parsing. A value such as "3,7" splits into "3" and "7", and each
                        // one is loaded by id from the local category table; a non-numeric part
                        // throws and is caught below.
                        if (cats.optString("filteredCategories") != null && cats.optString("filteredCategories").length() > 0) {
                            List<String> idList = Arrays.asList(cats.optString("filteredCategories").split(","));
                            for (int i = 0; i < idList.size(); i++) {
                                catDeactiveList.add(Database.getInstance(ActivityPushFilter.this).getCatDao().load(Long.parseLong(idList.get(i))));
                            }
                        }
                        loaded = true;
                    } else {
                        utils.showToast("Das hätte nicht passieren dürfen... Probiere es noch einmal");
                    }
                } catch (Exception e) {
                    utils.showToast("Das hätte nicht passieren dürfen... Probiere es noch einmal");
                }
                // Runs after every successful HTTP reply, even when parsing failed, so the list
                // always shows every category ordered by name. After an error, the deactivated
                // list is empty or holds only the categories loaded before the exception.
                mAdapter.addPushFilters(Database.getInstance(ActivityPushFilter.this).getCatDao().queryBuilder().orderAsc(CategoryDao.Properties.Name).build().list(), catDeactiveList);
            }
        });
    }

    private void updatePushFilters(ArrayList<Category> disableList) {
        // Joins the ids with commas and no trailing separator: ids 3 and 7 give "3,7", and an
        // empty list gives an empty string.
        String disable = "";
        for (int i = 0; i < disableList.size(); i++) {
            if (i == 0)
                disable += disableList.get(i).getId();
            else
                disable += "," + disableList.get(i).getId();
        }

        RequestParams params = new RequestParams();
        params.add("appId", "2");
        params.add("device", api.getUserId());
        params.add("filteredCategories", disable);

        AsyncHttpClient client = api.getHttpClient();
        // Same endpoint with action=set. All callbacks are empty except that the body is parsed,
        // and nothing in the activity reacts to the outcome.
        client.post(api.getPushFilterApi() + "?action=set", params, new TextHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    new JSONObject(responseString);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sends the current selection when the activity is destroyed, but only if the filters
        // loaded, so a failed or unfinished load does not erase them; nothing waits for the response.
        if (loaded) {
            updatePushFilters(mAdapter.getDeactiveList());
        }
    }
}
