/*
 * Refreshes one stored article from the server. onHandleIntent takes the Article passed in the
 * intent, builds the Api helper and the server date format, then calls loadArticle, which needs
 * those fields set first. loadArticle issues a blocking GET for the article's id and copies the
 * first record of the reply onto the same Article object. It then rebuilds the article's category
 * id and name lists from the local category table, carries over the stored read and favorite
 * flags, updates the database row and posts an EventArticleUpdate on the shared bus. A failed
 * request, a status other than ok or an empty data array leaves the database and bus untouched.
 */
package com.zalranor.service;

import android.app.IntentService;
import android.content.Intent;

import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zalranor.api.Api;
import com.zalranor.bus.BusProvider;
import com.zalranor.bus.EventArticleUpdate;
import com.zalranor.database.Article;
import com.zalranor.database.Category;
import com.zalranor.database.Database;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceUpdateArticle extends IntentService {
    /**
     * Passed to the IntentService constructor as the name of its worker thread.
     */
    private static final String TAG = "RegIntentService";


    private Api api;
    private Article article;
    private SimpleDateFormat fromServer;

    public ServiceUpdateArticle() {
        super(TAG);
    }




    @Override
    protected void onHandleIntent(Intent intent) {

        BusProvider.getInstance().register(this);

        // The id of this article selects both the request URL and the database row to update, so
        // the extra must hold an Article with its id set.
        article = (Article)intent.getSerializableExtra("ARTICLE");
        api              = new Api(this);

        // Server dates are read as year-month-day with 24-hour time, in the device's default time
        // zone; a date that does not match makes parse throw, which ends the handler without
        // saving.
        fromServer = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


        loadArticle();

    }


    private void loadArticle(){

        SyncHttpClient client = api.getSyncHttpClient();

        // SyncHttpClient blocks, so the handler below runs before onHandleIntent returns. For id
        // 42 the URL is the article API base followed by /42.
        client.get(api.getArticleApi()+ "/"+article.getId(), new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject obj = new JSONObject(responseString);
                    // optString gives an empty string for a missing status, so such a reply is
                    // skipped without an exception.
                    if(obj.optString("status").equalsIgnoreCase("ok")){

                        JSONArray array = obj.optJSONArray("data");

                        if(array != null && array.length() > 0){

                            // Only the first record is used; any further records are ignored.
                            JSONObject o = array.getJSONObject(0);
                            JSONObject author = o.optJSONObject("author");
                            JSONArray cats = o.optJSONArray("categories");



                            article.setGuid(o.optString("guid"));
                            article.setComment_count(o.optString("comment_count"));
                            // If the reply has no author object or no categories array, the call
                            // on it throws and the catch below drops the whole update.
                            article.setAuthorName(author.optString("name"));
                            article.setAuthorEmail(author.optString("email"));
                            article.setDate(fromServer.parse(o.optString("date")));
                            article.setContent(o.optString("content"));
                            article.setTitle(o.optString("title"));
                            article.setExcerpt(o.optString("excerpt"));
                            article.setStatus(o.optString("status"));
                            article.setPassword(o.optString("password"));
                            article.setName(o.optString("name"));
                            article.setParent(o.optInt("parent"));
                            article.setType(o.optString("type"));
                            article.setSlug(o.optString("slug"));
                            article.setMobileAppLink(o.optString("mobileAppLink"));
                            article.setMobileAppTeaser(o.optString("mobileAppTeaser"));
                            article.setAbgelaufen(o.optString("Abgelaufen"));
                            article.setDontPush(o.optString("dontPush"));
                            article.setThumbnail(o.optString("thumbnail"));
                            // Both flags start false and are replaced below by the stored values
                            // when the article already exists locally.
                            article.setIsFavorit(false);
                            article.setRead(false);


                            String categorieNames = "";
                            String categorieIds = "";

                            // Ids and names are joined in the same order, so positions match:
                            // categories 3 and 7 give "3,7" and "<name of 3>,<name of 7>". A
                            // category not stored here is left out of both.
                            for(int j = 0; j < cats.length(); j++){

                                Category cat = Database.getInstance(ServiceUpdateArticle.this).getCatDao().load((long) cats.getInt(j));

                                if(cat == null){
                                    continue;
                                }
                                // Testing the joined ids rather than j keeps a leading comma out
                                // when earlier categories were skipped: [5,3] with 5 unknown gives
                                // "3".
                                if(categorieIds.length() == 0){
                                    categorieIds += cats.getInt(j);
                                    categorieNames += cat.getName();
                                }else{
                                    categorieIds += "," + cats.getInt(j);
                                    categorieNames += "," + cat.getName();
                                }

                            }

                            article.setCategorieIds(categorieIds);
                            article.setCategorieNames(categorieNames);


                            // keep the local read and favorite state of the stored article
                            Article art = Database.getInstance(ServiceUpdateArticle.this).getArticleDao().load(article.getId());

                            if(art != null){
                                article.setRead(art.getRead());
                                article.setIsFavorit(art.getIsFavorit());
                            }


                            // Written before the event is posted, so a listener that reloads from
                            // the database sees the new values.
                            Database.getInstance(ServiceUpdateArticle.this).getArticleDao().update(article);

                            BusProvider.getInstance().post(new EventArticleUpdate(article));

                        }
                    }

                } catch (Exception e) {
                }

            }

            // A failed request is ignored: the stored article stays as it was and no event is
            // posted.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }

        });
    }


}
