package com.fenvabex.statistics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the tracking SDK and its server: it keeps its debug flag and the consent status
 * and logs them when started. Nothing is tracked or sent.
 */
public final class FenvabexTracking {
    private static boolean debug;
    private static int privacyStatus;

    public static void setDebugModule(boolean debugModule) {
        debug = debugModule;
    }

    public static void privacyPolicyStatus(int status) {
        privacyStatus = status;
    }

    public static void init(Context context) {
        Log.i("FenvabexTracking", "init " + context.getPackageName() + " debug=" + debug + " status=" + privacyStatus);
    }
}
