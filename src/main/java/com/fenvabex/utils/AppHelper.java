/*
 * Static holder for the Application passed to init. getApplication returns null until init has
 * run, and a later init replaces the stored application.
 */
package com.fenvabex.utils;

import android.app.Application;

/**
 * Keeps the application for the app's utilities.
 */
public final class AppHelper {
    private static Application application;

    private AppHelper() {
    }

    public static void init(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }
}
