/*
 * Registers the device for GCM push. After confirming that Google Play services are available, it
 * fetches an instance-ID token, reports it to the push registration endpoint and then subscribes
 * the token to each topic in TOPICS. Requests run synchronously on the IntentService worker
 * thread, so the server report completes before the topic subscriptions start. When the server
 * answers with status "ok", the device value it returns is stored as the user id through Api.
 */
package com.zalranor.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zalranor.api.Api;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";
    /**
     * Each entry becomes a "/topics/<name>" subscription in subscribeTopics.
     */
    private static final String[] TOPICS = {"global"};
    private Api api;

    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";


    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without Play services the intent is dropped silently and no token is requested.
        if(checkPlayServices()) {
            api = new Api(this);
            try {
                // TAG is a string constant, so every instance locks on the same object.
                synchronized (TAG) {
                    // In the (unlikely) event that multiple refresh operations occur simultaneously,
                    // ensure that they are processed sequentially.
                    InstanceID instanceID = InstanceID.getInstance(this);
                    // If getToken throws, both the server report and the subscriptions are
                    // skipped; the catch below only logs the exception.
                    String token = instanceID.getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                    sendRegistrationToServer(token);
                    // Subscribe to topic channels
                    subscribeTopics(token);
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to complete token refresh", e);
            }
        }
    }

    private void sendRegistrationToServer(String token) {
        SyncHttpClient client = api.getSyncHttpClient();

        RequestParams params = new RequestParams();
        String version = "0";
        String systemId = "";
        try {
            // If the package lookup or the Android ID read throws, version stays "0" and device
            // stays empty, but the request is still sent.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
            systemId = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.add("appId", "2");
        params.add("device", systemId);
        params.add("appVersion", version);
        params.add("language", Locale.getDefault().getLanguage());
        params.add("pushId", token);
        params.add("premium", "1");

        // The sync client runs the handler callbacks before post returns, so any setUserId call
        // has finished when this method ends.
        client.post(api.getPushRegisterApi(), params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject object = new JSONObject(responseString);
                    // Only an "ok" status with a data.app object updates the user id; malformed
                    // JSON or any other status leaves the stored id unchanged.
                    if (object.optString("status").equalsIgnoreCase("ok")) {
                        JSONObject data = object.optJSONObject("data");
                        if(data != null) {
                            JSONObject app = data.optJSONObject("app");
                            if (app != null) {
                                // optString gives an empty string when "device" is absent, and
                                // that value is stored as well.
                                api.setUserId(app.optString("device"));
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }
        });
    }

    /**
     * subscribe blocks and may throw IOException, which reaches onHandleIntent's catch and stops
     * the remaining topics.
     */
    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

    /**
     * Any result other than SUCCESS counts as unavailable, including results the user could
     * resolve.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }
}
