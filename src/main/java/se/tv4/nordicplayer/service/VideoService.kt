/*
 * Declares the contract for fetching playback data: loading an asset's VideoPlayback, its SSAI
 * live-stream info and its DRM license. It also builds playbacks directly from a plain URL, from
 * offline fallback data or from a cast manifest. The companion picks which PlaybackApiDevice to
 * report from the device's form factor.
 */
package se.tv4.nordicplayer.service

import android.content.Context

import com.google.android.gms.common.util.DeviceProperties

import java.io.IOException

import retrofit2.HttpException

import se.tv4.nordicplayer.config.PlaybackApiDevice
import se.tv4.nordicplayer.player.OfflineFallbackData
import se.tv4.nordicplayer.state.UnauthorizedException
import se.tv4.nordicplayer.video.CastlabsLicense
import se.tv4.nordicplayer.video.SsaiStreamInfo
import se.tv4.nordicplayer.video.Video
import se.tv4.nordicplayer.video.VideoLoadException
import se.tv4.nordicplayer.video.VideoPlayback

public interface VideoService {

    @Throws(UnauthorizedException::class, VideoLoadException::class, HttpException::class)
    public suspend fun load(
        assetId: String,
        accessToken: String?,
        overrideProtocol: String? = null,
        consentString: () -> String
    ): VideoPlayback

    @Throws(IOException::class)
    public suspend fun loadLiveStreamInfo(
        streamInfoUrl: String,
    ): SsaiStreamInfo

    /**
     * The nullable return type allows a load that completes without a license.
     */
    @Throws(UnauthorizedException::class, HttpException::class)
    public suspend fun loadDrmLicense(
        assetId: String,
        accessToken: String?,
        overrideProtocol: String? = null
    ): CastlabsLicense?

    public fun newUrlVideoPlayback(accessToken: String?, url: String): VideoPlayback

    @Deprecated(message = "Use Player.startAsset and send in offlineFallbackData there instead - this method will not be exposed in the future")
    public fun newOfflineVideoPlayback(
        assetId: String,
        offlineFallbackData: OfflineFallbackData,
    ): VideoPlayback

    public fun newFallbackCastVideoPlayback(accessToken: String?, video: Video, manifestUrl: String): VideoPlayback

    public companion object {
        public fun deviceTypeFromContext(context: Context): PlaybackApiDevice {
            return when {
                // Tablet is checked before TV, so a device reporting both is ANDROID_TABLET, and a
                // device reporting neither is ANDROID.
                DeviceProperties.isTablet(context) -> PlaybackApiDevice.ANDROID_TABLET
                DeviceProperties.isTv(context) -> PlaybackApiDevice.ANDROID_TV
                else -> PlaybackApiDevice.ANDROID
            }
        }
    }
}
