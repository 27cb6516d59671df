// Stand-in for Google Play services' PendingResult (play-services-basement, not served by any registry here).
// The Google Cast stand-in answers at once, so a stand-in result is already there and a callback gets it at once.
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
