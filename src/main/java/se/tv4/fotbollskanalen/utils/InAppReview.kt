package se.tv4.fotbollskanalen.utils

import android.app.Activity
import com.google.android.play.core.review.ReviewManagerFactory
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * Asks for a Play in-app review once the app has been launched, and pages opened, often enough since install.
 */
object InAppReview {
    private const val MIN_LAUNCH_TIMES = 5
    private const val MIN_OPENED_PAGES = 10
    private val MIN_DAYS_INSTALLED_MS = TimeUnit.DAYS.toMillis(7)
    private val MIN_INTERVAL_BETWEEN_RATINGS_MS = TimeUnit.DAYS.toMillis(120)

    private var prefs: Prefs? = null

    fun with(activity: Activity): InAppReview {
        prefs = Prefs(activity.applicationContext)
        return this
    }

    /** Counts a launch, and notes the install date on the first one. */
    fun monitor() {
        val prefs = prefs ?: return
        if (prefs.installDateMs == 0L) {
            prefs.installDateMs = System.currentTimeMillis()
        }
        prefs.launchTimes = prefs.launchTimes + 1
    }

    fun pageOpened() {
        prefs?.let { it.openedPages = it.openedPages + 1 }
    }

    fun showRatingsIfMeetsConditions(activity: Activity) {
        val prefs = prefs ?: return
        val now = System.currentTimeMillis()
        if (prefs.launchTimes < MIN_LAUNCH_TIMES || prefs.openedPages < MIN_OPENED_PAGES ||
            now - prefs.installDateMs < MIN_DAYS_INSTALLED_MS || now - prefs.ratingShownMs < MIN_INTERVAL_BETWEEN_RATINGS_MS
        ) {
            return
        }
        prefs.ratingShownMs = now
        val reviewManager = ReviewManagerFactory.create(activity)
        reviewManager.requestReviewFlow().addOnCompleteListener { request ->
            if (request.isSuccessful) {
                reviewManager.launchReviewFlow(activity, request.result)
            } else {
                Timber.d(request.exception, "In-app review not available")
            }
        }
    }
}
