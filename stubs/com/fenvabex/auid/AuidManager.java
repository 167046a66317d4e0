package com.fenvabex.auid;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the device-id SDK (OAID comes from the device maker's service): it keeps what it
 * is given and logs it when the unique id is started. It collects no id.
 */
public enum AuidManager {
    INSTANCE;

    private Context context;
    private Options options;

    public AuidManager setContext(Context context) {
        this.context = context;
        return this;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    public void initUniqueId() {
        Log.i("AuidManager", "initUniqueId " + context.getPackageName() + " " + options);
    }
}
