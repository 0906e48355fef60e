/*
 * Fetches articles from the server on the IntentService worker thread, saves them in the local
 * database and posts the result on the bus. Intent extras pick the mode: SEARCH text runs a
 * search, an OFFSET of "0" first refreshes the category table and then loads articles, and any
 * other offset, including a missing one, loads articles directly. Requests filter by SINGLECATID
 * or, when it is absent, by every category marked active. Each article keeps the read and favorite
 * flags of its stored copy. Loads end with EventArticleLoad and searches with EventArticleSearch,
 * each posted from onFinish even when the request fails.
 */
package com.zalranor.service;

import android.app.IntentService;
import android.content.Intent;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zalranor.api.Api;
import com.zalranor.bus.BusProvider;
import com.zalranor.bus.EventArticleLoad;
import com.zalranor.bus.EventArticleSearch;
import com.zalranor.database.Article;
import com.zalranor.database.Category;
import com.zalranor.database.CategoryDao;
import com.zalranor.database.Database;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceLoadData extends IntentService {
    /**
     * Passed only to the IntentService constructor, which uses it to name the worker thread.
     */
    private static final String TAG = "RegIntentService";
    private Api api;
    private String search = "";
    private String offset = "";
    private String singleCatId = "";
    /**
     * Sent as postsPerPage by loadArticles; searchArticlesOnServer sends its own fixed value of
     * 50.
     */
    private String postPerPage = "25";
    /**
     * Parses the server's article dates; created in onHandleIntent before any request is made.
     */
    private SimpleDateFormat fromServer;
    /**
     * Collects the articles parsed for the current request; each bus event copies its elements
     * when it is posted.
     */
    private ArrayList<Article> articleList = new ArrayList<>();

    public ServiceLoadData() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        BusProvider.getInstance().register(this);
        api = new Api(this);
        // One instance may handle several intents: each starts from the defaults with its own list.
        search = "";
        offset = "";
        singleCatId = "";
        postPerPage = "25";
        articleList = new ArrayList<>();

        // An extra is read only when present, and a missing or null value keeps the empty default.
        if (intent.hasExtra("SEARCH")) {
            search = intent.getExtras().getString("SEARCH", "");
        }
        if (intent.hasExtra("OFFSET")) {
            offset = intent.getExtras().getString("OFFSET", "");
        }
        if (intent.hasExtra("SINGLECATID")) {
            singleCatId = intent.getExtras().getString("SINGLECATID", "");
        }

        fromServer = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Example: SEARCH "tv" runs only the search, whatever OFFSET says; with no extras at all,
        // offset is "", which is not "0", so articles load without a category refresh.
        if (search.length() > 0) {
            postPerPage = "50";
            searchArticlesOnServer(search);
        } else {
            if (!offset.equalsIgnoreCase("0")) {
                loadArticles();
            } else {
                SyncHttpClient client = api.getSyncHttpClient();
                // Callbacks run before get returns, and onFinish follows onSuccess or onFailure,
                // so loadArticles sees the freshly saved categories and runs even when the
                // category request fails.
                client.get(api.getCategoryApi(), new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                    }

                    @Override
                    public void onFinish() {
                        loadArticles();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        ArrayList<Category> catList = new ArrayList<Category>();
                        try {
                            JSONObject o = new JSONObject(responseString);
                            if (o.optString("status").equalsIgnoreCase("ok")) {
                                JSONArray array = o.optJSONArray("data");
                                // If "data" is missing, optJSONArray returns null and length()
                                // throws; the empty catch then skips the save.
                                for (int a = 0; a < array.length(); a++) {
                                    JSONObject obj = array.getJSONObject(a);
                                    Category cat = new Category();
                                    cat.setName(obj.optString("name"));
                                    cat.setSlug(obj.optString("slug"));
                                    cat.setCound(obj.optString("count"));
                                    cat.setParent(obj.optString("parent"));
                                    cat.setId(obj.optLong("ID"));
                                    // New categories default to active, and the lookup below keeps
                                    // the stored choice for known ones, so a stored inactive id 12
                                    // stays inactive after a refresh.
                                    cat.setActive(true);

                                    Category c = Database.getInstance(ServiceLoadData.this).getCatDao().load(cat.getId());
                                    if (c != null) {
                                        cat.setActive(c.getActive());
                                    }
                                    catList.add(cat);
                                }
                                // The save runs in one transaction after the loop, replacing rows
                                // with the same id; a parse error midway saves nothing, and
                                // categories the server no longer returns stay in the table.
                                Database.getInstance(ServiceLoadData.this).getCatDao().insertOrReplaceInTx(catList);
                            }
                        } catch (Exception e) {

                        }
                    }

                });
            }
        }
    }

    /**
     * Builds the category filter, requests one page from offset, turns each item into an Article,
     * saves the page and posts it from onFinish; after a failed request the posted list is empty.
     */
    private void loadArticles() {
        String category = "";
        if (singleCatId.length() > 0) {
            category = singleCatId;
        } else {
            // Active category ids are joined with commas, so ids 3, 7 and 12 give "3,7,12"; with
            // no active category the filter is empty.
            List<Category> catList = Database.getInstance(this).getCatDao().queryBuilder().where(CategoryDao.Properties.Active.eq(true)).build().list();
            for (int a = 0; a < catList.size(); a++) {
                if (a == 0) {
                    category += catList.get(a).getId();
                } else {
                    category += "," + catList.get(a).getId();
                }
            }
        }

        SyncHttpClient client = api.getSyncHttpClient();
        RequestParams params = new RequestParams();
        params.add("filter[cat]", category);
        // Sent exactly as received, so a missing OFFSET extra goes out as an empty value.
        params.add("offset", offset);
        params.add("postsPerPage", postPerPage);

        client.get(api.getArticleApi(), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }

            @Override
            public void onFinish() {
                BusProvider.getInstance().post(new EventArticleLoad(articleList));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject obj = new JSONObject(responseString);
                    if (obj.optString("status").equalsIgnoreCase("ok")) {
                        JSONArray array = obj.optJSONArray("data");
                        for (int a = 0; a < array.length(); a++) {
                            JSONObject o = array.getJSONObject(a);
                            // A missing author or categories object throws below and abandons the
                            // rest of the response: nothing is saved, but articles parsed so far
                            // stay in the list posted by onFinish.
                            JSONObject author = o.optJSONObject("author");
                            JSONArray cats = o.optJSONArray("categories");
                            Article a1 = new Article();

                            a1.setId(o.optLong("ID"));
                            a1.setGuid(o.optString("guid"));
                            a1.setComment_count(o.optString("comment_count"));
                            a1.setAuthorName(author.optString("name"));
                            a1.setAuthorEmail(author.optString("email"));
                            // Dates must match the yyyy-MM-dd HH:mm:ss pattern; a parse failure
                            // likewise ends the loop.
                            a1.setDate(fromServer.parse(o.optString("date")));
                            a1.setContent(o.optString("content"));
                            a1.setTitle(o.optString("title"));
                            a1.setExcerpt(o.optString("excerpt"));
                            a1.setStatus(o.optString("status"));
                            a1.setPassword(o.optString("password"));
                            a1.setName(o.optString("name"));
                            a1.setParent(o.optInt("parent"));
                            a1.setType(o.optString("type"));
                            a1.setSlug(o.optString("slug"));
                            a1.setMobileAppLink(o.optString("mobileAppLink"));
                            a1.setMobileAppTeaser(o.optString("mobileAppTeaser"));
                            a1.setAbgelaufen(o.optString("Abgelaufen"));
                            a1.setDontPush(o.optString("dontPush"));
                            a1.setThumbnail(o.optString("thumbnail"));
                            // Defaults for articles not seen before; a stored copy overrides them
                            // below.
                            a1.setIsFavorit(false);
                            a1.setRead(false);

                            String catNames = "";
                            String catIds = "";
                            // Example: categories [3, 9] with only 3 stored give ids "3" and that
                            // category's name; with both stored, "3,9" and both names joined by ",
                            // ".
                            for (int b = 0; b < cats.length(); b++) {
                                Category cat = Database.getInstance(ServiceLoadData.this).getCatDao().load((long) cats.getInt(b));
                                // A category not stored here is left out of both lists.
                                if (cat == null) {
                                    continue;
                                }
                                if (catIds.length() == 0) {
                                    catIds += cats.getInt(b);
                                    catNames += cat.getName();
                                } else {
                                    catIds += "," + cats.getInt(b);
                                    catNames += ", " + cat.getName();
                                }
                            }
                            a1.setCategorieIds(catIds);
                            a1.setCategorieNames(catNames);

                            // The stored copy is read before the save, so the user's read and
                            // favorite flags survive the replace below.
                            Article art = Database.getInstance(ServiceLoadData.this).getArticleDao().load(a1.getId());
                            if (art != null) {
                                a1.setRead(art.getRead());
                                a1.setIsFavorit(art.getIsFavorit());
                            }

                            articleList.add(a1);
                        }
                        // One transaction for the whole page; rows with the same id are replaced
                        // by the fresh server copy.
                        Database.getInstance(ServiceLoadData.this).getArticleDao().insertOrReplaceInTx(articleList);
                    }
                } catch (Exception e) {

                }
            }

        });
    }

    /**
     * Parses results the same way as loadArticles, but sends the search text and always requests
     * the first 50 hits; results are saved locally and posted as EventArticleSearch.
     */
    private void searchArticlesOnServer(String search) {
        String category = "";
        if (singleCatId.length() > 0) {
            category = singleCatId;
        } else {
            List<Category> catList = Database.getInstance(this).getCatDao().queryBuilder().where(CategoryDao.Properties.Active.eq(true)).build().list();
            for (int a = 0; a < catList.size(); a++) {
                if (a == 0) {
                    category += catList.get(a).getId();
                } else {
                    category += "," + catList.get(a).getId();
                }
            }
        }


        SyncHttpClient client = api.getSyncHttpClient();
        RequestParams params = new RequestParams();
        params.add("filter[search]", search);
        params.add("filter[cat]", category);
        // A search always starts at the first result; the OFFSET extra plays no part here.
        params.add("offset", "0");
        params.add("postsPerPage", "50");

        client.get(api.getArticleApi(), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }

            @Override
            public void onFinish() {
                // Posted even when the request fails or parsing stops early, so waiting
                // subscribers always receive an event.
                BusProvider.getInstance().post(new EventArticleSearch(articleList));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject obj = new JSONObject(responseString);
                    if (obj.optString("status").equalsIgnoreCase("ok")) {
                        JSONArray array = obj.optJSONArray("data");
                        for (int a = 0; a < array.length(); a++) {
                            JSONObject o = array.getJSONObject(a);
                            JSONObject author = o.optJSONObject("author");
                            JSONArray cats = o.optJSONArray("categories");
                            Article a1 = new Article();

                            a1.setId(o.optLong("ID"));
                            a1.setGuid(o.optString("guid"));
                            a1.setComment_count(o.optString("comment_count"));
                            a1.setAuthorName(author.optString("name"));
                            a1.setAuthorEmail(author.optString("email"));
                            a1.setDate(fromServer.parse(o.optString("date")));
                            a1.setContent(o.optString("content"));
                            a1.setTitle(o.optString("title"));
                            a1.setExcerpt(o.optString("excerpt"));
                            a1.setStatus(o.optString("status"));
                            a1.setPassword(o.optString("password"));
                            a1.setName(o.optString("name"));
                            a1.setParent(o.optInt("parent"));
                            a1.setType(o.optString("type"));
                            a1.setSlug(o.optString("slug"));
                            a1.setMobileAppLink(o.optString("mobileAppLink"));
                            a1.setMobileAppTeaser(o.optString("mobileAppTeaser"));
                            a1.setAbgelaufen(o.optString("Abgelaufen"));
                            a1.setDontPush(o.optString("dontPush"));
                            a1.setThumbnail(o.optString("thumbnail"));
                            a1.setIsFavorit(false);
                            a1.setRead(false);

                            String catNames = "";
                            String catIds = "";
                            for (int b = 0; b < cats.length(); b++) {
                                Category cat = Database.getInstance(ServiceLoadData.this).getCatDao().load((long) cats.getInt(b));
                                // A category not stored here is left out of both lists.
                                if (cat == null) {
                                    continue;
                                }
                                if (catIds.length() == 0) {
                                    catIds += cats.getInt(b);
                                    catNames += cat.getName();
                                } else {
                                    catIds += "," + cats.getInt(b);
                                    catNames += ", " + cat.getName();
                                }
                            }
                            a1.setCategorieIds(catIds);
                            a1.setCategorieNames(catNames);

                            // Keeps the read and favorite flags from the stored copy, as
                            // loadArticles does.
                            Article art = Database.getInstance(ServiceLoadData.this).getArticleDao().load(a1.getId());
                            if (art != null) {
                                a1.setRead(art.getRead());
                                a1.setIsFavorit(art.getIsFavorit());
                            }

                            articleList.add(a1);
                        }
                        // Search hits are saved like loaded pages, so they also appear in the
                        // local article table.
                        Database.getInstance(ServiceLoadData.this).getArticleDao().insertOrReplaceInTx(articleList);
                    }
                } catch (Exception e) {

                }
            }
        });
    }
}
