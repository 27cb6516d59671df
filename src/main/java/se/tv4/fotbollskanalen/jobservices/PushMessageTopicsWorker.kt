/*
 * Turns comma-separated cookie values into a list of push topics, compares it with the list saved
 * in Prefs, and subscribes or unsubscribes Firebase Cloud Messaging topics to match. It also
 * derives sound and vibrate settings and a Braze custom attribute from the push-settings cookie.
 * scheduleJob enqueues a unique one-time request. doWork then runs syncTopicsAndCookies, which
 * reads the cookies, saves preferences, updates Braze, and computes the new, added and deleted
 * topics. Only if notifications are enabled does it call syncProviders, which updates FCM and
 * saves the new list. forceResubscribe and reset change the shared Prefs state (hasRepushedTags,
 * currentTopics) that the next run reads.
 */
package se.tv4.fotbollskanalen.jobservices

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.braze.Braze
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import androidx.hilt.work.HiltWorker
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.concurrent.TimeUnit
import org.apache.commons.lang.StringUtils
import se.tv4.common.cookies.CookieHelper
import se.tv4.fotbollskanalen.push.PushMessageUtils
import se.tv4.fotbollskanalen.utils.Prefs
import timber.log.Timber

@HiltWorker
class PushMessageTopicsWorker @AssistedInject constructor(
    @Assisted val context: Context,
    @Assisted params: WorkerParameters
) : Worker(context, params) {

    companion object {

        /**
         * Tokens from the push-settings cookie; each one present turns a category off, and
         * getNewTopics treats any other non-empty token as a match-event name.
         */
        private const val BREAKING_NEWS_OFF = "breaking_news_toggle_off"
        private const val NEWS_TOGGLE_OFF = "news_toggle_off"
        private const val BLOGS_TOGGLE_OFF = "blogs_toggle_off"
        private const val ANDROID_SOUND_OFF = "android_sound_off"
        private const val ANDROID_VIBRATE_OFF = "android_vibrate_off"
        /**
         * Key of the Braze array attribute and its two possible values; each value is included
         * only while its matching toggle-off token is absent.
         */
        private const val BRAZE_PUSH_SETTINGS_ATTRIBUTE_KEY = "fbk_push_settings"
        private const val BRAZE_BREAKING_NEWS_VALUE = "breaking_news"
        private const val BRAZE_FAVORITES_NEWS_VALUE = "favorites_news_enabled"

        /**
         * General and android topics are added to every new topic list, whatever the cookies hold.
         */
        private const val GENERAL_TOPIC = "general"

        private const val ANDROID_TOPIC = "android"

        /**
         * Added as a plain topic, not tied to a team, unless the breaking-news-off token is
         * present.
         */
        private const val BREAKING_NEWS_TOPIC = "breaking_news"

        /**
         * 60 000 ms; WorkScheduler uses it as the delay before enqueuing this worker again.
         */
        val refreshInterval = TimeUnit.MINUTES.toMillis(1)

        /**
         * Unique work name; with REPLACE, each scheduleJob call replaces any pending or running
         * request under this name, so at most one is queued.
         */
        private const val ONESHOT_JOB_TAG = "PushMessageTopicsWorkerOneShot"

        /**
         * The request waits for a connected network; with linear backoff, retries wait about 10 s
         * times the attempt count, e.g. 10 s, 20 s, 30 s.
         */
        fun scheduleJob(context: Context) {
            Timber.d("scheduleJob")

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val workRequest = OneTimeWorkRequest.Builder(PushMessageTopicsWorker::class.java)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(context)
                .enqueueUniqueWork(ONESHOT_JOB_TAG, ExistingWorkPolicy.REPLACE, workRequest)
        }

        @Suppress("MemberVisibilityCanPrivate")
        fun forceResubscribe(context: Context) {
            Timber.d("forceResubscribe")
            Prefs(context).hasRepushedTags = false
            scheduleJob(context)
        }

        @Suppress("MemberVisibilityCanPrivate")
        fun reset(context: Context) {
            Timber.d("reset")
            Prefs(context).currentTopics = null
        }
    }

    /**
     * runAttemptCount starts at 0, so attempts 0, 1 and 2 retry and attempt 3 fails, giving four
     * runs at most. syncFcmTopics catches per-topic errors, so FCM failures do not reach this
     * catch. The Boolean result is ignored, so a run with notifications disabled still succeeds.
     */
    override fun doWork(): Result {
        return try {
            syncTopicsAndCookies()
            Timber.d("success")
            Result.success()
        } catch (e: Throwable) {
            if (runAttemptCount > 2) {
                Timber.e(e, "Too many failed attempt count, give up!")
                Result.failure()
            } else {
                Timber.e(e, "Failed with attempt: %s", runAttemptCount)
                Result.retry()
            }
        }
    }

    /**
     * Cookie-derived sound, vibrate and Braze settings are written before the permission check, so
     * they update even when notifications are off. The saved topic list is left untouched in that
     * case, so the same diff is found again once permission returns.
     */
    private fun syncTopicsAndCookies(): Boolean {
        // Save all cookie info in SharedPreferences
        val pushSettingsCookie = this.pushSettingsCookie
        savePushEventPreferences(applicationContext, pushSettingsCookie)
        syncBrazePushSettings(pushSettingsCookie)

        // Get current list of topics which I follow
        val currentTopicsList = getCurrentTopics(applicationContext)

        // Create a new list of topics which should be followed)
        val newTopicsList = getNewTopics(pushSettingsCookie)

        // Delete already unfollowed topics
        val deletedTopicsList = getDeletedTopics(currentTopicsList, newTopicsList)

        // Add newly followed topics
        val addedTopicsList = getAddedTopics(currentTopicsList, newTopicsList)

        // Do not update topics if no 'Notification' permission
        if (!PushMessageUtils.isNotificationsEnabled(applicationContext)) {
            Timber.d("Push notifications disabled in the system")
            return false
        }

        // On the first run, or after forceResubscribe, all new topics are subscribed whatever the
        // diff says, and the flag is then set so later runs act only when something was added or
        // deleted.
        if (!PushMessageUtils.hasRepushedTags(applicationContext)) {
            Timber.d("Push notification tags again")

            // Force re-subscribe of all topics
            syncProviders(newTopicsList, addedTopicsList, deletedTopicsList, true)

            //Save flag to know done once
            PushMessageUtils.didRepushTags(applicationContext)

        } else if (deletedTopicsList.size > 0 || addedTopicsList.size > 0) {
            syncProviders(newTopicsList, addedTopicsList, deletedTopicsList, false)
        } else {
            Timber.d("No topics changed")
        }

        return true
    }

    /**
     * FCM is updated first, then a copy of the new list is saved as current. Per-topic failures
     * are swallowed, so the list is saved even if some calls failed, and those topics will not
     * reappear in the next diff.
     */
    private fun syncProviders(
        newTopicsList: ArrayList<String>,
        addedTopicsList: ArrayList<String>,
        deletedTopicsList: ArrayList<String>,
        force: Boolean
    ) {

        syncFcmTopics(
            newTopicsList,
            addedTopicsList,
            deletedTopicsList,
            force
        )

        saveCurrentTopics(applicationContext, ArrayList(newTopicsList))
    }

    private fun syncFcmTopics(
        newTopicsList: Collection<String>,
        addedTopicsList: Collection<String>,
        deletedTopicsList: Collection<String>,
        force: Boolean
    ) {
        // Topics are trimmed, blanks are dropped, and duplicates are removed through toSet. All
        // unsubscribes run before any subscribe, each one blocking in Tasks.await on this
        // background worker thread. A failure is logged and the loop moves on to the next topic.
        val firebaseMessaging = FirebaseMessaging.getInstance()

        val unsubscribeTopics = deletedTopicsList
            .map { value -> value.trim() }
            .filter { it.isNotEmpty() }
            .toSet()

        // Force mode uses the whole new list, e.g. [general, android, breaking_news], instead of
        // only the topics missing from the saved list.
        val toResubscribeTopics = if (force) newTopicsList else addedTopicsList

        val subscribeTopics = toResubscribeTopics
            .map { value: String -> value.trim() }
            .filter { it.isNotEmpty() }
            .toSet()

        for (topic in unsubscribeTopics) {
            try {
                Timber.d("FCM unsubscribe topic: %s", topic)
                Tasks.await(firebaseMessaging.unsubscribeFromTopic(topic))
            } catch (exception: Exception) {
                Timber.e(exception, "Failed to unsubscribe from FCM topic: %s", topic)
            }
        }

        for (topic in subscribeTopics) {
            try {
                Timber.d("FCM subscribe topic: %s", topic)
                Tasks.await(firebaseMessaging.subscribeToTopic(topic))
            } catch (exception: Exception) {
                Timber.e(exception, "Failed to subscribe to FCM topic: %s", topic)
            }
        }
    }

    /**
     * Commons-lang split returns null for null input and ignores empty tokens, so
     * "general,,android" gives [general, android]. A null saved value, as left by reset, gives an
     * empty list. Any exception returns whatever was read so far.
     */
    private fun getCurrentTopics(context: Context): ArrayList<String> {
        val currentTopicsList = ArrayList<String>()
        var currentTopicsString: String? = null
        val prefs = Prefs(context)

        try {
            currentTopicsString = prefs.currentTopics
            Timber.d("Getting current topics string: %s", currentTopicsString)
            val currentTopics = StringUtils.split(currentTopicsString, ",")
            currentTopics?.let { currentTopicsList.addAll(it.asList()) }
            listTopics("Current topics user is following", currentTopicsList)
        } catch (e: Exception) {
            // Ignored, return the topics read so far
        }

        return currentTopicsList
    }

    private fun saveCurrentTopics(context: Context, newCurrentTopicsList: ArrayList<String>) {
        //build string from array
        val currentTopicsString = StringUtils.join(newCurrentTopicsList, ",")
        val prefs = Prefs(context)
        Timber.d("saveCurrentTopics - topics: %s", currentTopicsString)
        prefs.currentTopics = currentTopicsString
    }

    private val pushSettingsCookie: Array<String>
        get() {
            // Each access re-reads and re-splits the cookie, which is why syncTopicsAndCookies
            // reads it once into a local. A null result from split becomes an empty array; the
            // four getters below follow the same pattern.
            var push: Array<String>? = StringUtils.split(
                CookieHelper.pushEventsCookie,
                ","
            )
            if (push == null) {
                push = arrayOf()
            }
            return push
        }

    private val sectionCookies: Array<String>
        get() {
            var section: Array<String>? = StringUtils.split(
                CookieHelper.personalizedSectionsCookie,
                ","
            )
            if (section == null) {
                section = arrayOf()
            }
            return section
        }

    private val leagueCookies: Array<String>
        get() {
            var league: Array<String>? = StringUtils.split(
                CookieHelper.personalizedLeaguesCookie,
                ","
            )
            if (league == null) {
                league = arrayOf()
            }
            return league
        }

    private val teamsCookie: Array<String>
        get() {
            var teams: Array<String>? = StringUtils.split(
                CookieHelper.personalizedTeamsCookie,
                ","
            )
            if (teams == null) {
                teams = arrayOf()
            }
            return teams
        }

    private val playersCookie: Array<String>
        get() {
            var players: Array<String>? = StringUtils.split(
                CookieHelper.personalizedPlayersCookie,
                ","
            )
            if (players == null) {
                players = arrayOf()
            }
            return players
        }

    /**
     * Both flags default to false, so a missing token means sound or vibration stays on; both
     * settings are rewritten on every run.
     */
    private fun savePushEventPreferences(context: Context, pushSettingsArray: Array<String>) {
        var soundOff = false
        var vibrateOff = false

        // pushSettings are already filtered on empty Strings
        for (pushSetting in pushSettingsArray) {
            if (pushSetting == ANDROID_SOUND_OFF) {
                soundOff = true
            } else if (pushSetting == ANDROID_VIBRATE_OFF) {
                vibrateOff = true
            }
        }
        // Save sound and vibrate settings
        PushMessageUtils.setSoundSetting(context, soundOff)
        PushMessageUtils.setVibrateSetting(context, vibrateOff)
    }

    private fun syncBrazePushSettings(pushSettingsArray: Array<String>) {
        val prefs = Prefs(applicationContext)

        // Filter out blank values and converted to set to skip duplicates in one step
        val pushSettings = pushSettingsArray.filter { it.isNotBlank() }.toSet()

        val brazePushSettings = buildList {
            if (!pushSettings.contains(BREAKING_NEWS_OFF)) {
                add(BRAZE_BREAKING_NEWS_VALUE)
            }

            if (!pushSettings.contains(NEWS_TOGGLE_OFF)) {
                add(BRAZE_FAVORITES_NEWS_VALUE)
            }
        }

        val serialized = brazePushSettings.joinToString(",")
        // Skips the Braze call when the value equals the cached one. The cache is written only
        // inside the callback after the attribute is set, so if the callback never runs, the next
        // run sends the value again.
        if (prefs.brazePushSettingsCache == serialized) return

        Braze.getInstance(applicationContext).getCurrentUser { user ->
            user.setCustomAttributeArray(
                BRAZE_PUSH_SETTINGS_ATTRIBUTE_KEY,
                brazePushSettings.toTypedArray(),
            )
            prefs.brazePushSettingsCache = serialized
            Timber.d("Braze push settings updated: %s", brazePushSettings)
        }
    }

    /**
     * E.g. push "goal,news_toggle_off", leagues "l1", teams "t1" gives [general, android, goal-l1,
     * goal-t1, breaking_news]; newsOff drops the bare team topics but keeps the event topics. An
     * id found in more than one cookie appears more than once; toSet in syncFcmTopics removes the
     * duplicates, but the saved string keeps them.
     */
    private fun getNewTopics(pushSettingsStringArray: Array<String>): ArrayList<String> {
        val newTopicsList = ArrayList<String>()
        val pushEvents = ArrayList<String>()

        var breakingNewsOff = false
        var newsOff = false

        // pushSettings are already filtered on empty Strings
        for (pushSetting in pushSettingsStringArray) {
            when (pushSetting) {
                BREAKING_NEWS_OFF -> breakingNewsOff = true
                NEWS_TOGGLE_OFF -> newsOff = true
                // These tokens and empty strings are skipped so they never become event prefixes
                // in createMatchEvents.
                BLOGS_TOGGLE_OFF, ANDROID_SOUND_OFF, ANDROID_VIBRATE_OFF, "" -> Unit
                else -> pushEvents.add(pushSetting)
            }
        }

        // Add note that Android uses general topic
        newTopicsList.add(GENERAL_TOPIC) // To receive all general notifications
        newTopicsList.add(ANDROID_TOPIC) // To receive all Android targeted notifications (like resubscribe)

        // Create teams
        val followingTeamsList =
            ArrayList<String>()   // All of leagues, teams, players and sections
        // Order is leagues, teams, players, then sections, and that order is kept in the new topic
        // list and the saved string.
        followingTeamsList.addAll(leagueCookies)
        followingTeamsList.addAll(teamsCookie)
        followingTeamsList.addAll(playersCookie)
        followingTeamsList.addAll(sectionCookies)

        // Add all the teams-information
        if (!newsOff) {
            // If news is not toggle off, listen for news
            newTopicsList.addAll(followingTeamsList)
        }

        // Add push events (like goal, var, start, end etc.)
        newTopicsList.addAll(createMatchEvents(followingTeamsList, pushEvents))

        // Add breaking news as flat tag (not tied to a team)
        if (!breakingNewsOff) {
            newTopicsList.add(BREAKING_NEWS_TOPIC)
        }

        // helpful for logging
        listTopics("New set topics user should follow", newTopicsList)

        return newTopicsList
    }

    /**
     * Builds the cross product as "event-id": 2 followed ids × 3 events gives 6 topics, and an
     * empty list on either side gives none.
     */
    private fun createMatchEvents(
        followingTeamsList: ArrayList<String>,
        pushEventsList: ArrayList<String>
    ): ArrayList<String> {
        // create new array list
        val matchEventsList = ArrayList<String>()

        // add all separated with a dash
        // goal-channelX, var-channelX, match_started-channelX, match_ended-channelX
        for (team in followingTeamsList) {
            for (pushEvent in pushEventsList) {
                matchEventsList.add("$pushEvent-$team")
            }
        }
        return matchEventsList
    }

    private fun getDeletedTopics(
        currentTopicsList: ArrayList<String>,
        newTopicsList: ArrayList<String>
    ): ArrayList<String> {
        val deletedTopicsList = ArrayList<String>()

        // A current topic is deleted when it is absent from the new list; the contains check is
        // linear, so the whole diff costs current × new comparisons.
        for (currentTopic in currentTopicsList) {
            if (!newTopicsList.contains(currentTopic)) {
                deletedTopicsList.add(currentTopic)
            }
        }

        // helpful for logging
        listTopics("Deleted topics", deletedTopicsList)

        return deletedTopicsList
    }

    private fun getAddedTopics(
        currentTopicsList: ArrayList<String>,
        newTopicsList: ArrayList<String>
    ): ArrayList<String> {
        val addedTopicsList = ArrayList<String>()

        // A new topic is added when it is absent from the saved list; duplicates in the new list
        // are added more than once.
        for (newTopic in newTopicsList) {
            if (!currentTopicsList.contains(newTopic)) {
                addedTopicsList.add(newTopic)
            }
        }

        // helpful for logging
        listTopics("Added topics", addedTopicsList)

        return addedTopicsList
    }

    /**
     * Logging only; it changes no state.
     */
    private fun listTopics(topicsTitle: String, topicsList: ArrayList<String>) {
        Timber.d("Will list %s", topicsTitle)
        for (topic in topicsList) {
            Timber.d("next topic: %s", topic)
        }
    }
}
