/*
 * Builds server endpoint URLs from a base URL kept in the app's private "zalranor" preferences,
 * and stores the user id in the same preferences. It also checks connectivity and hands out HTTP
 * clients set up with basic authentication. Each getter reads the preferences on every call, so a
 * changed BASE_URL applies to every URL built afterwards.
 */
package com.zalranor.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;

public class Api {
    private Context ctx;
    private SharedPreferences sharedpreferences;
    private SharedPreferences.Editor editor;

    public Api(Context ctx) {
        this.ctx = ctx;
        // The editor is created once and reused by setUserId, so reads and writes go to the same
        // preference file.
        sharedpreferences = ctx.getSharedPreferences("zalranor", Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();
    }

    public String getUserId() {
        String userid = "";
        try {
            // Until setUserId stores a value, the device's Android ID is returned as the default;
            // if reading throws, the empty string is returned instead.
            userid = sharedpreferences.getString("USER_ID", Settings.Secure.getString(ctx.getContentResolver(),Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userid;
    }

    public void setUserId(String userId) {
        // commit() writes synchronously, so the id is saved before this method returns.
        editor.putString("USER_ID", userId).commit();
    }

    public String getPushFilterApi() {
        // Plain concatenation, so the base URL must end with a slash, as the built-in default
        // does.
        return getBaseUrl() + getAppDataUrl() + "pushfilter.php";
    }

    public String getNightTimeApi() {
        return getBaseUrl() + getAppDataUrl() + "nighttimes.php";
    }

    public String getNewsletterApi() {
        return getBaseUrl() + getAppDataUrl() + "subscribeNewsletter.php";
    }

    public String getCategoryApi() {
        return getBaseUrl() + "twopeaches/categories";
    }

    public String getArticleApi() {
        return getBaseUrl() + "twopeaches/articles";
    }

    public String getCommentApi() {
        return getBaseUrl() + "twopeaches/comments";
    }

    public String getPushRegisterApi() {
        return getBaseUrl() + getAppDataUrl() + "app.php";
    }

    public String getAppDataUrl() {
        return "wp-content/plugins/twopeaches/app/";
    }

    public String getBaseUrl() {
        // A stored BASE_URL overrides the built-in default; every endpoint getter builds on this
        // value.
        return sharedpreferences.getString("BASE_URL", "https://deals.example/");
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        boolean isAvailable = false;
        // A null NetworkInfo means there is no active network, so false is returned.
        if (networkInfo != null && networkInfo.isConnected()) {
            isAvailable = true;
        }
        return isAvailable;
    }

    public AsyncHttpClient getHttpClient() {
        // Each call creates a new client; the synchronous variant blocks its caller and suits
        // worker threads such as IntentService.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth("app", "YOUR_API_PASSWORD");
        return client;
    }

    public SyncHttpClient getSyncHttpClient() {
        SyncHttpClient client = new SyncHttpClient();
        client.setBasicAuth("app", "YOUR_API_PASSWORD");
        return client;
    }
}
