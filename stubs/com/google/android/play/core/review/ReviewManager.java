// Stand-in for Google Play's in-app review (play-review, not served by any registry here). There is no Play Store on
// this host: the flow can be requested and launched, and, as Play does when it decides not to, it shows no dialog.
package com.google.android.play.core.review;

import android.app.Activity;
import com.google.android.gms.tasks.Task;

public class ReviewManager {
    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<>(new ReviewInfo(), null);
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return new Task<>(null, null);
    }
}
