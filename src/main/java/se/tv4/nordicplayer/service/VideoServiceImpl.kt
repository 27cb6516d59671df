/*
 * Turns a playback API "play" response into the player's VideoPlayback model, and builds simpler
 * playbacks for offline, cast-fallback and plain-URL cases. load() picks a streaming protocol and
 * requests the play endpoint through Retrofit. If a forced DASH request returns 404, it retries
 * once without the override. It then maps the response into a Video, stream type, DRM license,
 * ads, tracking, thumbnail and breakpoint data, and optionally fetches live stream info. Top-level
 * extension functions on PlayResponse derive ad breaks, skippable markers, end-credits position
 * and Pulse ads metadata from mediaBreakpoints and trackingData. Failures leave load() as
 * PlayApiException, except coroutine cancellation, which is rethrown unchanged.
 */
package se.tv4.nordicplayer.service

import android.os.Build
import com.google.gson.GsonBuilder
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import okhttp3.HttpUrl
import org.json.JSONObject
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.PlaybackApiDevice
import se.tv4.nordicplayer.config.PlayerConfig
import se.tv4.nordicplayer.config.PlayerMode
import se.tv4.nordicplayer.player.OfflineFallbackData
import se.tv4.nordicplayer.service.adapter.JSONObjectAdapter
import se.tv4.nordicplayer.service.api.StreamInfoApi
import se.tv4.nordicplayer.service.api.VideoApi
import se.tv4.nordicplayer.service.data.AccessUrlType
import se.tv4.nordicplayer.service.data.Orientation
import se.tv4.nordicplayer.service.data.PlayResponse
import se.tv4.nordicplayer.service.data.StreamType
import se.tv4.nordicplayer.service.data.ThumbnailsTypeData
import se.tv4.nordicplayer.state.ErrorCategory
import se.tv4.nordicplayer.state.PlayApiException
import se.tv4.nordicplayer.state.UnauthorizedException
import se.tv4.nordicplayer.util.getUserAgentVersionData
import se.tv4.nordicplayer.util.isUnauthorizedHttpStatus
import se.tv4.nordicplayer.util.newDefaultOkHttpClientBuilder
import se.tv4.nordicplayer.video.CastlabsLicense
import se.tv4.nordicplayer.video.ContentRating
import se.tv4.nordicplayer.video.ErrorType
import se.tv4.nordicplayer.video.LiveSsaiStreamInfo
import se.tv4.nordicplayer.video.SeekHandlerAdBreak
import se.tv4.nordicplayer.video.SsaiProvider
import se.tv4.nordicplayer.video.SsaiStreamInfo
import se.tv4.nordicplayer.video.StreamProtocolType
import se.tv4.nordicplayer.video.Thumbnails
import se.tv4.nordicplayer.video.ThumbnailsType
import se.tv4.nordicplayer.video.UserTier
import se.tv4.nordicplayer.video.Video
import se.tv4.nordicplayer.video.VideoLoadErrorDetails
import se.tv4.nordicplayer.video.VideoLoadException
import se.tv4.nordicplayer.video.VideoOrientation
import se.tv4.nordicplayer.video.VideoPlayback
import se.tv4.nordicplayer.video.VideoPlaybackCapabilities
import se.tv4.nordicplayer.video.VideoType
import se.tv4.nordicplayer.video.ads.AdsMetadata
import se.tv4.nordicplayer.video.ads.FreeWheelAdsMetadata
import se.tv4.nordicplayer.video.tracking.FinnPanelTrackingMetadata
import se.tv4.nordicplayer.video.tracking.KantarTrackingMetadata
import se.tv4.nordicplayer.video.tracking.KilkayaTrackingMetadata
import se.tv4.nordicplayer.video.tracking.NielsenTrackingMetadata
import se.tv4.nordicplayer.video.tracking.NordicVideoTrackingMetadata
import se.tv4.nordicplayer.video.tracking.NpawLoadBalancerOptions
import se.tv4.nordicplayer.video.tracking.NpawTrackingMetadata
import se.tv4.nordicplayer.video.tracking.VideoTrackingMetadata
import timber.log.Timber
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import se.tv4.nordicplayer.ads.AdBreakMarker
import se.tv4.nordicplayer.service.data.PlaybackCapabilitiesData
import se.tv4.nordicplayer.video.ContentTime
import se.tv4.nordicplayer.video.SkippableMarker
import se.tv4.nordicplayer.video.SkippableMarkerType
import se.tv4.nordicplayer.video.ads.AdBreakBumpers
import se.tv4.nordicplayer.video.ads.PulseAdsMetadata
import se.tv4.nordicplayer.video.ads.PulseAdsVideoMetadata
import se.tv4.nordicplayer.util.secondsToMillis

