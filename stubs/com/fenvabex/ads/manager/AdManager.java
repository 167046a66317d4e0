package com.fenvabex.ads.manager;

import android.util.Log;

/**
 * Stand-in for the ad SDK: it keeps its debug flag and logs it when started. It shows no ads.
 */
public final class AdManager {
    private static boolean debug;

    public static void setDebugModule(boolean debugModule) {
        debug = debugModule;
    }

    public static void init() {
        Log.i("AdManager", "init debug=" + debug);
    }
}
