/*
 * Checks push handling from registration to opening an article. At app start, registration stores
 * the device id and subscribes the global topic, even when the server is down. Incoming messages
 * become notifications according to the push and sound settings. A notification's content intent
 * makes ActivityMain open the named article, straight from the database or once the server's first
 * page brings it. Messages are fed straight into the listener service, and the registration
 * service is run by hand from the intent the activity queued.
 */
package com.zalranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zalranor.database.Article;
import com.zalranor.database.Database;
import com.zalranor.push.MyGcmListenerService;
import com.zalranor.push.RegistrationIntentService;
import com.zalranor.utils.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class PushTest extends AppTest {

    /** Hands a message to the listener service the way the GCM stand-in delivers it. */
    private void deliverPush(String title, String text, String openBlog) {
        // openBlog carries the article id as a string; an empty string still produces a
        // notification.
        Intent push = new Intent(app, MyGcmListenerService.class);
        push.putExtra("from", "/topics/global");
        push.putExtra("title", title);
        push.putExtra("text", text);
        push.putExtra("openBlog", openBlog);
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void startRegistersTokenStoresDeviceIdAndSubscribesTopic() throws Exception {
        // Starting the activity only queues the registration service; the test takes that intent
        // and runs the service itself.
        Robolectric.buildActivity(ActivityMain.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();

        // The server refuses an empty pushId, so a stored device id means a token went with it.
        assertEquals("device-1", app.getSharedPreferences("zalranor", 0).getString("USER_ID", ""));
        // The token id and the topic set are read from the preference files that registration
        // writes.
        assertNotNull(app.getSharedPreferences("gms_iid", 0).getString("id", null));
        assertTrue(app.getSharedPreferences("gms_pubsub", 0).getStringSet("topics", null).contains("/topics/global"));
    }

    @Test
    public void registrationWithoutServerStoresNoDeviceIdButSubscribes() throws Exception {
        // With the server stopped, the registration request fails. No device id is stored, but the
        // topic subscription still happens.
        server.stop();
        Robolectric.buildIntentService(RegistrationIntentService.class,
                new Intent(app, RegistrationIntentService.class)).create().handleIntent();

        assertEquals("", app.getSharedPreferences("zalranor", 0).getString("USER_ID", ""));
        assertTrue(app.getSharedPreferences("gms_pubsub", 0).getStringSet("topics", null).contains("/topics/global"));
    }

    @Test
    public void notificationFollowsPushAndSoundSettings() {
        // Sound is on by default, so the first notification carries a sound.
        deliverPush("Neuer Deal", "Kopfhörer günstig", "1060");
        assertEquals(1, notifications().size());
        Notification withSound = notifications().get(0);
        assertEquals("Neuer Deal", shadowOf(withSound).getContentTitle());
        assertEquals("Kopfhörer günstig", shadowOf(withSound).getContentText());
        assertNotNull(withSound.sound);

        // Only the "Leise" notification is checked for a missing sound, since the list still holds
        // the first one.
        new Settings(app).setPushSound(false);
        deliverPush("Leise", "Ohne Ton", "1059");
        assertEquals(2, notifications().size());
        for (Notification n : notifications()) {
            if ("Leise".equals(shadowOf(n).getContentTitle())) assertNull(n.sound);
        }
        deliverPush("Ohne Deal", "Kein Artikel", "");
        assertEquals(3, notifications().size());

        // With push turned off, the message is dropped and the count stays at 3.
        new Settings(app).setPush(false);
        deliverPush("Aus", "Nichts", "1058");
        assertEquals(3, notifications().size());
    }

    @Test
    public void openingNotificationOpensThatArticle() throws Exception {
        // startLoaded stores 1036-1060 first, so 1050 is already in the database when the
        // notification is opened.
        startLoaded();

        deliverPush("Deal", "Text", "1050");
        // The pending intent's saved intent carries the article id under ARTICLEID, as a string.
        Intent opened = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals("1050", opened.getStringExtra("ARTICLEID"));

        // Launching ActivityMain with that intent must start ActivityArticle with the stored
        // article right away, before any services run.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, opened).setup().get();
        idle();
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityArticle.class.getName(), article.getComponent().getClassName());
        Article shown = (Article) article.getSerializableExtra("ARTICLE");
        assertEquals(Long.valueOf(1050), shown.getId());
        assertEquals(Database.getInstance(app).getArticleDao().load(1050L).getTitle(), shown.getTitle());

        // The server's first page does not open the stored article a second time.
        runServices();
        // Even after the first page fills the list with 25 items, no second ActivityArticle may be
        // queued.
        waitFor(() -> LocalJobsTest.list(main).getAdapter().getItemCount() == 25);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void openingNotificationForDealNotStoredOpensItFromServersFirstPage() throws Exception {
        deliverPush("Deal", "Text", "1055");
        Intent opened = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, opened).setup().get();
        // Nothing is stored yet, so 1055 can only be opened after runServices loads the server's
        // first page.
        assertNull(Database.getInstance(app).getArticleDao().load(1055L));

        runServices();
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityArticle.class.getName(), article.getComponent().getClassName());
        assertEquals(Long.valueOf(1055), ((Article) article.getSerializableExtra("ARTICLE")).getId());
    }
}