/**
 * Owns one Gson instance and one Retrofit client built from playerConfig. The API interfaces built
 * on them share that client, and its HTTP calls run as async jobs in coroutineScope.
 * clientConfig.playerMode switches request parameters and ads handling for preview mode.
 */
internal class VideoServiceImpl(private val playerConfig: PlayerConfig,
                                private val clientConfig: ClientConfig,
                                private val device: PlaybackApiDevice,
                                private val coroutineScope: CoroutineScope): VideoService {

    /**
     * The registered JSONObjectAdapter handles fields typed as org.json JSONObject. The same
     * instance drives response parsing and is passed to getPlayApiException when an HttpException
     * is converted.
     */
    private val gson = GsonBuilder()
        .registerTypeAdapter(JSONObject::class.java, JSONObjectAdapter())
        .create()

    /**
     * Every endpoint path is resolved against playbackApiConfig.endpointUrl. The OkHttp client is
     * given user-agent data derived from both configs.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(playerConfig.playbackApiConfig.endpointUrl)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .client(
            newDefaultOkHttpClientBuilder(getUserAgentVersionData(playerConfig, clientConfig))
                .build(),
        )
        .build()

    private val videoApi = retrofit.create(VideoApi::class.java)
    /**
     * Lazy, so the StreamInfoApi proxy is created only on the first loadLiveStreamInfo call.
     */
    private val streamInfoApi by lazy { retrofit.create(StreamInfoApi::class.java) }

    override suspend fun load(
        assetId: String,
        accessToken: String?,
        overrideProtocol: String?,
        consentString: () -> String,
    ): VideoPlayback {
        return try {
            // Build.VERSION_CODES.Q is API level 29. Older devices always request "dash" and
            // ignore the caller's override. On newer devices the override, possibly null, is
            // passed on, and getPlay falls back to the configured protocol.
            val protocol = when {
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> {
                    // Force DASH protocol for API level < Android 10
                    PROTOCOL_DASH_ONLY
                } else -> overrideProtocol
            }
            // playRequestUrl is the URL of the request that produced the accepted response. If a
            // retry happened, it is the retry's URL, and it is later exposed as playUrl.
            val (playRequestUrl, playResponse) = getPlayWithRetryOnMissingProtocol(assetId, accessToken, protocol, consentString)
            // The Video carries the asset id returned by the API, not the assetId argument.
            val video = getVideo(playResponse, assetId = playResponse.assetId)
            Timber.d("playResponse $playResponse")

            // Only DASH and HLS are playable. Any other stream type throws a PlayApiException,
            // which the catch below rethrows as is rather than wrapping it as a fatal error.
            val streamType = when (playResponse.playback.streamType) {
                StreamType.DASH -> StreamProtocolType.DASH
                StreamType.HLS -> StreamProtocolType.HLS
                else -> {
                    throw PlayApiException(ErrorCategory.INTEGRATION_ERROR, VideoLoadException(
                        VideoLoadErrorDetails(
                            playResponse.assetId,
                            ErrorCategory.INTEGRATION_ERROR,
                            ErrorType.ASSET_NOT_FOUND,
                            null,
                            null,
                            video.title,
                            null,
                            null,
                            null,
                            null,
                            null,
                            video.isLive
                        ),
                        Exception("No stream type")
                    ))
                }
            }
            // Optional. Without a castlabsLicense in the response, castlabsLicense on the playback
            // stays null.
            val drmLicenseData = playResponse.playback.castlabsLicense?.let {
                CastlabsLicense(
                    url = it.url,
                    token = it.token
                )
            }
            val pulseAdsMetadata = playResponse.getPulseAdsMetadata()
            // Preview mode never gets ads metadata. Otherwise the object is kept only when at
            // least one of its two parts is non-null. Since the FreeWheel part is derived from the
            // Pulse part, no Pulse data means adsMetadata is null.
            val adsMetadata = if (clientConfig.playerMode == PlayerMode.PREVIEW) {
                null
            } else AdsMetadata(
                freeWheelAdsMetadata = pulseAdsMetadata?.videoMetadata?.let { FreeWheelAdsMetadata(it) },
                pulseAdsMetadata = pulseAdsMetadata
            ).takeIf {
                it.freeWheelAdsMetadata != null || it.pulseAdsMetadata != null
            }

            val trackingMetadata = getVideoTrackingMetadata(playResponse)
            // A null manifest URL aborts loading with the same integration-error shape as an
            // unknown stream type, differing only in the cause message.
            val manifestUrl = playResponse.playback.manifestUrl ?: throw PlayApiException(ErrorCategory.INTEGRATION_ERROR, VideoLoadException(
                VideoLoadErrorDetails(
                    playResponse.assetId,
                    ErrorCategory.INTEGRATION_ERROR,
                    ErrorType.ASSET_NOT_FOUND,
                    null,
                    null,
                    video.title,
                    null,
                    null,
                    null,
                    null,
                    null,
                    video.isLive
                ),
                Exception("No manifest URL")
            ))

            // Maps the service-layer tier enum to the player enum one to one; a missing tier stays
            // null. The when is exhaustive over the data enum, so adding a value there requires a
            // branch here.
            val userTier = playResponse.userTier?.let {
                when (it) {
                    se.tv4.nordicplayer.service.data.UserTier.AVOD -> UserTier.AVOD
                    se.tv4.nordicplayer.service.data.UserTier.HVOD -> UserTier.HVOD
                    se.tv4.nordicplayer.service.data.UserTier.SVOD -> UserTier.SVOD
                }
            }
            // Non-SSAI streams have no provider. For SSAI streams, any access URL type other than
            // PRISM, including null, counts as VELNODEX.
            val ssaiProvider = when {
                !playResponse.playback.isSsai -> null
                playResponse.playback.accessUrlType != AccessUrlType.PRISM -> SsaiProvider.VELNODEX
                else -> SsaiProvider.PRISM
            }
            // hideAds always wins. Otherwise VOD allows ads, and live allows them only with an
            // SSAI provider. For example, live without SSAI gives false, while live with PRISM
            // gives true.
            val adsAllowed = if (playResponse.metadata.hideAds) false else !video.isLive || ssaiProvider != null
            // Stream info is fetched only when a URL is present and the provider is not PRISM. Any
            // failure is logged and yields null, so the rest of the playback still loads.
            val liveStreamInfo =
                playResponse.playback.streamInfoUrl?.takeIf { ssaiProvider != SsaiProvider.PRISM }?.let { url ->
                    try {
                        loadLiveStreamInfo(url)
                    } catch (e: Exception) {
                        Timber.e(e, "Stream info error")
                        null
                    }
                }


            // Values that can be empty in the response are normalised here: an empty start-over
            // URL becomes null. Missing playback capabilities fall back to the default
            // VideoPlaybackCapabilities().
            VideoPlayback(
                sessionId = playResponse.sessionId,
                video = video,
                streamType = streamType,
                manifestUrl = manifestUrl,
                castlabsLicense = drmLicenseData,
                adBreaks = playResponse.getAdBreaks(),
                adsMetadata = adsMetadata,
                endCreditsPosition = playResponse.getEndCreditsPosition(),
                skippableMarkers = playResponse.getSkippableMarkers(),
                startOverManifestUrl = playResponse.playback.startoverManifestUrl?.takeIf { it.isNotEmpty() },
                accessUrl = playResponse.playback.accessUrl,
                originUrl = playResponse.playback.originUrl,
                streamInfoUrl = playResponse.playback.streamInfoUrl,
                playUrl = playRequestUrl.toString(),
                ssaiStreamInfo = liveStreamInfo,
                videoTrackingMetadata = trackingMetadata,
                ssaiProvider = ssaiProvider,
                userTier = userTier,
                overrideStreamingProtocol = overrideProtocol,
                thumbnails = getThumbnails(playResponse),
                isAdsEnabled = adsAllowed,
                playbackCapabilities = playResponse.playbackCapabilities?.toPlaybackCapabilities() ?: VideoPlaybackCapabilities()
            )
        } catch (e: HttpException) {
            // HTTP errors, including those thrown by getPlayWithRetryOnMissingProtocol for non-2xx
            // or empty bodies, are converted with the requested assetId and this class's Gson.
            throw e.getPlayApiException(assetId, gson)
        } catch (e: PlayApiException) {
            // Already carries a category and details, so it is passed through without rewrapping.
            throw e
        } catch (e: CancellationException) {
            // Rethrown unchanged so coroutine cancellation is not reported as a FATAL_ERROR by the
            // generic catch below.
            throw e
        } catch (e: Exception) {
            // Any other failure, such as a JSON parse or mapping error, becomes a FATAL_ERROR
            // wrapping the original exception.
            throw PlayApiException(ErrorCategory.FATAL_ERROR, e)
        }
    }

    /**
     * Builds all query parameters for the play endpoint and returns the raw Retrofit Response.
     * Callers check its status and body themselves.
     */
    private suspend fun getPlay(assetId: String, accessToken: String?, overrideProtocol: String?, consentString: () -> String): Response<PlayResponse> {
        // Produces "Bearer <token>". A null token gives a null header value.
        val bearerToken = accessToken?.let { "$AUTHORIZATION_BEARER$it" }
        val apiConfig = playerConfig.playbackApiConfig
        // Short clips are requested under an extra "/short" path segment; otherwise the path is
        // unchanged.
        val contentRooting = if (playerConfig.playerSettings.requestShortClips) "/short" else ""
        val protocol = overrideProtocol ?: apiConfig.protocol
        // A substring check, so any protocol string containing "hls" enables the configured SSAI
        // provider. A DASH-only request always resolves to no provider.
        val ssaiProvider = if (protocol.contains(PROTOCOL_HLS)) {
            playerConfig.playerSettings.enabledSsaiProvider
        } else null
        // Preview mode always declares non-SSAI capabilities. Otherwise the capability string
        // follows the provider; for example, protocol "hls" with PRISM enabled sends
        // CAPABILITIES_PRISM.
        val putDai = when(clientConfig.playerMode) {
            PlayerMode.PREVIEW -> CAPABILITIES_NO_SSAI
            else -> {
                when (ssaiProvider) {
                    SsaiProvider.VELNODEX -> CAPABILITIES_VELNODEX
                    SsaiProvider.PRISM -> CAPABILITIES_PRISM
                    null -> CAPABILITIES_NO_SSAI
                }
            }
        }
        // Orientation is sent only for short clips: portrait when portrait videos are also
        // requested, otherwise landscape. Full-length content gets null.
        val format = when {
            playerConfig.playerSettings.requestShortClips && playerConfig.playerSettings.requestPortraitVideos -> QUERY_VALUE_PORTRAIT
            playerConfig.playerSettings.requestShortClips -> QUERY_VALUE_LANDSCAPE
            else -> null
        }
        val preview = if (clientConfig.playerMode == PlayerMode.PREVIEW) QUERY_VALUE_TRUE else QUERY_VALUE_FALSE

        // consentString is invoked here, once per request. A retry therefore reads the consent
        // value again rather than reusing the first one.
        return videoApi.getPlay(
            assetId,
            extraPath = contentRooting,
            service = apiConfig.service,
            device = device.value,
            deviceModel = apiConfig.model,
            protocol = protocol,
            drm = apiConfig.drm,
            capabilities = putDai,
            consentString = consentString(),
            isPreview = preview,
            orientation = format,
            advertisingId = clientConfig.userAdvertisingId,
            authorizationHeader = bearerToken,
        )
    }

    /**
     * Returns the URL of the accepted request together with its parsed body. At most two requests
     * are made: the first, plus one retry.
     */
    private suspend fun getPlayWithRetryOnMissingProtocol(assetId: String,
                                                          accessToken: String?,
                                                          overrideProtocol: String?,
                                                          consentString: () -> String): Pair<HttpUrl, PlayResponse> {
        // The request runs as a child of the service's coroutineScope, and the caller suspends on
        // await until it completes.
        val deferredPlayResponse = coroutineScope.async {
            getPlay(assetId, accessToken, overrideProtocol, consentString)
        }
        var playResponse = deferredPlayResponse.await()

        // Retry without the protocol override if the requested DASH manifest is not found (404).
        if (playResponse.code() == 404 && overrideProtocol == PROTOCOL_DASH_ONLY) {
            // Example: on an API 28 device the protocol is forced to "dash". A 404 then triggers a
            // second request with no override, so getPlay uses playbackApiConfig.protocol.
            val retryDeferredPlayResponse = coroutineScope.async { getPlay(assetId, accessToken, null, consentString) }
            playResponse = retryDeferredPlayResponse.await()
        }

        val body = playResponse.body()
        // A non-2xx status or missing body, whether from the first request or the retry, is turned
        // into an HttpException, which load() converts.
        if (!playResponse.isSuccessful || body == null) throw HttpException(playResponse)
        return playResponse.raw().request.url to body
    }

    /**
     * Builds a playback from stored fallback data without any network call. There is no session,
     * ads or DRM, and the stream type is fixed to DASH.
     */
    override fun newOfflineVideoPlayback(assetId: String, offlineFallbackData: OfflineFallbackData): VideoPlayback {
        // Duration is truncated to whole seconds, so 90.7 s becomes 90.0.
        val video = Video(
            assetId = assetId,
            title = offlineFallbackData.title,
            description = offlineFallbackData.description,
            durationS = offlineFallbackData.duration.inWholeSeconds.toDouble(),
        )
        return VideoPlayback(
            sessionId = null,
            video = video,
            streamType = StreamProtocolType.DASH,
            manifestUrl = "",
            adBreaks = listOf(),
            endCreditsPosition = null,
            videoTrackingMetadata = offlineFallbackData.videoTrackingMetadata,
        )
    }

    /**
     * Wraps an already known Video and manifest URL as an HLS playback with no session, ad breaks
     * or end credits.
     */
    override fun newFallbackCastVideoPlayback(accessToken: String?, video: Video, manifestUrl: String): VideoPlayback {
        return VideoPlayback(
            sessionId = null,
            video = video,
            streamType = StreamProtocolType.HLS,
            manifestUrl = manifestUrl,
            adBreaks = listOf(),
            endCreditsPosition = null,
        )
    }

    /**
     * Builds a playback for a direct manifest URL using a placeholder Video with blank id and
     * title and zero duration. The stream type is fixed to DASH.
     */
    override fun newUrlVideoPlayback(accessToken: String?, url: String): VideoPlayback {
        return VideoPlayback(
            sessionId = null,
            video = Video(
                assetId = "",
                title = "",
                description = null,
                durationS = 0.0,
            ),
            streamType = StreamProtocolType.DASH,
            manifestUrl = url,
            adBreaks = listOf(),
            endCreditsPosition = null,
        )
    }

    /**
     * Fetches SSAI stream info from an absolute URL and converts its ad breaks to
     * SeekHandlerAdBreak with epoch and stream-relative times. A null ad break list gives an empty
     * list.
     */
    override suspend fun loadLiveStreamInfo(streamInfoUrl: String): SsaiStreamInfo {
        val streamInfo = streamInfoApi.getStreamInfo(streamInfoUrl)

        // Remove duplicate ad breaks.
        val adBreaks = streamInfo
            .adBreaks
            ?.let { adBreaks ->
                val ads = mutableSetOf<Pair<Long, Long>>()
                // Two breaks with the same start and end epoch count as duplicates. The first
                // occurrence is kept and the original order is preserved.
                buildList {
                    adBreaks.forEach { adBreak ->
                        if (ads.add(adBreak.adStartTimeMsEpoch to adBreak.adEndTimeMsEpoch)) {
                            add(adBreak)
                        }
                    }
                }.map {
                    // Relative times subtract the stream start. For example, startTimeMsEpoch 1000
                    // with an ad from 5000 to 35000 gives start 4 s and end 34 s.
                    SeekHandlerAdBreak(
                        startEpoch = it.adStartTimeMsEpoch.milliseconds,
                        start = (it.adStartTimeMsEpoch - streamInfo.startTimeMsEpoch).milliseconds,
                        endEpoch = it.adEndTimeMsEpoch.milliseconds,
                        end = (it.adEndTimeMsEpoch - streamInfo.startTimeMsEpoch).milliseconds,
                    )
                }
            }
            ?: emptyList()

        return SsaiStreamInfo(
            streamInfo.durationMs,
            adBreaks,
            LiveSsaiStreamInfo(
                ended = streamInfo.ended,
                startTimeMsEpoch = streamInfo.startTimeMsEpoch,
                liveEdgeTimeMsEpoch = streamInfo.liveEdgeTimeMsEpoch
            )
        )
    }

    /**
     * Requests only the DRM license for an asset, using the same service, device, model and DRM
     * settings as the play request. Returns null when the response has no license.
     */
    override suspend fun loadDrmLicense(
        assetId: String,
        accessToken: String?,
        overrideProtocol: String?,
    ): CastlabsLicense? {
        val apiConfig = playerConfig.playbackApiConfig
        val bearerToken = accessToken?.let { "$AUTHORIZATION_BEARER$it" }
        try {
            val response = videoApi.getDrmLicense(
                assetId,
                apiConfig.service,
                device.value,
                apiConfig.model,
                overrideProtocol ?: apiConfig.protocol,
                apiConfig.drm,
                bearerToken,
            )
            return response.castlabsLicense?.let {
                CastlabsLicense(it.url, it.token)
            }
        } catch (e: HttpException) {
            // Only unauthorized statuses are mapped to UnauthorizedException. Other HTTP errors
            // are rethrown unchanged, not wrapped in PlayApiException.
            if (e.code().isUnauthorizedHttpStatus()) {
                throw UnauthorizedException(e)
            } else {
                throw e
            }
        }
    }

    private fun getVideo(playResponse: PlayResponse, assetId: String): Video {
        val metadata = playResponse.metadata
        // isClip takes precedence, so a clip whose type is "channel" is still CLIP.
        val videoType = when {
            metadata.isClip -> VideoType.CLIP
            metadata.type == TYPE_CHANNEL -> VideoType.CHANNEL
            else -> VideoType.DEFAULT
        }
        val orientation = playResponse.playback.orientation?.let {
            when(it) {
                Orientation.PORTRAIT -> VideoOrientation.PORTRAIT
                Orientation.LANDSCAPE -> VideoOrientation.LANDSCAPE
            }
        }
        // A missing duration becomes 0.0 rather than null.
        val durationS = metadata.durationS ?: 0.0

        // Episode and season numbers of zero or below are treated as absent. entityType is the raw
        // metadata type string.
        return Video(
            assetId = assetId,
            title = metadata.title,
            description = metadata.description,
            durationS = durationS,
            imageUrl = metadata.imageUrl,
            isLive = metadata.isLive,
            type = videoType,
            seriesTitle = metadata.seriesTitle,
            entityType = playResponse.metadata.type,
            episodeNumber = playResponse.metadata.episodeNumber?.takeIf { it > 0 },
            seasonNumber = playResponse.metadata.seasonNumber?.takeIf { it > 0 },
            contentRating = getContentRating(playResponse),
            orientation = orientation,
        )
    }

    /**
     * Returns null when the response has no tracking data or the player has no tracking config.
     * NPAW, Nielsen, Nordic Video and Kilkaya are each included only when both the response data
     * and that provider's config exist. FinnPanel and Kantar only need an endpoint in the
     * response.
     */
    private fun getVideoTrackingMetadata(playResponse: PlayResponse): VideoTrackingMetadata? {
        val trackingData = playResponse.trackingData ?: return null
        val playerTrackingConfig = playerConfig.trackingConfig ?: return null
        val npawTrackingMetadata = trackingData.npawTrackingData
            ?.takeIf { playerTrackingConfig.npawTrackingConfig != null }
            ?.let { npawTrackingData ->
                NpawTrackingMetadata(
                    videoId = npawTrackingData.videoId,
                    videoTitle = npawTrackingData.videoTitle,
                    videoCategory = npawTrackingData.videoCategory,
                    isLive = npawTrackingData.isLive,
                    isArchivedVod = playResponse.metadata.isArchivedVod,
                    // Load balancing is only configured when all balancer fields are present.
                    loadBalancerOptions = if (npawTrackingData.balancerAllowSpecialDelimitersInUrl != null
                            && npawTrackingData.balancerDomainWhitelistRegex != null
                            && npawTrackingData.balancerProfileName != null
                            && npawTrackingData.balancerBucketName != null) {
                        // The non-null assertions rely on the four-field check just above.
                        // Removing any part of that condition makes them throw on missing data.
                        NpawLoadBalancerOptions(
                            allowSpecialDelimitersInUrl = npawTrackingData.balancerAllowSpecialDelimitersInUrl!!,
                            domainWhitelistRegex = npawTrackingData.balancerDomainWhitelistRegex!!,
                            profileName = npawTrackingData.balancerProfileName!!,
                            bucketName = npawTrackingData.balancerBucketName!!,
                            balanceManifests = npawTrackingData.balanceManifests,
                            balanceSubtitles = npawTrackingData.balanceSubtitles,
                            dynamicRules = npawTrackingData.dynamicRules,
                        )
                    } else null,
                    contentType = npawTrackingData.channelType ?: playResponse.metadata.type
                )
            }
        // Passes Nielsen data through unchanged once its config is enabled.
        val nielsenTrackingMetadata = trackingData.nielsenTrackingData
            ?.takeIf { playerTrackingConfig.nielsenTrackingConfig != null }
            ?.let { nielsenData ->
                NielsenTrackingMetadata(
                    channelInfo = nielsenData.channelInfo,
                    contentMetadata = nielsenData.contentMetadata,
                    adMetadata = nielsenData.adMetadata,
                )
            }
        // Requires the config's endpoint URLs and the video's service name, id and entity type. If
        // any of them is missing, this tracker is dropped entirely rather than built partially.
        val nordicVideoTrackingMetadata = trackingData.nordicVideoTrackingData
            ?.takeIf { playerTrackingConfig.nordicVideoTrackingConfig != null}
            ?.let { tracking ->
                val config = tracking.configuration
                // The progress interval from the response is in seconds and is converted to
                // milliseconds for the metadata.
                val videoData = tracking.videoData

                if (config?.endpointUrl != null
                    && config.anonymousEndpointUrl != null
                    && videoData?.serviceName != null
                    && videoData.videoId != null
                    && videoData.entityType != null) {
                    NordicVideoTrackingMetadata(
                        sessionId = videoData.sessionId,
                        endpointUrl = config.endpointUrl,
                        anonymousEndpointUrl = config.anonymousEndpointUrl,
                        progressIntervalMs = config.progressIntervalS.secondsToMillis,
                        serviceName = videoData.serviceName,
                        isLive = videoData.isLive,
                        videoId = videoData.videoId,
                        entityType = videoData.entityType,
                    )
                } else null
            }
        // Missing Kilkaya text fields become empty strings, so the metadata is always built once
        // the data and config are present.
        val kilkayaTrackingMetadata = trackingData.kilkayaTrackingData
            ?.takeIf { playerTrackingConfig.kilkayaTrackingConfig != null}
            ?.let { tracking ->
                KilkayaTrackingMetadata(
                    videoTitle = tracking.videoTitle ?: "",
                    videoUrl = tracking.videoUrl ?: "",
                    videoType = tracking.videoType ?: "",
                    videoSection = tracking.videoSection ?: "",
                    thumbnailUrl = tracking.thumbnailUrl ?: "",
                    isLive = tracking.isLive,
                )
            }
        // Present only when the response carries a FinnPanel endpoint; no player config is
        // checked.
        val finnPanelTrackingMetadata = trackingData.finnPanelTrackingData?.configuration?.endpoint?.let {
            FinnPanelTrackingMetadata(it)
        }
        // Like FinnPanel, this depends only on the response's endpoint.
        val kantarTrackingMetadata = trackingData.kantarTrackingData?.configuration?.endpoint?.let {
            KantarTrackingMetadata(endpointUrl = it)
        }
        // Returned even when every provider is null, as long as both tracking inputs existed.
        return VideoTrackingMetadata(
            npawTrackingMetadata = npawTrackingMetadata,
            nielsenTrackingMetadata = nielsenTrackingMetadata,
            nordicVideoTrackingMetadata = nordicVideoTrackingMetadata,
            kilkayaTrackingMetadata = kilkayaTrackingMetadata,
            finnPanelTrackingMetadata = finnPanelTrackingMetadata,
            kantarTrackingMetadata = kantarTrackingMetadata,
        )
    }

    /**
     * Null entries in the descriptor list are dropped, and a missing list becomes empty.
     */
    private fun getContentRating(playResponse: PlayResponse): ContentRating? = playResponse.contentRating?.let {
        ContentRating(
            system = it.system,
            descriptors = it.descriptors?.filterNotNull() ?: emptyList(),
            ageRating = it.ageRating,
            isProductPlacement = it.isProductPlacement
        )
    }

    /**
     * Thumbnail entries lacking a type or URL are skipped, and a missing list yields an empty
     * list. Width and height are copied as given.
     */
    private fun getThumbnails(response: PlayResponse): List<Thumbnails> =
        response.playback.thumbnails?.mapNotNull {
            val type = it.type
            val url = it.url
            if (type != null && url != null) {
                val thumbType = when (type) {
                    ThumbnailsTypeData.MOBILE -> ThumbnailsType.MOBILE
                    ThumbnailsTypeData.TABLET -> ThumbnailsType.TABLET
                    ThumbnailsTypeData.TV -> ThumbnailsType.TV
                }
                Thumbnails(
                    type = thumbType,
                    width = it.width,
                    height = it.height,
                    url = url
                )
            } else null
        } ?: emptyList()
}

