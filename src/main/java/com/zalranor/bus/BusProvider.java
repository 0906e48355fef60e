package com.zalranor.bus;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's one event bus. Events are also posted from IntentService worker threads, so the bus
 * accepts posts from any thread and delivers them on the posting thread.
 */
public final class BusProvider {

    private static Bus bus = new Bus(ThreadEnforcer.ANY);

    public static Bus getInstance() {
        return bus;
    }

    private BusProvider() {
    }
}
