// Stand-in for Google Play services GCM message delivery. A push is delivered by starting the
// service with an intent whose extras are the message: "from" names the sender, every other
// extra becomes the data bundle handed to onMessageReceived.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String from = intent.getStringExtra("from");
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            data.remove("from");
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
