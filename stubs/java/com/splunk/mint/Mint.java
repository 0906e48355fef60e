// Stand-in for the Splunk MINT crash-report SDK: no reports are sent, starting a session only
// writes a log line.
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public class Mint {
    private static final String TAG = "Mint";

    public static void initAndStartSession(Context ctx, String apiKey) {
        Log.i(TAG, "session started for " + ctx.getPackageName() + " (stand-in, nothing is reported)");
    }
}
