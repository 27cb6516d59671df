/*
 * Abstract callbacks for consent UI events. A subclass implements every method and registers
 * through OTPublishersHeadlessSDK.addEventListener, which calls listeners in the order they were
 * added as dialogs open, change and close. Closing a dialog brings its hide callback first, then
 * allSDKViewsDismissed.
 */
package com.lansano.otpublishers.headless.Public;

import com.lansano.otpublishers.headless.Public.OTUIDisplayReason.OTUIDisplayReason;

/**
 * Told of what the user does in the consent UI, on the main thread.
 */
public abstract class OTEventListener {
    /** All consent UI is closed; destination names the action that closed it. */
    public abstract void allSDKViewsDismissed(String destination);

    public abstract void onBannerClickedAcceptAll();

    public abstract void onBannerClickedRejectAll();

    public abstract void onHideBanner();

    public abstract void onHidePreferenceCenter();

    public abstract void onHideVendorList();

    public abstract void onPreferenceCenterAcceptAll();

    public abstract void onPreferenceCenterConfirmChoices();

    /**
     * The SDK passes the toggled group's id as purposeId, with 1 when it is checked and 0 when
     * unchecked.
     */
    public abstract void onPreferenceCenterPurposeConsentChanged(String purposeId, int consent);

    public abstract void onPreferenceCenterPurposeLegitimateInterestChanged(String purposeId, int interest);

    public abstract void onPreferenceCenterRejectAll();

    public abstract void onShowBanner(OTUIDisplayReason reason);

    public abstract void onShowPreferenceCenter(OTUIDisplayReason reason);

    public abstract void onShowVendorList();

    public abstract void onVendorConfirmChoices();

    public abstract void onVendorListVendorConsentChanged(String vendorId, int consent);

    public abstract void onVendorListVendorLegitimateInterestChanged(String vendorId, int interest);
}
