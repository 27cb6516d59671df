/*
 * Times the sponsor splash: the activity calls splashShown, which logs one screen_view and, after
 * the given duration on the main thread, sets finished to true for the activity to observe.
 */
package se.tv4.fotbollskanalen.views

import android.os.Handler
import android.os.Looper

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig

import timber.log.Timber

class SponsorSplashViewModel : ViewModel()
{
    companion object
    {
        fun isSplashSponsorEnabled(): Boolean
        {
            val remoteConfigKey = Firebase.remoteConfig.getString("splash_screen_key")
            // Reads the boolean config parameter named by the value of splash_screen_key, for
            // example the "uefaSplashEnabled" flag.
            return Firebase.remoteConfig.getBoolean(remoteConfigKey)
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Keeps the timer and the analytics event to one per view model lifetime.
     */
    private var started = false

    val finished = MutableLiveData(false)


    fun splashShown(durationSeconds: Double)
    {
        if (started)
        {
            return
        }

        started = true

        Firebase.analytics.logEvent("screen_view") {
            param("screen_name", "sponsor_splash")
        }

        handler.postDelayed({

            finished.value = true

            Timber.d("Finish")

        }, (durationSeconds * 1000).toLong())
    }
}
