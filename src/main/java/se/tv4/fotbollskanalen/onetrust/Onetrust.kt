/*
 * Extensions on the headless publishers SDK that start it with a fixed domain, Swedish language
 * and a flavor-dependent app id, re-run that start roughly once an hour at most by comparing a
 * timestamp kept in Prefs, and read the IAB TCF consent string and GDPR flag from default shared
 * preferences.
 */
package se.tv4.fotbollskanalen.onetrust

import android.content.Context
import android.preference.PreferenceManager

import com.lansano.otpublishers.headless.Public.OTCallback
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.Public.Response.OTResponse

import java.util.Date
import java.util.concurrent.TimeUnit

import se.tv4.fotbollskanalen.utils.Prefs
import se.tv4.fotbollskanalen.utils.Version

import timber.log.Timber

fun OTPublishersHeadlessSDK.startFbkSDK(
    context: Context,
    callback: OTCallback
) {
    val domainIdentifier = "cdn.cookielaw.org"
    val languageCode = "sv"

    // The prod flavor uses the plain id; every other flavor gets the id with "-test" appended.
    fun getAppId() = if (Version.isProdFlavor()) {
        "YOUR_ONETRUST_APP_ID"
    } else {
        "YOUR_ONETRUST_APP_ID-test"
    }

    return startSDK(domainIdentifier, getAppId(), languageCode, null, callback)
}

fun OTPublishersHeadlessSDK.fetchConsentDataIfNeeded(context: Context) {
    val sdk = this
    val prefs = Prefs(context)
    val currentTime = Date().time
    val previousCheckTime = prefs.consentFetchedDateMs
    // Counts whole minutes, truncated: 60m59s since the last success gives 60, which fails the
    // strict > 60 check below, while 61 minutes passes it.
    val elapsedTime = TimeUnit.MILLISECONDS.toMinutes(currentTime - previousCheckTime)

    if (elapsedTime > elapsedTimeThresholdMinutes) {
        sdk.startFbkSDK(context, object : OTCallback {
            override fun onSuccess(otSuccessResponse: OTResponse) {
                // Stamped only on success, so a failed fetch leaves the old time and is retried on
                // the next call.
                Prefs(context).consentFetchedDateMs = Date().time
                val reconsent = sdk.shouldShowBanner()
                Timber.d("Fetch consent data success - reconsent required: $reconsent")
            }

            override fun onFailure(otErrorResponse: OTResponse) {
                Timber.d("Fetch consent data failed - error: $otErrorResponse")
            }

        })
    }
}

fun OTPublishersHeadlessSDK.getTcString(context: Context): String {
    val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    // A missing key and a null value both give an empty string.
    return preferences.getString("IABTCF_TCString", "") ?: ""
}

fun OTPublishersHeadlessSDK.getGdprApplies(context: Context): Int {
    val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    // A missing key gives 0.
    return preferences.getInt("IABTCF_gdprApplies", 0)
}


private const val elapsedTimeThresholdMinutes: Int = 60