/**
 * Extensions and utilities for Video API service data.
 */

private const val AUTHORIZATION_BEARER = "Bearer "
/**
 * Matched as a substring of the protocol in getPlay; PROTOCOL_DASH_ONLY is compared for equality.
 */
private const val PROTOCOL_HLS = "hls"
private const val PROTOCOL_DASH_ONLY = "dash"
private const val TYPE_CHANNEL = "channel"
/**
 * Capability strings are sent as the play request's capabilities parameter, selected by player
 * mode and SSAI provider.
 */
private const val CAPABILITIES_NO_SSAI = "non_dai"
private const val CAPABILITIES_PRISM = "prism_for_live,prism,velnodex3"
private const val CAPABILITIES_VELNODEX = "velnodex3"
private const val QUERY_VALUE_FALSE = "false"
private const val QUERY_VALUE_TRUE = "true"
private const val QUERY_VALUE_PORTRAIT = "portrait"
private const val QUERY_VALUE_LANDSCAPE = "landscape"
private const val PATH_SHORT_CLIP = "/short"

/**
 * Category ids compared with mediaBreakpoints categoryId. Each marker kind accepts every id listed
 * for it.
 */
private const val BREAKPOINT_CATEGORY_END_CREDITS = 8
private const val BREAKPOINT_CATEGORY_END_CREDITS_ALT = 88
private const val BREAKPOINT_CATEGORY_INTRO = 84
private const val BREAKPOINT_CATEGORY_INTRO_ALT = 85
private const val BREAKPOINT_CATEGORY_RECAP = 83

