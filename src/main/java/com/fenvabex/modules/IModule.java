/*
 * Lifecycle hooks whose default bodies only write a debug line. The tag uses getSimpleName, so the
 * nested MyApplicationTest.ExtraModule logs as WJUtils#ExtraModule. An override that skips the
 * default loses that line.
 */
package com.fenvabex.modules;

import android.content.Context;
import android.util.Log;

/**
 * A game module: MyApplication hands it the application's lifecycle. Each call is logged under
 * "WJUtils#" and the module's class name.
 */
public interface IModule {
    default void attachBaseContext(Context base) {
        Log.d("WJUtils#" + getClass().getSimpleName(), "attachBaseContext");
    }

    default void onApplicationCreate() {
        Log.d("WJUtils#" + getClass().getSimpleName(), "onApplicationCreate");
    }

    default void onTerminate() {
        Log.d("WJUtils#" + getClass().getSimpleName(), "onTerminate");
    }
}
