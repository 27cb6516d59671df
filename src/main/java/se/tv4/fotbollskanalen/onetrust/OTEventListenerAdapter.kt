/*
 * Lets a listener for the SDK's UI and consent events override only the callbacks it needs,
 * because each override here has an empty body and does nothing by default.
 */
package se.tv4.fotbollskanalen.onetrust

import com.lansano.otpublishers.headless.Public.OTEventListener
import com.lansano.otpublishers.headless.Public.OTUIDisplayReason.OTUIDisplayReason

/**
 * Abstract, so it is only used through a subclass or an anonymous object that overrides the events
 * of interest; any event left unoverridden is silently ignored.
 */
abstract class OTEventListenerAdapter : OTEventListener() {
    override fun allSDKViewsDismissed(destination: String) {}
    override fun onBannerClickedAcceptAll() {}
    override fun onBannerClickedRejectAll() {}
    override fun onHideBanner() {}
    override fun onHidePreferenceCenter() {}
    override fun onHideVendorList() {}
    override fun onPreferenceCenterAcceptAll() {}
    override fun onPreferenceCenterConfirmChoices() {}
    override fun onPreferenceCenterPurposeConsentChanged(purposeId: String, consent: Int) {}
    override fun onPreferenceCenterPurposeLegitimateInterestChanged(purposeId: String, interest: Int) {}
    override fun onPreferenceCenterRejectAll() {}
    override fun onShowBanner(p0: OTUIDisplayReason) {}
    override fun onShowPreferenceCenter(p0: OTUIDisplayReason) {}
    override fun onShowVendorList() {}
    override fun onVendorConfirmChoices() {}
    override fun onVendorListVendorConsentChanged(vendorId: String, consent: Int) {}
    override fun onVendorListVendorLegitimateInterestChanged(vendorId: String, interest: Int) {}
}
