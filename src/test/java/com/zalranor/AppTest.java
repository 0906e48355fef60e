package com.zalranor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.zalranor.bus.BusProvider;

import deals.DealsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Runs the app in Robolectric against the backend stand-in on this machine, and does the system's
 * part: it hands started services their intents and idles the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected DealsServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = DealsServer.start(0, "stubs/server/deals/data.tsv");
        app.getSharedPreferences("zalranor", 0).edit()
                .putString("BASE_URL", "http://127.0.0.1:" + server.getPort() + "/").commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // The app's bus is static: a new one per test, so no subscriber of an earlier test hears.
        Field bus = BusProvider.class.getDeclaredField("bus");
        bus.setAccessible(true);
        bus.set(null, new Bus(ThreadEnforcer.ANY));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs every service the app started, as the system would, until none is left. */
    @SuppressWarnings("unchecked")
    protected void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent();
            } else {
                Robolectric.buildService((Class<android.app.Service>) cls, intent).create().startCommand(0, 1);
            }
            idle();
        }
    }

    /** Starts the app online and lets its first load fill the database (articles 1036-1060). */
    protected ActivityMain startLoaded() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        runServices();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.articles_recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == 25);
        return main;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (answers of the async client arrive there). */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(25);
        }
        fail("condition not met");
    }
}
