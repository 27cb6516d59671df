package com.npaw.analytics.product

import com.npaw.analytics.app.utils.AppUtils
import com.npaw.analytics.session.Session
import com.npaw.analytics.utils.Log.getAnalytics
import com.npaw.analytics.video.VideoAdapter
import com.npaw.analytics.video.VideoAdapterLifecycleListener
import com.npaw.analytics.video.WillSendRequestListener
import com.npaw.core.options.AnalyticsOptions
import com.npaw.core.params.CoreParams
import com.npaw.shared.extensions.Log
import java.util.Timer
import java.util.TimerTask

/**
 * Product Analytics allows you to track various events for your content.
 * The product analytics flow has special facilities for creating sessions and managing video sessions.
 */
public class ProductAnalytics internal constructor(
    private val session: Session,
    private val analyticsOptions: AnalyticsOptions,
    private val coreParams: CoreParams,
    private val addVideoAdapterLifecycleListener: (VideoAdapterLifecycleListener) -> Unit,
    private val removeVideoAdapterLifecycleListener: (VideoAdapterLifecycleListener) -> Unit
) {

    /** Becomes `true` at the end of destroy() execution. */
    @Volatile
    public var isDestroyed: Boolean = false
        private set

    /**
     * Becomes `true` at the start of destroy() execution.
     */
    @Volatile
    public var isDestroying: Boolean = false
        private set

    /** Settings supplied on initialization. */
    private var productAnalyticsSettings: ProductAnalyticsSettings = ProductAnalyticsSettings()

    /**
     * Set only by initialize(); destroy() does not reset it.
     */
    private var initialized: Boolean = false
    /**
     * At most one highlight is pending at a time. It is replaced on each accepted contentFocusIn()
     * and cleared by contentFocusOut().
     */
    private var contentHighlightTimeout: TimerTask? = null

    /**
     * Identifier used by player tracking calls that do not name an adapter.
     */
    private val VIDEOADAPTER_DEFAULT_IDENTIFIER: String = "default"

    private var adapters: HashMap<String, VideoAdapter> = hashMapOf()
    private var screenName: String = ""
    private var searchQuery: String = ""

    /**
     * Player events recorded while their adapter has not yet started, grouped by adapter
     * identifier and kept in call order.
     */
    private val pendingVideoEvents: MutableMap<String, MutableList<PendingVideoEvent>> = mutableMapOf()

    public fun initialize(
        screenName: String,
        productAnalyticsSettings: ProductAnalyticsSettings
    ) {
        this.screenName = screenName
        this.productAnalyticsSettings = productAnalyticsSettings

        // Settings are validated before initialized is set. If validate() throws, the instance
        // stays uninitialized and checkState() rejects every tracking call.
        this.productAnalyticsSettings.validate()
        initialized = true

        // Identity is resolved from options already set by the host: a real user id yields
        // registered options, anything else yields anonymous ones.
        val userId = getUserId()
        if (userId == null) {
            setAnonymousUserOptions()
        } else {
            setAuthenticatedUserOptions(userId, getProfileId())
        }
        // Starts the first session with the identity just applied. initialized must already be
        // true here, or newSession() would only log a warning.
        newSession()
    }

    public fun destroy() {
        // These guards make destroy() run its body once. isDestroying is set before any teardown,
        // so a call made during teardown returns immediately.
        if (!isDestroying && !isDestroyed) {
            isDestroying = true

            Log.getAnalytics().warn("ProductAnalytics instance destroyed through destroy()")
            // The session is ended while adapters are still registered. If initialize() was never
            // called, this only logs a warning.
            endSession()
            // The keys are copied first because adapterBeforeRemove() removes entries from
            // adapters. Iterating the live key set while removing would throw
            // ConcurrentModificationException.
            adapters.keys.toList().forEach { id ->
                adapterBeforeRemove(id)
            }
            removeVideoAdapterLifecycleListener(videoAdapterLifecycleListener)

            isDestroyed = true
        }
    }

    /**
     * Set analyticsOptions for authenticated users.
     * @param userId Unique identifier for the user.
     * @param profileId Optional unique identifier for the profile, if applicable.
     */
    private fun setAuthenticatedUserOptions(userId: String, profileId: String?) {
        analyticsOptions.userId = userId
        analyticsOptions.userType = "Registered"
        // Blank profile ids are stored as null rather than as an empty string.
        if (profileId.isNullOrBlank()) {
            analyticsOptions.profileId = null
        } else {
            analyticsOptions.profileId = profileId
        }
    }

    /**
     * Set analyticsOptions for anonymous users.
     */
    private fun setAnonymousUserOptions() {
        // With manageAnonymousUsers, the device id stands in as user id, so anonymous sessions
        // from one device share that id. Otherwise the user id is cleared.
        if (productAnalyticsSettings.manageAnonymousUsers) {
            analyticsOptions.userId = coreParams.deviceId
        } else {
            analyticsOptions.userId = null
        }
        analyticsOptions.userType = "Unregistered"
        analyticsOptions.profileId = null
    }

    /**
     * Get user identifier from analyticsOptions.
     */
    private fun getUserId(): String? {
        // userId takes priority over username, and blank values in either are skipped.
        var userId: String? = null
        if (!analyticsOptions.userId.isNullOrBlank()) {
            userId = analyticsOptions.userId
        } else if (!analyticsOptions.username.isNullOrBlank()) {
            userId = analyticsOptions.username
        }
        // The placeholder "unregistered user" is treated as no user, ignoring case and surrounding
        // spaces. For example, " Unregistered User " resolves to null and the anonymous path is
        // taken.
        if (userId?.trim()?.lowercase() == "unregistered user") {
            userId = null
        }
        return userId
    }

    /**
     * Get profile identifier from analyticsOptions.
     */
    private fun getProfileId(): String? {
        return if (!analyticsOptions.profileId.isNullOrBlank()) {
            analyticsOptions.profileId
        } else {
            null
        }
    }

    // Adapter methods START

    private val videoAdapterLifecycleListener = object : VideoAdapterLifecycleListener {
        override fun onVideoAdapterCreated(videoAdapter: VideoAdapter) {
            adapterAfterSet(videoAdapter)
        }

        override fun onVideoAdapterPreDestroyed(videoAdapter: VideoAdapter) {
            adapterBeforeRemove(videoAdapter.identifier)
        }
    }

    private val videoRequestListener = object : WillSendRequestListener {
        override fun willSendRequest(
            serviceName: String,
            videoAdapter: VideoAdapter,
            params: MutableMap<String, String>
        ) {
            // A "start" request from any registered adapter becomes a "start" player interaction
            // for that adapter's identifier. It is queued or sent depending on the adapter's
            // started flag.
            if (serviceName == "start") {
                adapterTrackStart(videoAdapter.identifier)
            }
        }
    }

    /**
     * Property initializers and init blocks run in declaration order, so this block must stay
     * below videoAdapterLifecycleListener and videoRequestListener. Moved above them, it would
     * register a listener that is still null. Registration happens at construction, before
     * initialize(), so adapters reported before initialization are still collected into adapters.
     */
    init {
        addVideoAdapterLifecycleListener(videoAdapterLifecycleListener)
    }

    public fun adapterTrackStart(videoAdapterIdentifier: String) {
        // Before initialize() this returns silently, without the warning that checkState() would
        // log.
        if (!initialized) return

        trackPlayerInteraction("start", mutableMapOf(), mutableMapOf(), videoAdapterIdentifier)
    }

    public fun adapterAfterSet(adapter: VideoAdapter) {
        adapter.let {
            // Stored by identifier. trackPlay() and trackPlayerInteraction() address adapters by
            // this key, defaulting to "default".
            this.adapters[it.identifier] = it
            it.addOnWillSendRequestListener(videoRequestListener)
        }
    }

    public fun adapterBeforeRemove(videoAdapterIdentifier: String) {
        // Unknown identifiers are ignored.
        adapters[videoAdapterIdentifier]?.let { adapter ->
            adapter.removeOnWillSendRequestListener(videoRequestListener)
        }
        adapters.remove(videoAdapterIdentifier)
        // Pending events for this adapter are dropped along with it, so they are never sent.
        pendingVideoEvents.remove(videoAdapterIdentifier)
    }

    // Adapter methods END

    // Session methods START

    /**
     * End current session and start new one.
     */
    public fun newSession() {
        if (!initialized) {
            Log.getAnalytics().warn(
                "Cannot start a new session since Product Analytics is uninitialized."
            )
            return
        }

        // Every identity change (login, logout, profile selection) passes through here, so events
        // after the change fall into a freshly started session.
        session.stop()
        session.start()
    }

    /**
     * End current session.
     */
    public fun endSession() {
        if (!initialized) {
            Log.getAnalytics().warn(
                "Cannot end session since Product Analytics is uninitialized."
            )
            return
        }

        session.stop()
    }

    // Session methods END

    // User methods START

    /**
     * Sent when a user logs in successfully.
     *
     * @param userId A unique identifier for the user.
     * @param dimensions Optional dimensions for the event.
     * @param metrics Optional metrics for the event.
     */
    @JvmOverloads
    public fun loginSuccessful(
        userId: String,
        dimensions: Map<String, String>? = null,
        metrics: Map<String, Double> = mutableMapOf()
    ) {
        if (checkState("log in successfully")) {
            if (userId.isNullOrBlank()) {
                Log.getAnalytics().warn(
                    "Cannot log in successfully since userId is unset."
                )
                return
            }

            // The login event is fired before the user options change and before the new session
            // starts, so it is recorded against the previous session and identity. The new id
            // travels in its username dimension, which buildDimensions() lifts to the top level.
            loginSuccessfulEvent(userId, dimensions, metrics)
            setAuthenticatedUserOptions(userId, null)

            newSession()
        }
    }

    /**
     * Sent when a user logs in successfully.
     *
     * @param userId A unique identifier for the user.
     * @param profileId A unique identifier for the user profile.
     * @param profileType The type of the profile, if available.
     * @param dimensions Optional dimensions for the event.
     * @param metrics Optional metrics for the event.
     */
    @JvmOverloads
    public fun loginSuccessful(
        userId: String,
        profileId: String,
        profileType: String? = null,
        dimensions: Map<String, String>? = null,
        metrics: Map<String, Double> = mutableMapOf()
    ) {
        if (checkState("log in successfully")) {
            if (userId.isNullOrBlank()) {
                Log.getAnalytics().warn(
                    "Cannot log in successfully since userId is unset."
                )
                return
            }

            if (profileId.isNullOrBlank()) {
                Log.getAnalytics().warn(
                    "Cannot log in successfully since profileId is unset."
                )
                return
            }

            // The profile-selected event follows the login event, and both are sent ahead of the
            // options change and the session restart.
            loginSuccessfulEvent(userId, dimensions, metrics)
            userProfileSelectedEvent(
                profileId,
                profileType,
                dimensions,
                metrics
            )
            setAuthenticatedUserOptions(userId, profileId)

            newSession()
        }
    }

    /**
     * Fires 'User Login Successful' event.
     */
    private fun loginSuccessfulEvent(
        userId: String,
        dimensions: Map<String, String>? = null,
        metrics: Map<String, Double> = mutableMapOf()
    ) {
        // A successful login sends paIgnoreSession "true", while the unsuccessful-login and logout
        // events send "false".
        val dimensionsInternal = mutableMapOf(
            "username" to userId,
            "paIsBounce" to "true",
            "paIgnoreSession" to "true"
        )
        fireEventInternal(
            "User Login Successful",
            EventTypes.user,
            dimensionsInternal,
            dimensions,
            metrics,
            false
        )
    }

    /**
     * Sent when a user tries to log into your product and fails.
     *
     * @param dimensions Optional dimensions for the event.
     * @param metrics Optional metrics for the event.
     */
    @JvmOverloads
    public fun loginUnsuccessful(
        dimensions: Map<String, String>? = null,
        metrics: Map<String, Double> = mutableMapOf()
    ) {
        if (checkState("track log in error")) {
            fireEventInternal(
                "User Login Unsuccessful",
                EventTypes.user,
                mutableMapOf(
                    "paIsBounce" to "true",
                    "paIgnoreSession" to "false"
                ),
                dimensions,
                metrics,
                false
            )
        }
    }

    /**
     * Sent when the user logs out of the application.
     *
     * @param dimensions Optional dimensions for the event.
     * @param metrics Optional metrics for the event.
     */
    @JvmOverloads
    public fun logout(
        dimensions: Map<String, String>? = null,
        metrics: Map<String, Double> = mutableMapOf()
    ) {
        if (checkState("log out")) {
            fireEventInternal(
                "User Logout",
                EventTypes.user,
                mutableMapOf(
                    "paIsBounce" to "true",
                    "paIgnoreSession" to "false"
                ),
                dimensions,
                metrics,
                false
            )

            // The logout event is fired before switching to anonymous options, so it still carries
            // the logged-in identity. The session started next is anonymous.
            setAnonymousUserOptions()
            newSession()
        }
    }

    /**
     * Sent when a user profile is created.
     *
     * Triggered by the client application when the user has
     * created a user profile, such as a child or guest profile.
     *
     * @param profileId A unique identifier for the user profile.
     * @param profileType The type of the profile, if available.
     * @param dimensions Optional dimensions for the event.
     * @param metrics Optional metrics for the event.
     */
    @JvmOverloads
    public fun userProfileCreated(
        profileId: String,
        profileType: String? = null,
        dimensions: Map<String, String>? = null,
        metrics: Map<String, Double> = hashMapOf()
    ) {
        if (checkState("create user profile")) {
            if (profileId.isNullOrBlank()) {
                Log.getAnalytics().warn(
                    "Cannot create user profile since profileId is unset."
                )
                return
            }

            val profileDimensions = getUserProfileDimensions(
                profileId,
                profileType
            )
            fireEventInternal(
                "User Profile Created",
                EventTypes.userProfile,
                profileDimensions,
                dimensions,
                metrics,
                false
            )
        }
    }

    /**
     * Sent when a user profile is selected.
     *
     * Triggered by the client application when the user has
     * selected a user profile, such as a child or guest profile.
     *
     * @param profileId A unique identifier for the user profile.
     * @param profileType The type of the profile, if available.
     * @param dimensions Optional dimensions for the event.
     * @param metrics Optional metrics for the event.
     */
    @JvmOverloads
    public fun userProfileSelected(
        profileId: String,
        profileType: String? = null,
        dimensions: Map<String, String>? = null,
        metrics: Map<String, Double> = hashMapOf()
    ) {
        if (checkState("select user profile")) {
            if (profileId.isNullOrBlank()) {
                Log.getAnalytics().warn(
                    "Cannot select user profile since profileId is unset."
                )
                return
            }

            userProfileSelectedEvent(
                profileId,
                profileType,
                dimensions,
                metrics
            )
            // With no resolvable user id, userId is set to an empty string while userType still
            // becomes "Registered".
            setAuthenticatedUserOptions(getUserId() ?: "", profileId)
            newSession()
        }
    }

    /**
     * Fires 'User Profile Selected' event.
     */
    private fun userProfileSelectedEvent(
        profileId: String,
        profileType: String? = null,
        dimensions: Map<String, String>? = null,
        metrics: Map<String, Double> = hashMapOf()
    ) {
        val profileDimensions = getUserProfileDimensions(
            profileId,
            profileType,
            true
        )
        fireEventInternal(
            "User Profile Selected",
            EventTypes.userProfile,
            profileDimensions,
            dimensions,
            metrics,
            false
        )
    }

    /**
     * Sent when a user profile is deleted.
     *
     * Triggered by the client application when the user has
     * deleted a user profile, such as a child or guest profile.
     *
     * @param profileId A unique identifier for the user profile.
     * @param dimensions Optional dimensions for the event.
     * @param metrics Optional metrics for the event.
     */
    @JvmOverloads
    public fun userProfileDeleted(
        profileId: String,
        dimensions: Map<String, String>? = null,
        metrics: Map<String, Double> = hashMapOf()
    ) {
        if (checkState("delete user profile")) {
            if (profileId.isNullOrBlank()) {
                Log.getAnalytics().warn(
                    "Cannot delete user profile since profileId is unset."
                )
                return
            }

            val profileDimensions = getUserProfileDimensions(
                profileId,
                null,
                false
            )
            fireEventInternal(
                "User Profile Deleted",
                EventTypes.userProfile,
                profileDimensions,
                dimensions,
                metrics,
                false
            )
        }
    }

    private fun getUserProfileDimensions(
        profileId: String,
        profileType: String? = null,
        ignoreSession: Boolean = false
    ) : Map<String, String> {
        // paIgnoreSession is "true" only when ignoreSession is set, as it is for profile
        // selection. profileType is added only when it is non-null.
        val dimensions = mutableMapOf(
            "profileId" to profileId,
            "paIsBounce" to "true",
            "paIgnoreSession" to ignoreSession.toString()
        )
        profileType?.let {
            dimensions["profileType"] = it
        }
        return dimensions
    }

    // User methods END

    // Section methods START

    /**
     * Sent when one of your screens or pages is accessed by the user.
     *
     * @param screenName The name of the screen or page that has been accessed.
     * @param dimensions Optional dimensions for the event.
     * @param metrics Optional metrics for the event.
     */
    @JvmOverloads
    public fun trackNavByName(
        screenName: String,
        dimensions: Map<String, String>? = null,
        metrics: Map<String, Double> = mutableMapOf()
    ) {
        if (checkState("track navigation")) {
            if (screenName.isNullOrBlank()) {
                Log.getAnalytics().warn(
                    "Cannot track navigation since page has not been supplied."
                )
                return
            }

            // Stored before firing, so this event and every later one carry the new screen as
            // paPage.
            this.screenName = screenName
            val dimensionsInternal = mutableMapOf(
                "paIsBounce" to "false",
                "paIgnoreSession" to "false",
                "paRoute" to "",
                "paRouteDomain" to "",
                "paFullRoute" to "",
                "paReferrer" to ""
            )
            // Among events that do not take hasEndDatetime from the caller, navigation is the only
            // one sent with it set to true.
            fireEventInternal(
                "paNavigation",
                EventTypes.navigation,
                dimensionsInternal,
                dimensions,
                metrics,
                true
            )
        }
    }

    /**
     * Sent when a user clicks on an advertisement, campaign, or an in-app link.
     *
     * @param utmSource The source of the campaign.
     * @param utmMedium The medium through which the user finds the campaign.
     * @param utmCampaign The campaign.
     * @param utmTerm The search terms related to the paid search.
     * @param utmContent A field that distinguishes between different ads.
     * @param dimensions Optional dimensions for the event.
     * @param metrics Optional metrics for the event.
     */
    @JvmOverloads
    public fun trackAttribution(
        utmSource: String,
        utmMedium: String? = null,
        utmCampaign: String? = null,
        utmTerm: String? = null,
        utmContent: String? = null,
        dimensions: Map<String, String>? = null,
        metrics: Map<String, Double> = mutableMapOf()
    ) {
        val requiredDimensions = mutableMapOf<String, String>()

        if (utmSource != "") {
            requiredDimensions["utmSource"] = utmSource
        }

        if (utmMedium != null && utmMedium != "") {
            requiredDimensions["utmMedium"] = utmMedium
        }

        if (utmCampaign != null && utmCampaign != "") {
            requiredDimensions["utmCampaign"] = utmCampaign
        }

        if (utmTerm != null && utmTerm != "") {
            requiredDimensions["utmTerm"] = utmTerm
        }

        if (utmContent != null && utmContent != "") {
            requiredDimensions["utmContent"] = utmContent
        }

        // The utm dimensions are collected before the state check. Nothing is sent unless the
        // instance is initialized and at least one utm value is non-empty. For example, utmSource
        // "" with utmMedium "email" still fires, carrying only utmMedium.
        if (!checkState("track attribution") || requiredDimensions.isEmpty()) {
            return
        }

        val dimensionsInternal = mutableMapOf(
            "paIsBounce" to "true",
            "paIgnoreSession" to "false",
            "utmUrl" to ""
        )
        // The utm keys are added after the fixed dimensions and are later lifted to the top level
        // by buildDimensions(). utmUrl is not in that list and stays a custom dimension.
        dimensionsInternal.putAll(requiredDimensions)
        fireEventInternal(
            "Attribution",
            EventTypes.attribution,
            dimensionsInternal,
            dimensions,
            metrics,
            false
        )
    }

    /**
     * Sent when a section is seen by the user.
     *
     * @param section The name of the section being seen by the user.
     * @param sectionOrder The order in which this section appears in the overall page.
     * @param dimensions Optional dimensions for the event.
     * @param metrics Optional metrics for the event.
     */
    @JvmOverloads
    public fun trackSectionVisible(
        section: String,
        sectionOrder: Int,
        dimensions: Map<String, String>? = null,
        metrics: Map<String, Double> = mutableMapOf()
    ) {
        if (checkState("track section visible")) {
            if (section == "") {
                Log.getAnalytics().warn(
                    "Cannot track section visible since no section has been supplied."
                )
                return
            }

            // Positions are 1-based, so 0 and negative values are rejected.
            if (sectionOrder < 1) {
                Log.getAnalytics().warn(
                    "Cannot track section visible since sectionOrder is invalid."
                )
                return
            }

            val dimensionsInternal = mutableMapOf(
                "paIsBounce" to "true",
                "paIgnoreSession" to "false",
                "section" to section,
                "sectionOrder" to sectionOrder.toString()
            )
            fireEventInternal(
                "Section Visible",
                EventTypes.section,
                dimensionsInternal,
                dimensions,
                metrics,
                false
            )
        }
    }

    /**
     * Sent when a section leaves the screen or page.
     *
     * @param section The name of the section being seen by the user.
     * @param sectionOrder The order in which this section appears in the overall page.
     * @param dimensions Optional dimensions for the event.
     * @param metrics Optional metrics for the event.
     */
    @JvmOverloads
    public fun trackSectionHidden(
        section: String,
        sectionOrder: Int,
        dimensions: Map<String, String>? = null,
        metrics: Map<String, Double> = mutableMapOf()
    ) {
        if (checkState("track section hidden")) {
            if (section == "") {
                Log.getAnalytics().warn(
                    "Cannot track section hidden since no section has been supplied."
                )
                return
            }

            if (sectionOrder < 1) {
                Log.getAnalytics().warn(
                    "Cannot track section hidden since sectionOrder is invalid."
                )
                return
            }


            val dimensionsInternal = mutableMapOf(
                "paIsBounce" to "true",
                "paIgnoreSession" to "false",
                "section" to section,
                "sectionOrder" to sectionOrder.toString()
            )
            fireEventInternal(
                "Section Hidden",
                EventTypes.section,
                dimensionsInternal,
                dimensions,
                metrics,
                false
            )
        }
    }

    /**
     * Sent when a piece of content is highlighted by the user.
     *
     * @param section The name of the section being seen by the user.
     * @param sectionOrder The order in which this section appears in the overall page.
     * @param column The column position at which this piece of content is seen.
     * @param row The row position at which this piece of content is seen.
     * @param contentID Unique ID of the content.
     * @param dimensions Optional dimensions for the event.
     * @param metrics Optional metrics for the event.
     */
    @JvmOverloads
    public fun contentFocusIn(
        section: String,
        sectionOrder: Int,
        column: Int,
        row: Int,
        contentID: String,
        dimensions: Map<String, String>? = null,
        metrics: Map<String, Double> = mutableMapOf()
    ) {
        // Called before the state and argument checks, so a highlight still pending from a
        // previous focus is cancelled even when this call is rejected.
        contentFocusOut()

        if (checkState("track content highlight")) {
            if (section == "") {
                Log.getAnalytics().warn(
                    "Cannot track content highlight since no section has been supplied."
                )
                return
            }

            if (sectionOrder < 1) {
                Log.getAnalytics().warn(
                    "Cannot track content highlight since sectionOrder is invalid."
                )
                return
            }

            if (column < 1) {
                Log.getAnalytics().warn(
                    "Cannot track content highlight since column is invalid."
                )
                return
            }

            if (row < 1) {
                Log.getAnalytics().warn(
                    "Cannot track content highlight since row is invalid."
                )
                return
            }

            if (contentID == "") {
                Log.getAnalytics().warn(
                    "Cannot track content highlight since no contentID has been supplied."
                )
                return
            }

            // The highlight event is sent only if focus stays on this content for the
            // highlightContentAfter delay. contentFocusOut() or a new contentFocusIn() cancels it
            // before then.
            contentHighlightTimeout = object : TimerTask() {
                override fun run() {
                    trackContentHighlight(
                        section,
                        sectionOrder,
                        column,
                        row,
                        contentID,
                        dimensions,
                        metrics
                    )
                }
            }
            // Timer runs the task on its own background thread, so trackContentHighlight() and the
            // session event it fires run off the caller's thread.
            Timer().schedule(contentHighlightTimeout!!, productAnalyticsSettings.highlightContentAfter)
        }
    }

    /**
     * Meant to be used with contentFocusIn.
     */
    public fun contentFocusOut() {
        contentHighlightTimeout?.cancel()
        contentHighlightTimeout = null
    }

    /**
     * Sent after a little time has passed since the piece of content was highlighted.
     *
     * @param section The name of the section being seen by the user.
     * @param sectionOrder The order in which this section appears in the overall page.
     * @param column The column position at which this piece of content is seen.
     * @param row The row position at which this piece of content is seen.
     * @param contentID Unique ID of the content.
     * @param dimensions Optional dimensions for the event.
     * @param metrics Optional metrics for the event.
     */
    private fun trackContentHighlight(
        section: String,
        sectionOrder: Int,
        column: Int,
        row: Int,
        contentID: String,
        dimensions: Map<String, String>?,
        metrics: Map<String, Double>
    ) {
        val dimensionsInternal = mutableMapOf(
            "paIsBounce" to "true",
            "paIgnoreSession" to "false",
            "section" to section,
            "sectionOrder" to sectionOrder.toString(),
            "column" to column.toString(),
            "row" to row.toString(),
            "contentId" to contentID
        )
        fireEventInternal(
            "Section Content Highlight",
            EventTypes.section,
            dimensionsInternal,
            dimensions,
            metrics,
            false
        )
    }

    /**
     * Sent when content is clicked.
     *
     * @param section The name of the section being seen by the user.
     * @param sectionOrder The order in which this section appears in the overall page.
     * @param column The column position at which this piece of content is seen.
     * @param row The row position at which this piece of content is seen.
     * @param contentID Unique ID of the content.
     * @param dimensions Optional dimensions for the event.
     * @param metrics Optional metrics for the event.
     */
    @JvmOverloads
    public fun trackContentClick(
        section: String,
        sectionOrder: Int,
        column: Int,
        row: Int,
        contentID: String,
        dimensions: Map<String, String>? = null,
        metrics: Map<String, Double> = mutableMapOf()
    ) {
        if (checkState("track content click")) {
            if (section == "") {
                Log.getAnalytics().warn(
                    "Cannot track content click since no section has been supplied."
                )
                return
            }

            if (sectionOrder < 1) {
                Log.getAnalytics().warn(
                    "Cannot track content click since sectionOrder is invalid."
                )
                return
            }

            if (column < 1) {
                Log.getAnalytics().warn(
                    "Cannot track content click since column is invalid."
                )
                return
            }

            if (row < 1) {
                Log.getAnalytics().warn(
                    "Cannot track content click since row is invalid."
                )
                return
            }

            if (contentID == "") {
                Log.getAnalytics().warn(
                    "Cannot track content click since no contentID has been supplied."
                )
                return
            }

            val dimensionsInternal = mutableMapOf(
                "paIsBounce" to "false",
                "paIgnoreSession" to "false",
                "section" to section,
                "sectionOrder" to sectionOrder.toString(),
                "column" to column.toString(),
                "row" to row.toString(),
                "contentId" to contentID
            )
            fireEventInternal(
                "Section Content Click",
                EventTypes.section,
                dimensionsInternal,
                dimensions,
                metrics,
                false
            )
        }
    }

    // Section methods END

    // Video Playback methods START

    /**
     * Sent when you begin playback, or start another playback
     * of a different content within a session.
     *
     * @param contentID Unique content ID of the video.
     * @param dimensions Optional dimensions for the event.
     * @param metrics Optional metrics for the event.
     * @param videoAdapterIdentifier ID of a previously set videoAdapter.
     */
    @JvmOverloads
    public fun trackPlay(
        contentID: String,
        dimensions: Map<String, String>? = null,
        metrics: Map<String, Double> = mutableMapOf(),
        videoAdapterIdentifier: String = VIDEOADAPTER_DEFAULT_IDENTIFIER
    ) {
        if (checkState("track play")) {
            if (contentID == "") {
                Log.getAnalytics().warn(
                    "Cannot track play since no contentID has been supplied."
                )
                return
            }

            handlePlayerEvent(
                "Content Play",
                contentID,
                dimensions,
                metrics,
                videoAdapterIdentifier
            )
        }
    }

    /**
     * Sent to indicate an interaction with the player, such as pausing, resuming, and seeking.
     *
     * @param eventName The name of the interaction.
     * @param dimensions Optional dimensions for the event.
     * @param metrics Optional metrics for the event.
     * @param videoAdapterIdentifier ID of a previously set videoAdapter.
     */
    @JvmOverloads
    public fun trackPlayerInteraction(
        eventName: String,
        dimensions: Map<String, String>? = null,
        metrics: Map<String, Double> = mutableMapOf(),
        videoAdapterIdentifier: String = VIDEOADAPTER_DEFAULT_IDENTIFIER
    ) {
        // The sent name is prefixed; for example, eventName "pause" becomes "Content Play pause".
        // The adapter-driven start becomes "Content Play start".
        val playerEventName = "Content Play $eventName"
        if (checkState("track player interaction")) {
            if (eventName == "") {
                Log.getAnalytics().warn(
                    "Cannot track player interaction since no interaction name has been supplied."
                )
                return
            }

            handlePlayerEvent(
                playerEventName,
                null,
                dimensions,
                metrics,
                videoAdapterIdentifier
            )
        }
    }

    // Video Playback methods END

    // Video Playback methods START

    private class PendingVideoEvent(
        val eventName: String,
        val contentId: String?,
        val dimensions: Map<String, String>?,
        val metrics: Map<String, Double>
    )

    private fun handlePlayerEvent(
        eventName: String,
        contentId: String?,
        dimensions: Map<String, String>? = null,
        metrics: Map<String, Double> = mutableMapOf(),
        videoAdapterIdentifier: String = VIDEOADAPTER_DEFAULT_IDENTIFIER
    ) {
        /**
         * Without a registered adapter the event is dropped with a warning rather than queued.
         */
        val videoAdapter = this.adapters[videoAdapterIdentifier]
        if (videoAdapter == null) {
            Log.getAnalytics().warn(
                "Cannot track player event since video adapter is not available"
            )
            return
        }

        /**
         * Until the adapter reports it has started, player events are queued per adapter
         * identifier instead of being sent. A null isStarted counts as not started.
         */
        if (videoAdapter.flagsState.isStarted != true) {
            if (pendingVideoEvents[videoAdapterIdentifier] == null) {
                pendingVideoEvents[videoAdapterIdentifier] = mutableListOf()
            }
            // The queue is keyed by adapter identifier and is discarded when that adapter is
            // removed.
            pendingVideoEvents[videoAdapterIdentifier]!!.add(
                PendingVideoEvent(eventName, contentId, dimensions, metrics)
            )

            return
        }

        /**
         * Once the adapter has started, queued events are replayed in the order they were
         * recorded, ahead of the current event. The sequence sent therefore matches the sequence
         * of calls.
         */
        pendingVideoEvents[videoAdapterIdentifier]?.forEach { event ->
            trackPlayerEvent(
                event.eventName,
                event.contentId,
                event.dimensions,
                event.metrics,
                videoAdapterIdentifier
            )
        }
        /**
         * Cleared after the replay so the same events are not sent again on the next call.
         */
        pendingVideoEvents.remove(videoAdapterIdentifier)

        trackPlayerEvent(
            eventName,
            contentId,
            dimensions,
            metrics,
            videoAdapterIdentifier
        )
    }

    private fun trackPlayerEvent(
        eventName: String,
        contentId: String?,
        dimensions: Map<String, String>? = null,
        metrics: Map<String, Double> = mutableMapOf(),
        videoAdapterIdentifier: String = VIDEOADAPTER_DEFAULT_IDENTIFIER
    ) {
        val dimensionsInternal = mutableMapOf(
            "paIsBounce" to "false",
            "paIgnoreSession" to "false"
        )
        contentId?.let {
            dimensionsInternal["contentId"] = it
        }
        fireEventAdapter(
            eventName,
            dimensionsInternal,
            dimensions,
            metrics,
            videoAdapterIdentifier
        )
    }

    // Video Playback methods END

    // Search methods START

    /**
     * Sent whenever a search query is performed.
     *
     * @param searchQuery The search text that has been entered by the user.
     * @param dimensions Optional dimensions for the event.
     * @param metrics Optional metrics for the event.
     */
    @JvmOverloads
    public fun trackSearchQuery(
        searchQuery: String,
        dimensions: Map<String, String>? = null,
        metrics: Map<String, Double> = mutableMapOf()
    ) {
        if (checkState("track search query")) {
            if (searchQuery == "") {
                Log.getAnalytics().warn(
                    "Cannot track search query since no searchQuery has been supplied."
                )
                return
            }

            // Kept so trackSearchResult() and trackSearchClick() can fall back to it when they
            // receive no query.
            this.searchQuery = searchQuery
            val dimensionsInternal = mutableMapOf(
                "paIsBounce" to "false",
                "paIgnoreSession" to "false",
                "query" to this.searchQuery
            )
            fireEventInternal(
                "Search Query",
                EventTypes.search,
                dimensionsInternal,
                dimensions,
                metrics,
                false
            )
        }
    }

    /**
     * Sent when the search results are returned to the application.
     *
     * @param resultCount The number of results returned by the search engine.
     * @param searchQuery The search text that has been entered by the user.
     * @param dimensions Optional dimensions for the event.
     * @param metrics Optional metrics for the event.
     */
    @JvmOverloads
    public fun trackSearchResult(
        resultCount: Int,
        searchQuery: String? = null,
        dimensions: Map<String, String>? = null,
        metrics: Map<String, Double> = mutableMapOf()
    ) {
        if (checkState("track search result")) {
            // Zero results is a valid count; only negative values are rejected.
            if (resultCount < 0) {
                Log.getAnalytics().warn(
                    "Cannot track search result since resultCount is invalid."
                )
                return
            }

            // An empty or null query falls back to the last one passed to trackSearchQuery(),
            // which is an empty string if none was passed.
            val userQuery = if (searchQuery.isNullOrEmpty()) this.searchQuery else searchQuery

            val dimensionsInternal = mutableMapOf(
                "paIsBounce" to "true",
                "paIgnoreSession" to "false",
                "query" to userQuery,
                "resultCount" to resultCount.toString()
            )
            fireEventInternal(
                "Search Results",
                EventTypes.search,
                dimensionsInternal,
                dimensions,
                metrics,
                false
            )
        }
    }

    /**
     * Sent when one of the content shown as result of a search is clicked by the user.
     *
     * @param section The section in which the content clicked appears on the results page.
     * @param sectionOrder The order in which this section appears on the results page.
     * @param column The column position in which this content is seen.
     * @param row The row position in which this content is seen.
     * @param contentID Unique ID of the content.
     * @param searchQuery The search text that has been entered by the user.
     * @param dimensions Optional dimensions for the event.
     * @param metrics Optional metrics for the event.
     */
    @JvmOverloads
    public fun trackSearchClick(
        section: String,
        sectionOrder: Int,
        column: Int,
        row: Int,
        contentID: String,
        searchQuery: String? = null,
        dimensions: Map<String, String>? = null,
        metrics: Map<String, Double> = mutableMapOf()
    ) {
        if (checkState("track search click")) {
            if (column < 1) {
                Log.getAnalytics().warn(
                    "Cannot track search click since column is invalid."
                )
                return
            }

            if (row < 1) {
                Log.getAnalytics().warn(
                    "Cannot track search click since row is invalid."
                )
                return
            }

            if (contentID == "") {
                Log.getAnalytics().warn(
                    "Cannot track search click since no contentID has been supplied."
                )
                return
            }

            // Unlike trackContentClick(), missing placement is defaulted rather than rejected: an
            // empty section becomes "Search", and a sectionOrder below 1 becomes 1. Column, row
            // and contentID are still required.
            val userQuery = if (searchQuery.isNullOrEmpty()) this.searchQuery else searchQuery
            val searchSection = if (section == "") "Search" else section
            val screenOrder = if (sectionOrder < 1) 1 else sectionOrder

            val dimensionsInternal = mutableMapOf(
                "paIsBounce" to "false",
                "paIgnoreSession" to "false",
                "query" to userQuery,
                "section" to searchSection,
                "sectionOrder" to screenOrder.toString(),
                "column" to column.toString(),
                "row" to row.toString(),
                "contentId" to contentID
            )
            fireEventInternal(
                "Search Result Click",
                EventTypes.search,
                dimensionsInternal,
                dimensions,
                metrics,
                false
            )
        }
    }

    // Search methods END

    // External Application methods START

    /**
     * Sent when the application sends the user to a third-party application.
     *
     * For example, this can be sent when a user redirects to the Facebook app.
     *
     * @param appName The name of the third-party application to which the user is being redirected.
     * @param dimensions Optional dimensions for the event.
     * @param metrics Optional metrics for the event.
     */
    @JvmOverloads
    public fun trackExternalAppLaunch(
        appName: String,
        dimensions: Map<String, String>? = null,
        metrics: Map<String, Double> = mutableMapOf()
    ) {
        if (checkState("track external application launch")) {
            if (appName == "") {
                Log.getAnalytics().warn(
                    "Cannot track external application launch since no appName has been supplied."
                )
                return
            }

            val dimensionsInternal = mutableMapOf(
                "paIsBounce" to "false",
                "paIgnoreSession" to "false",
                "paExtAppName" to appName
            )
            fireEventInternal(
                "External Application Launch",
                EventTypes.externalApplication,
                dimensionsInternal,
                dimensions,
                metrics,
                false
            )
        }
    }

    /**
     * Sent when an application returns from another third-party application to your application.
     *
     * For example, this can be sent when a user returns from the Facebook app.
     *
     * @param appName The name of the third-party application from which the user is being redirected.
     * @param dimensions Optional dimensions for the event.
     * @param metrics Optional metrics for the event.
     */
    @JvmOverloads
    public fun trackExternalAppExit(
        appName: String,
        dimensions: Map<String, String>? = null,
        metrics: Map<String, Double> = mutableMapOf()
    ) {
        if (checkState("track external application exit")) {
            if (appName == "") {
                Log.getAnalytics().warn(
                    "Cannot track external application exit since no appName has been supplied."
                )
                return
            }

            val dimensionsInternal = mutableMapOf(
                "paIsBounce" to "false",
                "paIgnoreSession" to "false",
                "paExtAppName" to appName
            )
            fireEventInternal(
                "External Application Exit",
                EventTypes.externalApplication,
                dimensionsInternal,
                dimensions,
                metrics,
                false
            )
        }
    }

    // External Application methods END

    // Custom Event methods START

    /**
     * User engagement events.
     *
     * Track various user engagement interactions.
     *
     * @param eventName The engagement event to be tracked.
     * @param contentID A unique identification for the content associated with the engagement.
     * @param dimensions Optional dimensions for the event.
     * @param metrics Optional metrics for the event.
     */
    @JvmOverloads
    public fun trackEngagementEvent(
        eventName: String,
        contentID: String,
        dimensions: Map<String, String>? = null,
        metrics: Map<String, Double> = mutableMapOf()
    ) {
        if (checkState("track engagement event")) {
            if (eventName == "") {
                Log.getAnalytics().warn(
                    "Cannot track engagement event since no eventName has been supplied."
                )
                return
            }

            if (contentID == "") {
                Log.getAnalytics().warn(
                    "Cannot track engagement event since no contentID has been supplied."
                )
                return
            }

            val internalDimensions = mutableMapOf(
                "paIsBounce" to "false",
                "paIgnoreSession" to "false",
                "contentId" to contentID
            )
            // The sent name is prefixed; for example, eventName "share" is sent as "Engagement
            // share".
            fireEventInternal(
                "Engagement $eventName",
                EventTypes.engagement,
                internalDimensions,
                dimensions,
                metrics,
                false
            )
        }
    }

    /**
     * Custom events to track any interaction.
     *
     * @param eventName Name for your custom event.
     * @param dimensions Optional dimensions for the event.
     * @param metrics Optional metrics for the event.
     * @param hasEndDatetime Whether the event has an end datetime.
     */
    @JvmOverloads
    public fun trackEvent(
        eventName: String,
        dimensions: Map<String, String>? = null,
        metrics: Map<String, Double> = mutableMapOf(),
        hasEndDatetime: Boolean = false
    ) {
        if (checkState("track custom event")) {
            if (eventName == "") {
                Log.getAnalytics().warn(
                    "Cannot track custom event since no eventName has been supplied."
                )
                return
            }

            val internalDimensions = mutableMapOf(
                "paIsBounce" to "false",
                "paIgnoreSession" to "false"
            )
            // The sent name is prefixed; for example, eventName "rate" is sent as "Custom rate".
            fireEventInternal(
                "Custom $eventName",
                EventTypes.custom,
                internalDimensions,
                dimensions,
                metrics,
                hasEndDatetime
            )
        }
    }

    /**
     * Events related to clicks, such as for buttons.
     *
     * @param controlName Name assigned to the control.
     * @param dimensions Optional dimensions for the event.
     * @param metrics Optional metrics for the event.
     * @param hasEndDatetime Whether the event has an end datetime.
     */
    @JvmOverloads
    public fun trackClick(
        controlName: String,
        dimensions: Map<String, String>? = null,
        metrics: Map<String, Double> = mutableMapOf(),
        hasEndDatetime: Boolean = false
    ) {
        if (checkState("track click event")) {
            if (controlName == "") {
                Log.getAnalytics().warn(
                    "Cannot track click event since no controlName has been supplied."
                )
                return
            }

            val internalDimensions = mutableMapOf(
                "paIsBounce" to "false",
                "paIgnoreSession" to "false",
                "controlName" to controlName
            )
            fireEventInternal(
                "Click",
                EventTypes.interaction,
                internalDimensions,
                dimensions,
                metrics,
                hasEndDatetime
            )
        }
    }

    // Custom Event methods END

    // Helper methods START

    internal enum class EventTypes(val value: String) {
        userProfile("User Profile"),
        user("User"),
        navigation("Navigation"),
        attribution("Attribution"),
        section("Section"),
        contentPlayback("Content Playback"),
        search("Search"),
        externalApplication("External Application"),
        engagement("Engagement"),
        interaction("Interaction"),
        custom("Custom Event")
    }

    private fun fireEventInternal(
        eventName: String,
        eventType: EventTypes,
        dimensionsInternal: Map<String, String>? = null,
        dimensionsUser: Map<String, String>? = null,
        metrics: Map<String, Double> = mutableMapOf(),
        hasEndDatetime: Boolean = false
    ) {
        val dimensions = buildDimensions(eventType, dimensionsInternal, dimensionsUser)
        Log.getAnalytics().info(eventName)
        var custom: Map<String, String> = mapOf()
        if (dimensions.containsKey("custom")) {
            custom = dimensions["custom"]!!
        }
        var top: Map<String, String> = mapOf()
        if (dimensions.containsKey("top")) {
            top = dimensions["top"]!!
        }
        // The top-level fields seed the map, and custom dimensions and metrics are then added
        // through AppUtils. The result is copied into a HashMap for Session.event().
        val analyticsMap = top.toMutableMap()
        AppUtils.populateDimensionsParams(custom, analyticsMap)
        AppUtils.populateMetricsParams(metrics, analyticsMap)

        session.event(eventName, HashMap<String, String?>(analyticsMap), hasEndDatetime)
    }

    private fun fireEventAdapter(
        eventName: String,
        dimensionsInternal: Map<String, String>? = null,
        dimensionsUser: Map<String, String>? = null,
        metrics: Map<String, Double> = mutableMapOf(),
        videoAdapterIdentifier: String = VIDEOADAPTER_DEFAULT_IDENTIFIER,
        hasEndDatetime: Boolean = false
    ) {
        // Every player event is typed as content playback, whatever its name.
        val dimensions = buildDimensions(EventTypes.contentPlayback, dimensionsInternal, dimensionsUser)

        val videoAdapter = this.adapters[videoAdapterIdentifier]
        // Unlike fireEventInternal(), custom and top stay separate here and are handed to the
        // player adapter instead of to session.
        val custom = if (dimensions.containsKey("custom")) dimensions["custom"]!! else mapOf()
        val top = if (dimensions.containsKey("top")) dimensions["top"]!! else mapOf()

        if (videoAdapter == null) {
            Log.getAnalytics().warn(
                "Adapter event cannot be fired since adapter is unavailable."
            )
            return
        }

        videoAdapter.playerAdapter.fireEvent(eventName, custom, metrics, top, hasEndDatetime)
    }

    private fun buildDimensions(
        eventType: EventTypes,
        dimensionsInternal: Map<String, String>? = null,
        dimensionsUser: Map<String, String>? = null
    ): Map<String, Map<String, String>> {
        // paPage is the screen name last set by initialize() or trackNavByName().
        val custom = mutableMapOf<String, String>(
            "paPage" to screenName
        )

        if (dimensionsInternal != null) {
            custom.putAll(dimensionsInternal)
        }

        if (dimensionsUser != null) {
            custom.putAll(dimensionsUser)
        }

        // Merge order sets precedence: paPage first, then internal dimensions, then caller
        // dimensions, then these two fixed keys. A caller can therefore override paPage or
        // internal keys such as paIsBounce, but never eventSource or eventType.
        custom.putAll(
            mutableMapOf(
                "eventSource" to "Product Analytics",
                "eventType" to eventType.value
            )
        )

        // Keys in this list are lifted out of the custom map into the top map, so they travel as
        // top-level fields instead of custom dimensions. For example, custom {paPage=Home,
        // contentId=c1, row=2} becomes custom {paPage=Home, row=2} and top {contentId=c1}. Each
        // spelling variant is matched exactly and lifted under its own key.
        val topKeysArray = arrayOf(
            "contentid",
            "contentId",
            "contentID",
            "utmSource",
            "utmMedium",
            "utmCampaign",
            "utmTerm",
            "utmContent",
            "profileId",
            "profile_id",
            "username"
        )

        val top = mutableMapOf<String, String>()
        for (i in topKeysArray.indices) {
            val key = topKeysArray[i]
            if (custom.containsKey(key)) {
                top[key] = custom[key]!!
            }
        }

        for (i in topKeysArray.indices) {
            custom.remove(topKeysArray[i])
        }

        return mutableMapOf(
            "custom" to custom,
            "top" to top
        )
    }

    /**
     * Returns false with a warning naming the attempted action, for example "Cannot track play
     * since Product Analytics is uninitialized."
     */
    private fun checkState(message: String): Boolean {
        if (!initialized) {
            Log.getAnalytics().warn(
                "Cannot $message since Product Analytics is uninitialized."
            )
            return false
        }
        return true
    }

    // Helper methods END

}
