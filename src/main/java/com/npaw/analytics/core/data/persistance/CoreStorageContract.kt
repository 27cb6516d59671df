/*
 * Contract for saving a device UUID and reading it back, which may be null.
 */
package com.npaw.analytics.core.data.persistance

interface CoreStorageContract {
    fun saveDeviceUUID(deviceUUID: String)
    fun getDeviceUUID(): String?
}
