/*
 * Builds Media3 DRM session managers for media items and sends Widevine key requests through a
 * path that can fetch a fresh license from the video service. startVideo has to run first for each
 * video: it resets the shared per-video state (asset id, protocol override, license override,
 * security level, used flag) and returns a media item whose DRM configuration comes from the
 * playback's castlabs license. get then creates a DefaultDrmSessionManager whose callback routes
 * every key request through executeWithKeyRetry, while drmProvider applies or detects the security
 * level for each MediaDrm instance. All shared state is read and written under lock.
 */
package se.tv4.nordicplayer.drm

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.drm.DummyExoMediaDrm
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback
import androidx.media3.exoplayer.drm.MediaDrmCallback
import androidx.media3.exoplayer.drm.MediaDrmCallbackException
import androidx.media3.exoplayer.drm.UnsupportedDrmException
import com.google.common.primitives.Ints
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import se.tv4.nordicplayer.config.PlayerInit
import se.tv4.nordicplayer.config.SecurityLevel
import se.tv4.nordicplayer.player.usersession.UserSessionHandler
import se.tv4.nordicplayer.service.VideoService
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.state.UnauthorizedException
import se.tv4.nordicplayer.video.CastlabsLicense
import se.tv4.nordicplayer.video.PlaybackOptions
import se.tv4.nordicplayer.video.VideoPlayback
import timber.log.Timber
import java.util.UUID

