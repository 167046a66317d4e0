/*
 * Holds the consent state for the process. init opens the preferences and reads the
 * privacy.disabled flag once. getStatus reads the stored value on every call, and update writes a
 * new value and tells the callbacks. init must run first, since reading the lateinit preferences
 * earlier throws.
 */
package com.fenvabex.privacypolicy

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The user's privacy-policy consent, kept in SharedPreferences: 0 no choice yet, 1 agreed,
 * 2 refused.
 */
object PPManager {
    private const val PREFERENCES_NAME = "privacy_policy"
    private const val KEY_STATUS = "status"

    fun interface UpdateCallback {
        fun onUpdate(status: Int)
    }

    private lateinit var preferences: SharedPreferences
    private var moduleDisabled = false
    private val updateCallbacks = CopyOnWriteArrayList<UpdateCallback>()

    fun init(context: Context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        // A manifest with no meta-data, or without this key, gives false.
        moduleDisabled = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getBoolean("privacy.disabled") ?: false
    }

    fun addUpdateCallback(callback: UpdateCallback) {
        updateCallbacks.add(callback)
    }

    @JvmStatic
    fun getStatus(): Int = preferences.getInt(KEY_STATUS, 0)

    @JvmStatic
    fun alreadyAuthorized(): Boolean = getStatus() == 1

    fun isModuleDisabled(): Boolean = moduleDisabled

    /**
     * Stores the status and hands it to every update callback.
     */
    fun update(context: Context, status: Int) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
            .putInt(KEY_STATUS, status).apply()
        // Callbacks run on the caller's thread over a snapshot of the list. Android hands back the
        // same preferences object for this name within the process, and apply changes it in memory
        // at once. So getStatus sees the new value immediately.
        updateCallbacks.forEach { it.onUpdate(status) }
    }
}
