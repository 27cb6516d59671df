package com.lansano.otpublishers.headless.Public.OTUIDisplayReason;

/**
 * Why the banner or the preference centre is shown.
 */
public final class OTUIDisplayReason {
    private final String reason;

    public OTUIDisplayReason(String reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        return reason;
    }
}
