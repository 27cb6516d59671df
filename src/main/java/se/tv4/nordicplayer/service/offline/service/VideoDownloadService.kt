/*
 * Declares the contract for turning a DownloadRequest into a VideoDownload; load suspends and can
 * throw any of the four listed exception types.
 */
package se.tv4.nordicplayer.service.offline.service

import retrofit2.HttpException
import se.tv4.nordicplayer.service.offline.data.DownloadRequest
import se.tv4.nordicplayer.service.offline.data.VideoDownload
import se.tv4.nordicplayer.state.PlayApiException
import se.tv4.nordicplayer.state.UnauthorizedException
import se.tv4.nordicplayer.video.VideoLoadException

interface VideoDownloadService {
    @Throws(
        UnauthorizedException::class,
        VideoLoadException::class,
        HttpException::class,
        PlayApiException::class
    )
    suspend fun load(
        downloadRequest: DownloadRequest
    ): VideoDownload
}
