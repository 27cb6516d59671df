/*
 * Shows a splash screen that refreshes Firebase remote config and then asks the OneTrust SDK for
 * consent before closing itself. onResume starts the config fetch, and its completion posts
 * fetchConsent onto the main handler. A successful consent fetch records the time and shows the
 * banner or finishes, while a failure finishes at once. Dismissing all OneTrust views, a listener
 * registered in onCreate, also finishes. Companion flags expose whether the splash is visible and
 * report its completion once.
 */
package se.tv4.fotbollskanalen.views

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.lansano.otpublishers.headless.Public.OTCallback
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.Public.Response.OTResponse

import dagger.hilt.android.AndroidEntryPoint

import java.util.Date

import javax.inject.Inject

import se.tv4.fotbollskanalen.R
import se.tv4.fotbollskanalen.onetrust.OTEventListenerAdapter
import se.tv4.fotbollskanalen.onetrust.startFbkSDK
import se.tv4.fotbollskanalen.utils.Prefs
import se.tv4.fotbollskanalen.utils.fetchAndActivate

import timber.log.Timber

/**
 * Activity that starts the app.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class SplashActivity : Hilt_SplashActivity() {
	//
	// Injections
	//

	@Inject
	lateinit var prefs: Prefs

	//
	// Members
	//

	private lateinit var oneTrustSdk: OTPublishersHeadlessSDK
	/**
	 * Bound to the main looper, so fetchConsent runs on the UI thread after the config callback.
	 */
	private val handler = Handler(Looper.getMainLooper())

	//
	// Lifecycle
	//

	@Suppress("KotlinConstantConditions")
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_splash)

		// Initialize OneTrust SDK and listen for the events
		oneTrustSdk = OTPublishersHeadlessSDK(applicationContext)
		oneTrustSdk.addEventListener(this, object : OTEventListenerAdapter() {
			override fun allSDKViewsDismissed(p0: String) {
				super.allSDKViewsDismissed(p0)
				// Set before startMain, so the flag is already true by the time isDone turns true.
				cookieSelectionHasChanged = true
				startMain()
			}
		})
	}

	override fun onStop() {
		super.onStop()
		// Leaving the screen finishes the splash without setting isDone, so wasDoneNow stays false
		// in that case.
		isVisible = false
		finish()
	}

	@Suppress("DeprecatedCallableAddReplaceWith")
	@Deprecated("Deprecated in Java")
	override fun onBackPressed() {
		super.onBackPressed()
	}

	override fun onResume() {
		super.onResume()

		// Refresh the remote config before asking for consent
		Firebase.remoteConfig.fetchAndActivate(applicationContext, 9).addOnCompleteListener(
			this
		) { task ->
			if (task.isSuccessful)
				Timber.d("Config - New config fetched and activated!")
			else
				Timber.d("Config - No changes!")

			// Posting defers fetchConsent to a later main-looper pass instead of running it inside
			// the completion listener.
			handler.post { fetchConsent() }
		}
	}

	//
	// One Trust
	//

	/**
	 * Fetch consent from OneTrust and show the OneTrust UI if needed.
	 */
	private fun fetchConsent() {
		oneTrustSdk.startFbkSDK(
			applicationContext,
			object : OTCallback {
				override fun onSuccess(otSuccessResponse: OTResponse) {
					val response = otSuccessResponse.responseData
					Timber.d("OneTrust - response $response")
					// Records the current epoch milliseconds of the latest successful consent
					// fetch.
					prefs.consentFetchedDateMs = Date().time
					showConsent()
				}

				override fun onFailure(otErrorResponse: OTResponse) {
					otErrorResponse.responseCode
					otErrorResponse.responseMessage
					Timber.d("onFailure: $otErrorResponse")
					// No banner is shown on failure; the splash simply finishes.
					startMain()
				}
			}
		)
	}

	private fun showConsent() {
		// If the activity is already finishing or destroyed, for example because onStop finished
		// it while the SDK call was pending, nothing is shown and nothing else happens.
		if (!isFinishing && !isDestroyed && !supportFragmentManager.isDestroyed) {
			if (oneTrustSdk.shouldShowBanner()) {
				oneTrustSdk.showBannerUI(this)
			} else {
				startMain()
			}
		}
	}

	//
	// Move along
	//

	/**
	 * Mark the splash as done and finish this activity.
	 * This will trigger the [wasDoneNow] to return true (once).
	 */
	private fun startMain() {
		// Both the dismiss listener and the consent paths can reach this point, but only a call
		// made while the activity is still alive sets isDone and finishes it.
		if (!isFinishing && !isDestroyed) {
			// Trigger finished state (only once)
			isDone = true
			// Passing zero for both animations removes the transition around finish.
			overridePendingTransition(0, 0)
			finish()
			overridePendingTransition(0, 0)
		}
	}

	//
	// Statics
	//

	companion object {

		var isVisible = false
		var isDone = false
		private var hasCheckedIsDone = false
		var cookieSelectionHasChanged = false

		/**
		 * Returns true only on the first call after isDone is set. Since hasCheckedIsDone is never
		 * reset, an isDone of true gives true and then false on every later call.
		 */
		fun wasDoneNow(): Boolean {
			if (isDone && !hasCheckedIsDone){
				hasCheckedIsDone = true
				return true
			}
			return false
		}

		/**
		 * Start the Splash screen
		 *
		 * @param parentActivity Activity
		 */
		fun show(parentActivity: Activity) {
			// Set before the activity starts, so it is true at once; onStop clears it.
			isVisible = true
			parentActivity.startActivity(Intent(parentActivity, SplashActivity::class.java))
		}
	} // statics
}
