/*
 * Application-wide singleton that re-enqueues two workers on a timer, using a main-thread Handler.
 * Each runnable schedules its worker and then reposts itself after that worker's refreshInterval.
 * start runs both runnables at once. stop cancels the pending reposts and enqueues one last
 * push-topics job.
 */
package se.tv4.fotbollskanalen.jobservices

import android.content.Context
import android.os.Handler
import android.os.Looper
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class WorkScheduler @Inject constructor(@ApplicationContext val context: Context) {
    private val handler = Handler(Looper.getMainLooper())

    private val schedulePushMessageTopicsRunnable = object : Runnable {
        override fun run() {
            PushMessageTopicsWorker.scheduleJob(context)
            // Removing before reposting keeps at most one pending post per runnable, even when
            // start is called repeatedly.
            handler.removeCallbacks(this)
            handler.postDelayed(this, PushMessageTopicsWorker.refreshInterval)
        }
    }
    private val scheduleAdvertisingJdRunnable = object : Runnable {
        override fun run() {
            AdvertistingIdWorker.scheduleJob(context)
            handler.removeCallbacks(this)
            handler.postDelayed(this, AdvertistingIdWorker.refreshInterval)
        }
    }

    fun start() {
        scheduleAdvertisingJdRunnable.run()
        schedulePushMessageTopicsRunnable.run()
    }

    fun stop() {
        handler.removeCallbacks(scheduleAdvertisingJdRunnable)
        handler.removeCallbacks(schedulePushMessageTopicsRunnable)
        // Even after stopping, one push-topics job is enqueued, so the topics are synced once
        // more.
        PushMessageTopicsWorker.scheduleJob(context)
    }
}
