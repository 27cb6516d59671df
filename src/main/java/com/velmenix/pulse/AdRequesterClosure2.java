/*
 * Wraps an AdListener for a passback on one ad. On either outcome it first clears that ad's
 * inPassbackRequest flag, then forwards the result or error unchanged to the wrapped listener.
 */
package com.velmenix.pulse;

final class AdRequesterClosure2 implements AdRequester.AdListener {
    final AdRequester requester;
    final AdRequester.AdListener listener;
    final Ad ad;

    AdRequesterClosure2(AdRequester requester, AdRequester.AdListener listener, Ad ad) {
        this.requester = requester;
        this.listener = listener;
        this.ad = ad;
    }

    @Override
    public final void onSuccess(Ad requestedAd) {
        this.ad.inPassbackRequest = false;
        this.listener.onSuccess(requestedAd);
    }

    @Override
    public final void onFailure(Error error) {
        this.ad.inPassbackRequest = false;
        this.listener.onFailure(error);
    }
}
