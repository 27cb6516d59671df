/*
 * Publishes a device identifier through a StateFlow that starts as null and is filled
 * asynchronously. It first asks the Play services AppSet client for its id. Only if that task
 * fails does it read a UUID from private shared preferences, generating one and committing it
 * synchronously on first use, so the fallback id stays the same across launches.
 */
package se.tv4.nordicplayer.util

import android.content.Context
import androidx.core.content.edit
import com.google.android.gms.appset.AppSet
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import timber.log.Timber
import java.util.UUID

private const val PREFERENCES_DEVICE_ID = "preferences_device_id"

private const val PLAYER_DEVICE_ID_PREFERENCES_NAME = "nordic.android.player.deviceid.preferences"

internal class DeviceId(val context: Context) {

    private val preferences by lazy {
        context.getSharedPreferences(PLAYER_DEVICE_ID_PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    private val _id = MutableStateFlow<String?>(null)
    val id: StateFlow<String?> = _id

    init {
        val appSetIdClient = AppSet.getClient(context.applicationContext)
        val appSetIdResult = appSetIdClient.appSetIdInfo
        appSetIdResult.addOnSuccessListener {
            _id.value = it.id
        }.addOnFailureListener {
            Timber.e(it, "Failed to resolve appSetId")
            var id = preferences.getString(PREFERENCES_DEVICE_ID, null)
            if (id == null) {
                id = UUID.randomUUID().toString()
                preferences.edit(commit = true) { putString(PREFERENCES_DEVICE_ID, id) }
            }
            _id.value = id
        }
    }
}
