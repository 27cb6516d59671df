// Stand-in for Google Play's in-app review (play-review, not served by any registry here): the review flow's handle.
package com.google.android.play.core.review;

public final class ReviewInfo {
}
