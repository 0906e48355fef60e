/*
 * Turns each incoming GCM message into a system notification, but only while the user's push
 * setting is on. Title, text and article id come from the message bundle, with fallbacks when they
 * are missing. Tapping the notification opens ActivityMain with the id in the ARTICLEID extra.
 */
package com.zalranor.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.zalranor.ActivityMain;
import com.zalranor.R;
import com.zalranor.utils.Settings;

public class MyGcmListenerService extends GcmListenerService {
    private Settings settings;
    @Override
    public void onMessageReceived(String from, Bundle data) {
        settings = new  Settings(this);
        // Settings are re-read for every message, so toggling push takes effect on the next
        // message.
        if(settings.getPush()) {
            String message = data.getString("text", "Zalranor - der Schn\u00e4ppchenblog");
            String title = data.getString("title", "Zalranor");
            // "0" is the fallback id when the message names no article.
            String articleId = data.getString("openBlog", "0");
            sendNotificationNormal(title, message, articleId);
        }
    }

    private void sendNotificationNormal(String title, String message, String articleId) {
        Intent intent = new Intent(this, ActivityMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("ARTICLEID", articleId);

        int requestCode = 0;
        try {
            // A numeric article id serves as both the PendingIntent request code and the
            // notification id, so messages for different articles show separately, while a second
            // message for the same id replaces the first; a non-numeric id falls back to 0.
            requestCode = Integer.parseInt(articleId);
        } catch (NumberFormatException e) {
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent,
                PendingIntent.FLAG_ONE_SHOT);

        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle( new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // The bundled sound resource is attached only while the sound setting is on; otherwise no
        // sound is set on the builder.
        if(settings.getPushSound()) {
            Uri uri = Uri.parse("android.resource://com.zalranor/" + R.raw.messagesound);
            notificationBuilder.setSound(uri);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(requestCode, notificationBuilder.build());
    }
}
