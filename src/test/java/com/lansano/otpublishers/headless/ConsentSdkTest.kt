/*
 * Runs the headless consent SDK against a MockWebServer that serves the CONFIG JSON. The start
 * helper blocks by idling the main looper until onSuccess or onFailure fires. Banner and
 * preference-centre dialogs are driven with ShadowAlertDialog. After each choice, the tests check
 * three things: consent for each group, the IAB TCF and GPP strings stored in the default shared
 * preferences, and the consent script for web views. The last test checks that an HTTP error or a
 * broken body leaves the SDK inactive without crashing.
 */
package com.lansano.otpublishers.headless

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Base64
import android.util.Log
import com.lansano.otpublishers.headless.Public.OTCallback
import com.lansano.otpublishers.headless.Public.OTEventListener
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.Public.OTUIDisplayReason.OTUIDisplayReason
import com.lansano.otpublishers.headless.Public.Response.OTResponse
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ConsentSdkTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A new server is started for each test. setUp points the SDK at it and tearDown clears that
     * URL, so no later test talks to a stopped server.
     */
    private val server = MockWebServer()
    /**
     * A real, fully set-up Activity is needed both for registering the event listener and for
     * showing the dialogs.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = Events()

    @Before
    fun setUp() {
        server.start()
        OTPublishersHeadlessSDK.setServerUrl(server.url("/consent").toString())
    }

    @After
    fun tearDown() {
        OTPublishersHeadlessSDK.setServerUrl(null)
        server.shutdown()
    }

    @Test
    fun firstStartShowsTheBannerAndAcceptAllStoresConsentWithTcfAndGpp() {
        val sdk = startedSdk()
        // The request has already arrived, because start waits for the callback. The query carries
        // the app id and language that start passes to startSDK.
        assertTrue(server.takeRequest().requestUrl!!.let {
            it.queryParameter("appId") == "YOUR_ONETRUST_APP_ID" && it.queryParameter("language") == "sv"
        })
        assertTrue(sdk.shouldShowBanner())
        // There is no consent script before any choice has been made.
        assertNull(sdk.getOTConsentJSForWebView())

        sdk.showBannerUI(activity)
        click(AlertDialog.BUTTON_POSITIVE)

        assertFalse(sdk.shouldShowBanner())
        assertEquals(listOf(1, 1, 1), GROUPS.map { sdk.getConsentStatusForGroupId(it) })
        // "banner" comes from onShowBanner, and "acceptAll" is the destination passed to
        // allSDKViewsDismissed.
        assertEquals(listOf("banner", "acceptAll"), events.seen)
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        assertEquals(1, prefs.getInt("IABTCF_gdprApplies", 0))
        val tc = bits(prefs.getString("IABTCF_TCString", "")!!)
        // The first six bits are the TC string version field, which is 2.
        assertEquals("000010", tc.substring(0, 6))
        // purposes 1-4 and 7-9 consented; vendors 2, 3 and 5 of max id 5
        assertEquals("111100111000000000000000", tc.substring(152, 176))
        // The field is a 16-bit maximum vendor id of 5, then one 0 bit choosing a bitfield, then
        // one bit for each vendor from 1 to 5.
        assertEquals("0000000000000101" + "0" + "01101", tc.substring(213, 235))
        // US national: sale opt-out notice given and sale not opted out
        assertEquals("10", bits(prefs.getString("IABGPP_7_String", "")!!).substring(18, 20))
        // Groups are listed as id:status pairs.
        assertTrue(sdk.getOTConsentJSForWebView()!!.contains("C0001:1,C0002:1,C0004:1"))
    }

    @Test
    fun rejectAllStoresNoConsentButForTheAlwaysActiveGroup() {
        val sdk = startedSdk()
        sdk.showBannerUI(activity)
        click(AlertDialog.BUTTON_NEGATIVE)

        assertFalse(sdk.shouldShowBanner())
        assertEquals(listOf(1, 0, 0), GROUPS.map { sdk.getConsentStatusForGroupId(it) })
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        assertEquals("0".repeat(24), bits(prefs.getString("IABTCF_TCString", "")!!).substring(152, 176))
        // This is the reverse of the accept case, because the salePI category points to C0004,
        // which is now 0.
        assertEquals("01", bits(prefs.getString("IABGPP_7_String", "")!!).substring(18, 20))
        assertTrue(sdk.getOTConsentJSForWebView()!!.contains("C0001:1,C0002:0,C0004:0"))
    }

    @Test
    fun preferenceCentreSavesTheCheckedGroups() {
        val sdk = startedSdk()
        sdk.showBannerUI(activity)
        click(AlertDialog.BUTTON_NEUTRAL)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        click(AlertDialog.BUTTON_POSITIVE)

        assertEquals(listOf(1, 1, 0), GROUPS.map { sdk.getConsentStatusForGroupId(it) })
        assertEquals(listOf("banner", "preferenceCenter", "C0002:1", "save"), events.seen)
        assertFalse(sdk.shouldShowBanner())
    }

    @Test
    fun failingOrMalformedAnswerReachesOnFailureAndTheAppGoesOn() {
        val sdk = OTPublishersHeadlessSDK(context)
        server.enqueue(MockResponse().setResponseCode(500))
        val failed = start(sdk)
        assertFalse(failed.first)
        assertEquals(500, failed.second.responseCode)
        assertTrue(ShadowLog.getLogsForTag("OneTrust").isEmpty())

        OTPublishersHeadlessSDK.enableOTSDKLog(Log.VERBOSE)
        server.enqueue(MockResponse().setBody("{\"groups\": [ {\"id\""))
        assertFalse(start(sdk).first)
        OTPublishersHeadlessSDK.enableOTSDKLog(Log.ASSERT + 1)
        assertTrue(ShadowLog.getLogsForTag("OneTrust").single().msg.contains("malformed"))
        assertFalse(sdk.shouldShowBanner())
        assertNull(sdk.getOTConsentJSForWebView())
        sdk.showBannerUI(activity)
        // A failed start leaves nothing to show, so no dialog is created.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    private fun startedSdk(): OTPublishersHeadlessSDK {
        server.enqueue(MockResponse().setBody(CONFIG))
        val sdk = OTPublishersHeadlessSDK(context)
        sdk.addEventListener(activity, events)
        assertTrue(start(sdk).first)
        return sdk
    }

    /**
     * result is set by whichever callback fires. The loop idles the main looper, since callbacks
     * may be posted there, and gives up after 10 s. At that point result!! fails the test.
     */
    private fun start(sdk: OTPublishersHeadlessSDK): Pair<Boolean, OTResponse> {
        var result: Pair<Boolean, OTResponse>? = null
        sdk.startSDK("cdn.cookielaw.org", "YOUR_ONETRUST_APP_ID", "sv", null, object : OTCallback {
            override fun onSuccess(otSuccessResponse: OTResponse) {
                result = true to otSuccessResponse
            }

            override fun onFailure(otErrorResponse: OTResponse) {
                result = false to otErrorResponse
            }
        })
        val deadline = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result!!
    }

    private fun click(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        // Idling runs the click handler and the listener callbacks before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Decodes URL-safe base64 without padding into a string of '0' and '1' characters. The 0xff
     * mask keeps negative bytes from turning into 32-bit strings, and padStart keeps each byte at
     * exactly 8 characters, so bit offsets are exact.
     */
    private fun bits(encoded: String): String =
        Base64.decode(encoded, Base64.URL_SAFE or Base64.NO_PADDING).joinToString("") {
            Integer.toBinaryString(it.toInt() and 0xff).padStart(8, '0')
        }

    /**
     * Records only banner and preference-centre shows, purpose consent changes and dismissal
     * destinations; all other callbacks are no-ops.
     */
    private class Events : OTEventListener() {
        val seen = mutableListOf<String>()
        override fun allSDKViewsDismissed(destination: String) { seen += destination }
        override fun onBannerClickedAcceptAll() {}
        override fun onBannerClickedRejectAll() {}
        override fun onHideBanner() {}
        override fun onHidePreferenceCenter() {}
        override fun onHideVendorList() {}
        override fun onPreferenceCenterAcceptAll() {}
        override fun onPreferenceCenterConfirmChoices() {}
        override fun onPreferenceCenterPurposeConsentChanged(purposeId: String, consent: Int) { seen += "$purposeId:$consent" }
        override fun onPreferenceCenterPurposeLegitimateInterestChanged(purposeId: String, interest: Int) {}
        override fun onPreferenceCenterRejectAll() {}
        override fun onShowBanner(p0: OTUIDisplayReason) { seen += "banner" }
        override fun onShowPreferenceCenter(p0: OTUIDisplayReason) { seen += "preferenceCenter" }
        override fun onShowVendorList() {}
        override fun onVendorConfirmChoices() {}
        override fun onVendorListVendorConsentChanged(vendorId: String, consent: Int) {}
        override fun onVendorListVendorLegitimateInterestChanged(vendorId: String, interest: Int) {}
    }

    companion object {
        /**
         * The order here matches the lists of 1s and 0s that the tests compare against.
         */
        private val GROUPS = listOf("C0001", "C0002", "C0004")
        /**
         * C0001 is always active. C0002 and C0004 map to TCF purposes and vendors. The gpp
         * categoryIds tie each US national field to the group whose consent sets it.
         */
        private const val CONFIG = """{"version": "3", "groups": [
            {"id": "C0001", "name": "Nödvändiga", "alwaysActive": true},
            {"id": "C0002", "name": "Statistik", "purposes": [1, 7, 8, 9], "vendors": [3]},
            {"id": "C0004", "name": "Annonser", "purposes": [1, 2, 3, 4], "vendors": [2, 5]}],
          "tcf": {"gdprApplies": true, "cmpId": 28, "cmpVersion": 1, "vendorListVersion": 80, "policyVersion": 4,
            "publisherCC": "SE"},
          "gpp": {"sections": ["USNATIONAL"], "categoryIds": {"salePI": "C0004", "sharePI": "C0004",
            "targetedAd": "C0004", "personalData": "C0002"}, "general": {}}}"""
    }
}
