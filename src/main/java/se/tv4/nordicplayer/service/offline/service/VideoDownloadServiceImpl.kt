/*
 * Fetches download metadata for one asset from the offline endpoint and maps it into a
 * VideoDownload. A Retrofit client, built once per instance with a Gson that handles JSONObject,
 * sends the asset id, service, device, protocol, DRM and an optional bearer token. The response
 * supplies the manifest URL, which is required, plus an optional Castlabs license, two expiry
 * times converted to epoch milliseconds and optional tracking metadata. HTTP failures become play
 * API exceptions parsed with the same Gson; other failures are logged and rethrown unchanged.
 */
package se.tv4.nordicplayer.service.offline.service

import com.google.gson.GsonBuilder
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.OfflineConfig
import se.tv4.nordicplayer.config.PlaybackApiDevice
import se.tv4.nordicplayer.config.PlayerConfig
import se.tv4.nordicplayer.service.adapter.JSONObjectAdapter
import se.tv4.nordicplayer.service.getPlayApiException
import se.tv4.nordicplayer.service.offline.api.DownloadApi
import se.tv4.nordicplayer.service.offline.data.DownloadRequest
import se.tv4.nordicplayer.service.offline.data.VideoDownload
import se.tv4.nordicplayer.state.ErrorCategory
import se.tv4.nordicplayer.state.PlayApiException
import se.tv4.nordicplayer.state.UnauthorizedException
import se.tv4.nordicplayer.util.getUserAgentVersionData
import se.tv4.nordicplayer.util.newDefaultOkHttpClientBuilder
import se.tv4.nordicplayer.video.CastlabsLicense
import se.tv4.nordicplayer.video.ErrorType
import se.tv4.nordicplayer.video.VideoLoadErrorDetails
import se.tv4.nordicplayer.video.VideoLoadException
import se.tv4.nordicplayer.video.tracking.NpawTrackingMetadata
import se.tv4.nordicplayer.video.tracking.VideoTrackingMetadata
import timber.log.Timber

internal class VideoDownloadServiceImpl(
    private val playerConfig: PlayerConfig,
    clientConfig: ClientConfig,
    private val offlineConfig: OfflineConfig,
    private val device: PlaybackApiDevice
) : VideoDownloadService {

    /**
     * Also used to read error bodies when an HttpException is converted.
     */
    private val gson = GsonBuilder()
        .registerTypeAdapter(JSONObject::class.java, JSONObjectAdapter())
        .create()

    private val retrofit = Retrofit.Builder()
        .baseUrl(offlineConfig.endpointUrl)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .client(newDefaultOkHttpClientBuilder(getUserAgentVersionData(playerConfig, clientConfig)).build())
        .build()

    private val downloadApi: DownloadApi = retrofit.create(DownloadApi::class.java)

    @Throws(
        UnauthorizedException::class,
        VideoLoadException::class,
        HttpException::class,
        PlayApiException::class
    )
    override suspend fun load(
        downloadRequest: DownloadRequest
    ): VideoDownload {
        return try {
            // With no access token the header value is null, which Retrofit leaves out of the
            // request.
            val authorization = downloadRequest.accessToken?.let {
                AUTHORIZATION_BEARER + it
            }

            val response = downloadApi.getDownload(
                assetId = downloadRequest.assetId,
                service = playerConfig.playbackApiConfig.service,
                device = device.value,
                protocol = offlineConfig.protocol,
                drm = offlineConfig.drm,
                authorizationHeader = authorization
            )

            // A missing manifest URL throws VideoLoadException with ASSET_NOT_FOUND while this
            // object is being built. Because it is inside the try, it reaches the general catch
            // and is logged before propagating.
            VideoDownload(
                assetId = downloadRequest.assetId,
                manifestUrl = response.manifestUrl
                    ?: throw VideoLoadException(
                        details = VideoLoadErrorDetails(
                            assetId = downloadRequest.assetId,
                            category = ErrorCategory.INTEGRATION_ERROR,
                            errorType = ErrorType.ASSET_NOT_FOUND
                        ),
                        cause = Exception("No manifest URL")
                    ),
                castlabsLicense = response.license?.let {
                    // Built only when the response has license data; otherwise castlabsLicense is
                    // null.
                    CastlabsLicense(
                        url = it.castlabsServer,
                        token = it.castlabsToken
                    )
                },
                drmValidTo = parseDateStringToMillis(response.licenceExpires),
                playableUntil = parseDateStringToMillis(response.expires),
                videoTrackingMetadata = VideoTrackingMetadata(
                    npawTrackingMetadata = response.trackingData?.npawTrackingData?.let {
                        // NPAW metadata is null if either the tracking data or its NPAW part is
                        // absent.
                        NpawTrackingMetadata(
                            videoId = it.videoId,
                            videoTitle = it.videoTitle,
                            videoCategory = it.videoCategory
                        )
                    }
                )
            )
        } catch (e: HttpException) {
            // This clause comes before the general one, so HTTP errors are converted instead of
            // just logged.
            throw e.getPlayApiException(downloadRequest.assetId, gson)
        } catch (e: Exception) {
            // Reached by VideoLoadException, date parse errors and any other failure.
            Timber.e(e, "Extract response failed")
            throw e
        }
    }

    /**
     * Reads a timestamp with seconds and a zone offset, then places the local date-time in the
     * device's default zone to get epoch milliseconds. Null or blank input gives 0, and malformed
     * text throws DateTimeParseException.
     */
    private fun parseDateStringToMillis(dateStr: String?): Long {
        if (dateStr.isNullOrBlank()) {
            return 0
        }

        return LocalDateTime.parse(
            dateStr,
            DateTimeFormatter.ofPattern(DATE_TIME_FORMAT)
        ).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }

    companion object {
        private const val DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssX"
        /**
         * Includes the separating space before the token.
         */
        private const val AUTHORIZATION_BEARER = "Bearer "
    }
}
