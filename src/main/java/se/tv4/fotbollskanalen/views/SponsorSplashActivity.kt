/*
 * Shows a full-screen sponsor splash for a time set in Firebase Remote Config. Callers use the
 * companion `show`. It picks either a dynamic splash described by a DynamicSponsorSplashModel or a
 * layout chosen by the "splash_screen_key" config value. It can limit the splash to once per
 * interval using a timestamp in Prefs, then starts this activity with the choice packed into
 * intent extras. `onCreate` unpacks the extras and sets the layout, `onResume` starts the view
 * model's timer, and the activity finishes when the view model's `finished` LiveData becomes true.
 */
package se.tv4.fotbollskanalen.views

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

import dagger.hilt.android.AndroidEntryPoint

import java.util.Date
import java.util.concurrent.TimeUnit

import se.tv4.fotbollskanalen.R
import se.tv4.fotbollskanalen.databinding.ActivitySplashSponsorsBinding
import se.tv4.fotbollskanalen.utils.Prefs

import timber.log.Timber

@AndroidEntryPoint(AppCompatActivity::class)
class SponsorSplashActivity : Hilt_SponsorSplashActivity()
{
    /**
     * Obtained through viewModels(), so the same view model, with its timer and started flag,
     * outlives configuration changes of this activity.
     */
    private val model: SponsorSplashViewModel by viewModels()

    private var dynamicSponsorSplashModel: DynamicSponsorSplashModel? = null
    /**
     * Read from the intent in onCreate and passed to the view model in onResume.
     */
    private var durationSeconds: Double = 0.0
    private var sponsorSplashBinding: ActivitySplashSponsorsBinding? = null

    // Maps the remote config splash key to its layout
    private val splashResourceMap = mapOf(
        "svenskaSpelSplashEnabled" to R.layout.activity_splash_svenskaspel,
        "uefaSplashEnabled" to R.layout.activity_splash_uefa_sponsors,
        "tv4_splash_screen" to R.layout.activity_splash_tv4,
    )