private const val BREAKPOINT_CATEGORY_ID_AD = 6
private const val BREAKPOINT_CATEGORY_ID_AD_ALT = 102

/**
 * Arguments are positional, so their order must match the VideoPlaybackCapabilities constructor
 * parameters.
 */
internal fun PlaybackCapabilitiesData.toPlaybackCapabilities(): VideoPlaybackCapabilities = VideoPlaybackCapabilities(
    canPause,
    canSeek,
    canSkipAds,
    canStreamSwitch,
    canShowPauseAds
)

/**
 * Only recap and intro categories produce markers; all other breakpoints are dropped. Example:
 * startTimeS 10 and endTimeS 70 give a marker at 10 s lasting 60 s.
 */
internal fun PlayResponse.getSkippableMarkers(): List<SkippableMarker> = mediaBreakpoints
    .mapNotNull { breakpoint ->
        val type = when (breakpoint.categoryId) {
            BREAKPOINT_CATEGORY_RECAP -> SkippableMarkerType.Recap
            BREAKPOINT_CATEGORY_INTRO,
            BREAKPOINT_CATEGORY_INTRO_ALT -> SkippableMarkerType.Intro

            else -> null
        }
        type?.let {
            SkippableMarker(
                type = it,
                startTime = ContentTime(breakpoint.startTimeS.toDuration(DurationUnit.SECONDS)),
                duration = ContentTime(
                    (breakpoint.endTimeS - breakpoint.startTimeS)
                        .toDuration(DurationUnit.SECONDS)
                )
            )
        }
    }

