/*
 * Reads the device advertising ID and its limit-ad-tracking flag from Google Play services on a
 * WorkManager background thread and stores both in Prefs. The companion schedules that work and
 * reads the stored values back. Until one run succeeds, getId returns an empty string and
 * getUserApprovedId returns null.
 */
package se.tv4.fotbollskanalen.jobservices

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import androidx.hilt.work.HiltWorker
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

import java.util.concurrent.TimeUnit

import se.tv4.fotbollskanalen.utils.Prefs

import timber.log.Timber

@HiltWorker
class AdvertistingIdWorker @AssistedInject constructor(
    @Assisted val context: Context,
    @Assisted params: WorkerParameters
) : Worker(context, params) {

    override fun doWork(): Result {
        return try {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext)
            saveAdInfoToPrefs(info)
            Timber.d("success")
            Result.success()
        } catch (e: Throwable) {
            // runAttemptCount starts at 0, so attempts 0, 1 and 2 retry and the fourth attempt
            // fails for good.
            if (runAttemptCount > 2) {
                Timber.e(e, "Too many failed attempt count, give up!")
                Result.failure()
            } else {
                Timber.e(e, "Failed with attempt: %s", runAttemptCount)
                Result.retry()
            }
        }
    }

    private fun saveAdInfoToPrefs(info: AdvertisingIdClient.Info) {
        Timber.d("saveAdIdToPrefs: %s, saveLimitAdTrackingToPrefs: %b", info.id, info.isLimitAdTrackingEnabled)
        val prefs = Prefs(context)
        prefs.adId = info.id
        prefs.limitAdTrackingEnabled = info.isLimitAdTrackingEnabled
    }

    companion object {

        private const val ONESHOT_JOB_TAG = "AdvertistingIdWorkerOneShot"
        val refreshInterval: Long = TimeUnit.MINUTES.toMillis(5)

        /**
         * The unique name with REPLACE means a new call cancels any pending or running request of
         * this worker. With linear backoff, retries come about 10, 20 and 30 seconds apart.
         */
        fun scheduleJob(context: Context) {
            Timber.d("scheduleJob")

            val workRequestBuilder = OneTimeWorkRequest.Builder(AdvertistingIdWorker::class.java)
            workRequestBuilder.setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)

            WorkManager.getInstance(context)
                .enqueueUniqueWork(ONESHOT_JOB_TAG, ExistingWorkPolicy.REPLACE, workRequestBuilder.build())
        }

        private fun isLimitAdTrackingEnabled(context: Context): Boolean {
            val limitAdTrackingEnabled = Prefs(context).limitAdTrackingEnabled
            Timber.d("isLimitAdTrackingEnabled: %b", limitAdTrackingEnabled)
            return limitAdTrackingEnabled
        }

        fun getId(context: Context): String {
            val advertisingId = Prefs(context).adId
            Timber.d("advertisingId: %s", advertisingId)
            // A null stored ID becomes an empty string, which getUserApprovedId treats as no ID.
            return advertisingId.orEmpty()
        }

        fun getUserApprovedId(context: Context): String? {
            val id = getId(context)
            // The ID is returned only when tracking is not limited and an ID has been stored.
            // Otherwise the result is null.
            return if (!isLimitAdTrackingEnabled(context) && id.isNotEmpty()) id else null
        }
    }

}