internal class DrmFactory(
    private val playerInit: PlayerInit,
    private val dataSourceFactory: DataSource.Factory,
    private val videoService: VideoService,
    private val userSessionHandler: UserSessionHandler
) : DrmSessionManagerProvider {
    companion object {
        /**
         * Passed to setSessionKeepaliveMs, so released sessions stay open this long and can be
         * reused.
         */
        private const val SESSION_KEEP_ALIVE_MS: Long = 1200000 // 20min
        /**
         * MediaDrm property written or read by drmProvider; only the values L1 and L3 are mapped
         * to SecurityLevel.
         */
        private const val PROPERTY_SECURITY_LEVEL = "securityLevel"
        private const val SECURITY_LEVEL_L1 = "L1"
        private const val SECURITY_LEVEL_L3 = "L3"
        /**
         * Header that carries the license token, both in the initial headers from startVideo and
         * in override requests.
         */
        private const val CASTLABS_HEADER_NAME = "x-dt-auth-token"
    }

    /**
     * Guards the fields below, which startVideo writes and DRM callback threads read and write.
     */
    private val lock = Any()

    /**
     * True once a key request has consumed the current license, so the next key request loads a
     * new license instead of reusing it.
     */
    private var licenseUsed: Boolean = false
    /**
     * When set, key requests go to this URL with this token; startVideo clears it and
     * refreshLicenseAndRequestKey sets it.
     */
    private var overrideLicense: CastlabsLicense? = null
    private var videoAssetId: String? = null
    private var overrideStreamingProtocol: String? = null
    /**
     * Null means automatic: drmProvider reads the device's level and stores it here.
     */
    private var activeSecurityLevel: SecurityLevel? = null

    /**
     * Keeps up to 10 extra events and drops the oldest when full, so emitting never suspends.
     */
    private val _recoverableError = MutableSharedFlow<PlaybackException>(
        extraBufferCapacity = 10,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val recoverableError: Flow<PlaybackException> = _recoverableError

    /**
     * Called by the session manager for each MediaDrm instance it needs.
     */
    private val drmProvider =
        ExoMediaDrm.Provider { uuid ->
            try {
                val mediaDrm = FrameworkMediaDrm.newInstance(uuid)
                val currentLevel = synchronized(lock) { activeSecurityLevel }
                if (currentLevel != null) {
                    val level = when (currentLevel) {
                        SecurityLevel.L1 -> SECURITY_LEVEL_L1
                        SecurityLevel.L3 -> SECURITY_LEVEL_L3
                    }
                    try {
                        // If setting fails, the error is logged and the instance is still returned
                        // at the device's default level.
                        mediaDrm.setPropertyString(PROPERTY_SECURITY_LEVEL, level)
                        Timber.d("Enforced security level: $currentLevel")
                    } catch (e: Exception) {
                        Timber.e(e, "Cannot set security level")
                    }
                } else {
                    // Stays null if the property cannot be read or is neither L1 nor L3, so the
                    // next instance detects the level again.
                    var level: SecurityLevel? = null
                    try {
                        mediaDrm.getPropertyString(PROPERTY_SECURITY_LEVEL).let {
                            when (it) {
                                SECURITY_LEVEL_L1 -> level = SecurityLevel.L1
                                SECURITY_LEVEL_L3 -> level = SecurityLevel.L3
                            }
                        }
                    } catch (e: Exception) {
                        Timber.e(e, "Cannot fetch security level")
                    }
                    synchronized(lock) {
                        // Storing the detected level lets getCanRetryDrmException see whether L1
                        // was in use.
                        activeSecurityLevel = level
                    }
                    Timber.d("Automatic security level: $level")
                }
                mediaDrm
            } catch (e: UnsupportedDrmException) {
                Timber.e(e, "Failed to instantiate a FrameworkMediaDrm for uuid: $uuid.")
                // Returned instead of propagating the exception, so the manager still gets an
                // instance.
                DummyExoMediaDrm()
            }
        }

    /**
     * True only when fallback is allowed and L1 is active; with L3 or an undetected level the
     * result is false, since a retry with useFallbackDrm in startVideo forces L3.
     */
    fun getCanRetryDrmException(): Boolean {
        return if (playerInit.playerConfig.playerSettings.allowSecurityLevelFallback) {
            synchronized(lock) {
                activeSecurityLevel == SecurityLevel.L1
            }
        } else {
            false
        }
    }

    /**
     * Resets per-video state and returns a copy of mediaItem; if the playback has no castlabs
     * license the DRM configuration is cleared and get returns DRM_UNSUPPORTED.
     */
    fun startVideo(
        videoPlayback: VideoPlayback,
        playbackOptions: PlaybackOptions,
        mediaItem: MediaItem,
        isLiveStreamSwitch: Boolean
    ) = mediaItem.buildUpon().apply {
        // useFallbackDrm forces L3; otherwise the configured level is used, and a null one leaves
        // detection to drmProvider.
        val securityLevel = if (playbackOptions.useFallbackDrm) {
            SecurityLevel.L3
        } else {
            playerInit.playerConfig.playerSettings.enforcedSecurityLevel
        }

        synchronized(lock) {
            videoAssetId = videoPlayback.video.assetId
            overrideStreamingProtocol = videoPlayback.overrideStreamingProtocol
            overrideLicense = null
            activeSecurityLevel = securityLevel
            // On a live stream switch the license counts as used, so the first key request loads a
            // fresh one.
            licenseUsed = isLiveStreamSwitch
        }
        var drm: MediaItem.DrmConfiguration? = null
        videoPlayback.castlabsLicense?.apply {
            // Forcing sessions for audio and video tracks fills forcedSessionTrackTypes, which
            // createManager passes on for clear content.
            drm = MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID).setLicenseUri(url)
                .setLicenseRequestHeaders(mapOf(CASTLABS_HEADER_NAME to token))
                .setForceSessionsForAudioAndVideoTracks(true).build()
        }
        setDrmConfiguration(drm)
    }.build()

    /**
     * Each call builds a new manager with its own HttpMediaDrmCallback.
     */
    override fun get(mediaItem: MediaItem): DrmSessionManager {
        return when {
            mediaItem.localConfiguration?.drmConfiguration != null -> {
                createManager(mediaItem.localConfiguration?.drmConfiguration!!)
            }

            else -> {
                DrmSessionManager.DRM_UNSUPPORTED
            }
        }
    }

    /**
     * The whole method holds lock, so key requests run one at a time; the nested synchronized
     * blocks in callees are reentrant, and the license load runs while the lock is held.
     */
    private fun executeWithKeyRetry(
        parentDrmCallback: HttpMediaDrmCallback, uuid: UUID, request: ExoMediaDrm.KeyRequest
    ): ByteArray = synchronized(lock) {

        Timber.d("executeWithKeyRetry")

        // A used license is not tried again; the exception supplier is only called if the refresh
        // fails, giving the error the request's POST URL and body.
        if (licenseUsed) {

            Timber.d("License used, requesting a new one")

            refreshLicenseAndRequestKey(request, uuid, {
                val dataSpec =
                    DataSpec.Builder().setUri(request.licenseServerUrl).setHttpMethod(DataSpec.HTTP_METHOD_POST)
                        .setHttpBody(request.data).build()
                MediaDrmCallbackException(
                    dataSpec, Uri.EMPTY, emptyMap(), 0L, Exception("license used")
                )
            }, parentDrmCallback)

        } else {
            try {

                Timber.d("License not used, using it now")

                val response = executeKeyRequestWithOverrides(parentDrmCallback, request, uuid)
                // Marked used only after a successful response.
                licenseUsed = true
                response
            } catch (exception: MediaDrmCallbackException) {
                Timber.w(exception, "Trying to handle DRM key request error")

                // Any callback failure on first use leads to one refresh attempt, with the
                // original exception as the base of any thrown error.
                val response = refreshLicenseAndRequestKey(request, uuid, { exception }, parentDrmCallback)

                licenseUsed = true

                response
            }
        }
    }

    /**
     * Loads a new license, stores it as the override, then retries the key request once; every
     * failure is thrown as a MediaDrmCallbackException with a more specific cause.
     */
    private fun refreshLicenseAndRequestKey(
        request: ExoMediaDrm.KeyRequest,
        uuid: UUID,
        getOriginalException: () -> MediaDrmCallbackException,
        parentDrmCallback: HttpMediaDrmCallback
    ): ByteArray {
        // Null until startVideo has run.
        val assetId = videoAssetId
            ?: throw getOriginalException().withNewCause(VideoNotStartedForDrmException("No asset ID"))

        // Blocks the calling DRM thread until the license load finishes.
        val license = runBlocking {
            try {
                videoService.loadDrmLicense(
                    assetId, userSessionHandler.currentAccessToken?.value, overrideStreamingProtocol
                )
            } catch (e: UnauthorizedException) {
                // On UnauthorizedException the session is refreshed and the load retried once; an
                // exception from that second load leaves runBlocking without the wrapping below.
                userSessionHandler.refresh()

                videoService.loadDrmLicense(
                    assetId, userSessionHandler.currentAccessToken?.value, overrideStreamingProtocol
                )
            } catch (e: Exception) {
                throw getOriginalException().withNewCause(NoLicenseForDrmException("Error retrieving DRM", e))
            }
        }

        // A null result from the service means no license exists for the asset.
        if (license == null) {
            throw getOriginalException().withNewCause(NoLicenseForDrmException("No license for DRM"))
        }

        synchronized(lock) {
            // The override stays in effect for later key requests until the next startVideo.
            overrideLicense = license
        }

        try {
            val response = executeKeyRequestWithOverrides(parentDrmCallback, request, uuid)
            return response
        } catch (e: MediaDrmCallbackException) {
            throw e.withNewCause(NoLicenseForRefreshedUserDrmException("No license for refreshed user", e))
        }
    }

    /**
     * Keeps the request details of the original exception and replaces only its cause.
     */
    private fun MediaDrmCallbackException.withNewCause(newCause: Exception): MediaDrmCallbackException {
        return MediaDrmCallbackException(dataSpec, uriAfterRedirects, responseHeaders, bytesLoaded, newCause)
    }

    private fun executeKeyRequestWithOverrides(
        parentDrmCallback: HttpMediaDrmCallback, request: ExoMediaDrm.KeyRequest, uuid: UUID
    ): ByteArray {
        // With no override the request is sent unchanged, using the initial URL and headers.
        val currentOverride = synchronized(lock) { overrideLicense } ?: run {
            return parentDrmCallback.executeKeyRequest(uuid, request)
        }

        val requestWithOverride = ExoMediaDrm.KeyRequest(
            request.data, currentOverride.url, request.requestType
        )

        // Set on the shared parent callback, so the token also applies to later requests through
        // this manager.
        parentDrmCallback.setKeyRequestProperty(
            CASTLABS_HEADER_NAME, currentOverride.token
        )

        Timber.d("Override url ${request.licenseServerUrl} with ${requestWithOverride.licenseServerUrl}, from: $currentOverride")

        return parentDrmCallback.executeKeyRequest(uuid, requestWithOverride)
    }

    /**
     * Provisioning passes straight through; only key requests use the retry path.
     */
    private fun createMediaDrmCallback(parentDrmCallback: HttpMediaDrmCallback): MediaDrmCallback {
        return object : MediaDrmCallback {
            override fun executeProvisionRequest(
                uuid: UUID, request: ExoMediaDrm.ProvisionRequest
            ): ByteArray {
                return parentDrmCallback.executeProvisionRequest(uuid, request)
            }

            override fun executeKeyRequest(uuid: UUID, request: ExoMediaDrm.KeyRequest): ByteArray {
                return executeWithKeyRetry(parentDrmCallback, uuid, request)
            }
        }
    }

    private fun createManager(drmConfiguration: MediaItem.DrmConfiguration): DrmSessionManager {
        // If forceDefaultLicenseUri is true, HttpMediaDrmCallback uses this URI even for override
        // requests that carry their own URL.
        val parentDrmCallback = HttpMediaDrmCallback(
            drmConfiguration.licenseUri?.toString(),
            drmConfiguration.forceDefaultLicenseUri, dataSourceFactory
        )

        // Copies the initial headers, including the castlabs token set by startVideo.
        for ((key, value) in drmConfiguration.licenseRequestHeaders) {
            parentDrmCallback.setKeyRequestProperty(key, value)
            Timber.d("Initial header: $key = $value")
        }

        val drmSessionManager = DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(
            drmConfiguration.scheme, drmProvider
        ).setMultiSession(drmConfiguration.multiSession)
            .setPlayClearSamplesWithoutKeys(drmConfiguration.playClearContentWithoutKey)
            .setUseDrmSessionsForClearContent(*Ints.toArray(drmConfiguration.forcedSessionTrackTypes))
            .setSessionKeepaliveMs(SESSION_KEEP_ALIVE_MS)
            .build(createMediaDrmCallback(parentDrmCallback))
        // With a null keySetId keys come from license requests; otherwise the stored offline keys
        // are used.
        drmSessionManager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, drmConfiguration.keySetId)
        return drmSessionManager
    }
}
