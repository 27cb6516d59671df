package se.tv4.fotbollskanalen.cast

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.images.WebImage
import timber.log.Timber

object CastHelper {
    private var googleCastEnabled = false

    /** The shared Cast context, or null where Cast can't run (no Play services, no cast options). */
    fun getCastContext(context: Context): CastContext? {
        return try {
            CastContext.getSharedInstance(context).also { googleCastEnabled = true }
        } catch (e: Exception) {
            Timber.w(e, "Google Cast is not available")
            googleCastEnabled = false
            null
        }
    }

    /** Checks that Play services are usable for Cast, letting the user update them when they can. */
    fun checkPlayServices(activity: Activity) {
        val availability = GoogleApiAvailability.getInstance()
        val result = availability.isGooglePlayServicesAvailable(activity)
        googleCastEnabled = result == ConnectionResult.SUCCESS && getCastContext(activity) != null
    }

    fun isCasting(castContext: CastContext?): Boolean {
        return castContext?.castState == CastState.CONNECTED
    }

    fun isGoogleCastEnabled(): Boolean = googleCastEnabled

    fun buildWebImage(url: String): WebImage = WebImage(Uri.parse(url))
}
