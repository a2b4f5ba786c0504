/*
 * Stores the alert volume and the chosen outlet in one private SharedPreferences file. Each
 * accessor opens that file from the Context it is given. Writes go through apply(), so they are
 * queued asynchronously and not yet committed when the call returns.
 */
package com.norvira.printserverlite

import android.content.Context
import android.content.SharedPreferences

object AppPrefs {
    private const val PREF_NAME = "PrintServerPrefs"
    private const val KEY_VOLUME = "alert_volume"
    private const val KEY_OUTLET = "selected_outlet"

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun saveVolume(context: Context, volume: Float) {
        getPrefs(context).edit().putFloat(KEY_VOLUME, volume).apply()
    }

    fun getVolume(context: Context): Float {
        // Returns 0.1 until a volume has been saved.
        return getPrefs(context).getFloat(KEY_VOLUME, 0.1f) // Default 10%
    }

    fun saveOutlet(context: Context, outlet: String) {
        getPrefs(context).edit().putString(KEY_OUTLET, outlet).apply()
    }

    /**
     * Null when no outlet was saved or after clearOutlet.
     */
    fun getOutlet(context: Context): String? {
        return getPrefs(context).getString(KEY_OUTLET, null)
    }

    fun clearOutlet(context: Context) {
        getPrefs(context).edit().remove(KEY_OUTLET).apply()
    }
}
