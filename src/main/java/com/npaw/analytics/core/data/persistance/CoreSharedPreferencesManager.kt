/*
 * Stores the device UUID in an app-private SharedPreferences file to fulfil the storage contract.
 * Reads go straight to the preferences, and writes are applied through an editor without waiting.
 */
package com.npaw.analytics.core.data.persistance

import android.content.Context
import android.content.SharedPreferences

class CoreSharedPreferencesManager(context: Context) : CoreStorageContract {

    companion object {
        const val PREFERENCES_FILE_NAME = "npaw_app_analitics"
        const val PREFERENCES_DEVICE_UUID = "device_uuid"
    }

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE)

    /**
     * Returns null until a UUID has been saved, because the lookup default is null.
     */
    override fun getDeviceUUID(): String? = getString(PREFERENCES_DEVICE_UUID)

    override fun saveDeviceUUID(deviceUUID: String) {
        saveString(PREFERENCES_DEVICE_UUID, deviceUUID)
    }

    private fun getString(key: String): String? {
        return sharedPreferences.getString(key, null)
    }

    private fun getLong(key: String): Long {
        return sharedPreferences.getLong(key, -1)
    }

    /**
     * apply() writes to disk in the background, but a later read in the same process already sees
     * the new value.
     */
    private fun saveString(key: String, value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    private fun saveLong(key: String, value: Long) {
        sharedPreferences.edit().putLong(key, value).apply()
    }
}