    companion object
    {
        // Written by the private show and read back in onCreate; both must use this same key.
        private const val EXTRA_DURATION_SECONDS = "EXTRA_DURATION_SECONDS"

        // True between onResume and onPause; hasBeenVisible is set on the first resume and never
        // reset by this class.
        var visible = false
        var hasBeenVisible = false

        /**
         * Shows the sponsor splash for the remote configured duration,
         * optionally only once per configured interval
         */
        fun show(
            activity: Activity,
            useThreshold: Boolean,
            animate: Boolean,
            dynamicSponsorSplashModel: DynamicSponsorSplashModel?,
        )
        {
            // A duration of zero or less turns the splash off on both paths below, whatever the
            // other flags say.
            val durationSeconds = Firebase.remoteConfig.getDouble("sponsorSplashLaunchTimeSeconds")
            val sponsorSplashIntervalSeconds = Firebase.remoteConfig.getDouble("sponsorSplashIntervalSeconds")
            val isSplashSponsorEnabled = SponsorSplashViewModel.isSplashSponsorEnabled()

            // An enabled dynamic model takes precedence; the config-driven splash is only
            // considered when no enabled dynamic model is given.
            if (dynamicSponsorSplashModel != null && dynamicSponsorSplashModel.enabled && durationSeconds > 0)
            {
                // Check threshold if requested to do and show only once every X seconds
                val preferences = Prefs(activity)
                val lastShownDateMs = preferences.sponsorSplashShownDateMs
                // Example: last shown 7,200,000 ms ago gives 7200 s, so with an interval of 3600
                // the splash shows, and with 10800 it is skipped.
                val secondsSinceLastShown = TimeUnit.MILLISECONDS.toSeconds(Date().time - lastShownDateMs)

                val shouldShowDynamicSponsorSplash = useThreshold && secondsSinceLastShown >= sponsorSplashIntervalSeconds

                // Without the threshold the splash always shows, but the timestamp is still
                // refreshed so a later throttled call counts from this showing.
                if (shouldShowDynamicSponsorSplash || !useThreshold)
                {
                    preferences.sponsorSplashShownDateMs = Date().time
                    show(activity, durationSeconds, dynamicSponsorSplashModel)

                    if (animate)
                    {
                        // overridePendingTransition affects the transition just started by
                        // startActivity, so it must come after show; (0, 0) turns the animation
                        // off.
                        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    } else
                    {
                        activity.overridePendingTransition(0, 0)
                    }
                }
            } else if (isSplashSponsorEnabled && durationSeconds > 0)
            {
                Timber.d("SponsorSplash - show: %ss, useThreshold: %s, animate: %s", durationSeconds, useThreshold, animate)

                // Check threshold if requested to do and show only once every X seconds
                val preferences = Prefs(activity)
                val lastShownDateMs = preferences.sponsorSplashShownDateMs
                val secondsSinceLastShown = TimeUnit.MILLISECONDS.toSeconds(Date().time - lastShownDateMs)

                val shouldShowSponsorSplash = useThreshold && secondsSinceLastShown >= sponsorSplashIntervalSeconds

                if (shouldShowSponsorSplash || !useThreshold)
                {
                    preferences.sponsorSplashShownDateMs = Date().time
                    // Passing null sets the "dynamicSplash" extra to false, which sends onCreate
                    // down the config-driven layout path.
                    show(activity, durationSeconds, null)

                    if (animate)
                    {
                        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    } else
                    {
                        activity.overridePendingTransition(0, 0)
                    }
                }
            }
        }

        private fun show(activity: Activity, durationSeconds: Double, dynamicSponsorSplashModel: DynamicSponsorSplashModel?)
        {
            val intent = Intent(activity, SponsorSplashActivity::class.java)

            intent.putExtra(EXTRA_DURATION_SECONDS, durationSeconds)
            // Suppresses the default window animation so only the override chosen by the caller
            // applies.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            intent.putExtra("dynamicSplash", dynamicSponsorSplashModel != null)
            intent.putExtra("dynamicSplash.enabled", dynamicSponsorSplashModel?.enabled)
            intent.putExtra("dynamicSplash.title", dynamicSponsorSplashModel?.title)
            intent.putExtra("dynamicSplash.message", dynamicSponsorSplashModel?.message)
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        Timber.d("onCreate")

        // The 1.5 default applies only when extras exist without the duration key; with no extras
        // at all the duration is 0.0, so the timer fires at once.
        durationSeconds = intent.extras?.getDouble(EXTRA_DURATION_SECONDS, 1.5) ?: 0.0
        // The dynamic path returns early, skipping the config layout and its analytics event;
        // showDynamicSplash registers its own finish observer.
        if (intent.extras?.getBoolean("dynamicSplash") == true)
        {
            val enabled = intent.extras?.getBoolean("dynamicSplash.enabled") ?: false
            val title = intent.extras?.getString("dynamicSplash.title") ?: ""
            val message = intent.extras?.getString("dynamicSplash.message") ?: ""

            if (enabled)
            {
                showDynamicSplash(title, message)
                trackGADynamicSplash()
            }
            return
        }

        val remoteConfigKey = Firebase.remoteConfig.getString("splash_screen_key")
        val isSplashSponsorEnabled = SponsorSplashViewModel.isSplashSponsorEnabled()
        // Example: key "uefaSplashEnabled" maps to the UEFA layout, while an unknown key maps to 0
        // and falls back to activity_splash_sponsors.
        val splashResId = splashResourceMap[remoteConfigKey] ?: 0

        if (isSplashSponsorEnabled && splashResId != 0)
        {
            setContentView(splashResId)
        } else
        {
            setContentView(R.layout.activity_splash_sponsors)
        }

        // The analytics event is named after the config key and is logged on every onCreate,
        // including recreation after a configuration change.
        if (isSplashSponsorEnabled)
        {
            val remoteConfigKey = Firebase.remoteConfig.getString("splash_screen_key")
            Firebase.analytics.logEvent(remoteConfigKey, null)
        }

        // LiveData hands its current value to a new observer, so a recreated activity whose timer
        // already fired finishes immediately.
        model.finished.observe(this) { finished ->
            if (finished)
            {
                Timber.d("Finish")
                finish()
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        }
    }

    private fun trackGADynamicSplash()
    {
        // No event is logged when no dynamic splash key is stored.
        val dynamicSplashKey = Prefs(applicationContext).dynamicSplashKey ?: return
        Firebase.analytics.logEvent(dynamicSplashKey, null)
    }

    private fun showDynamicSplash(title: String, message: String)
    {
        setContentView(R.layout.activity_splash_dynamic)

        val dynamicImageView = findViewById<ImageView>(R.id.sponsorDynamicImageView)
        // Kept hidden until a load has been requested below.
        dynamicImageView.visibility = View.INVISIBLE

        val splashSponsoredByText = findViewById<TextView>(R.id.sponsoredByTextView)
        val splashSponsorText = findViewById<TextView>(R.id.sponsorTextView)

        splashSponsoredByText.text = title
        splashSponsorText.text = message

        val prefs = Prefs(applicationContext)
        val imageSrc = prefs.dynamicSplashImageUrl

        // The stored flag chooses between a normal Picasso load and one restricted to cached
        // images.
        if (prefs.dynamicSplashShouldDownloadImage)
        {
            try
            {
                // Picasso loads asynchronously, so the view is made visible before the image has
                // necessarily arrived.
                Picasso.with(this)
                    .load(imageSrc)
                    .into(dynamicImageView)

                dynamicImageView.visibility = View.VISIBLE

            } catch (e: Exception)
            {
                Timber.d("SPLASH", e.message)
                return
            } finally
            {
                // The finally block runs even after the return in catch, so the finish observer is
                // registered in every case on this branch.
                model.finished.observe(this) { finished ->
                    if (finished)
                    {
                        Timber.d("Finish")
                        finish()
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    }
                }
            }
        } else
        {
            dynamicImageView.visibility = View.INVISIBLE

            // NetworkPolicy.OFFLINE skips the network and uses only a cached copy, so an uncached
            // image leaves the view empty.
            Picasso.with(this)
                .load(imageSrc)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .into(dynamicImageView)

            dynamicImageView.visibility = View.VISIBLE

            model.finished.observe(this) { finished ->
                if (finished)
                {
                    Timber.d("Finish")
                    finish()
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
            }
        }
    }

    override fun onBackPressed()
    {
        super.onBackPressed()
        return
    }

    override fun onResume()
    {
        super.onResume()

        setVisibleValue(true)
        // Called on every resume; the view model ignores repeat calls, so pausing and resuming
        // does not restart the countdown.
        model.splashShown(durationSeconds)
    }

    override fun onPause()
    {
        super.onPause()

        setVisibleValue(false)
    }

    private fun setVisibleValue(visible: Boolean)
    {
        // The Companion qualifier is needed because the parameter has the same name as the
        // companion property.
        Companion.visible = visible
        if (visible)
        {
            hasBeenVisible = true
        }
    }
}