/**
 * Breakpoints with either ad category id become markers, in their original order. Duration is end
 * minus start in seconds.
 */
internal fun PlayResponse.getAdBreaks(): List<AdBreakMarker> {
    return mediaBreakpoints
        .filter {
            it.categoryId == BREAKPOINT_CATEGORY_ID_AD ||
                it.categoryId == BREAKPOINT_CATEGORY_ID_AD_ALT
        }.map { breakpoint ->
            AdBreakMarker(
                startTime = ContentTime(breakpoint.startTimeS.toDuration(DurationUnit.SECONDS)),
                duration = ContentTime(
                    (breakpoint.endTimeS - breakpoint.startTimeS)
                        .toDuration(DurationUnit.SECONDS)
                )
            )
        }
}

/**
 * Uses the earliest start among all end-credits breakpoints. For example, starts at 1200 and 1180
 * give 1180 s, and no matching breakpoint gives null.
 */
internal fun PlayResponse.getEndCreditsPosition(): ContentTime? {
    return mediaBreakpoints
        .filter {
            it.categoryId == BREAKPOINT_CATEGORY_END_CREDITS ||
                it.categoryId == BREAKPOINT_CATEGORY_END_CREDITS_ALT
        }
        .minOfOrNull { it.startTimeS }
        ?.let { inSeconds ->
            ContentTime(inSeconds.toDuration(DurationUnit.SECONDS))
        }
}

/**
 * Null when ads are hidden or the response has no Pulse tracking data. Missing tags, shares and
 * flags become empty, and a missing content form defaults to "longForm". Bumper URLs come from the
 * response's adBreakBumpers.
 */
internal fun PlayResponse.getPulseAdsMetadata(): PulseAdsMetadata? {
    val pulseTrackingData = this.trackingData
        ?.pulseTrackingData
    return if (metadata.hideAds) {
        null
    } else {
        pulseTrackingData?.let { data ->
            PulseAdsMetadata(
                videoMetadata = PulseAdsVideoMetadata(
                    tags = data.tags.orEmpty(),
                    shares = data.shares.orEmpty(),
                    flags = data.flags.orEmpty(),
                    contentForm = data.contentForm ?: "longForm",
                    contentId = data.contentId
                ),
                adBreakBumpers = AdBreakBumpers(
                    adBreakStartBumperUrl = adBreakBumpers.adBreakStartBumperUrl,
                    adBreakEndBumperUrl = adBreakBumpers.adBreakEndBumperUrl,
                    endOfPrerollsBumperUrl = adBreakBumpers.endOfPrerollsBumperUrl
                )
            )
        }
    }
}
