package com.fenvabex.libpromo;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the cross-promotion SDK and its server: it keeps its debug flag and the consent
 * status and logs them when started. No network, no promotions.
 */
public final class PromoteSDK {
    private static boolean debug;
    private static int privacyStatus;

    public static void setDebugModule(boolean debugModule) {
        debug = debugModule;
    }

    public static void privacyPolicyStatus(int status) {
        privacyStatus = status;
    }

    public static void init(Context context) {
        Log.i("PromoteSDK", "init " + context.getPackageName() + " debug=" + debug + " status=" + privacyStatus);
    }
}
