package com.npaw.core.params

import com.npaw.core.consumers.persistance.CoreSharedPreferences
import com.npaw.core.options.CoreOptions
import com.npaw.shared.core.params.Param
import java.util.UUID

/**
 * The params every product sends: the device id (kept in the preferences) and the core switches.
 */
class CoreParams(
    val coreOptions: CoreOptions,
    private val preferences: CoreSharedPreferences
) {
    val isEnabled: Boolean
        get() = coreOptions.isEnabled

    @get:Param(key = "deviceUUID", priority = 10)
    val deviceId: String by lazy {
        coreOptions.deviceId ?: preferences.getDeviceUUID()
        ?: UUID.randomUUID().toString().also { preferences.saveDeviceUUID(it) }
    }
}
