/*
 * Defines the casting contract: observable state is published as StateFlows that always hold a
 * current value, a few properties are read directly, and the commands start, control and end
 * playback on a remote device.
 */
package se.tv4.nordicplayer.player.cast

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import se.tv4.cc3.dto.cc3.MediaCastOptions
import se.tv4.cc3.dto.cc3.MediaTracks
import se.tv4.cc3.dto.cc3.VideoProgress
import se.tv4.nordicplayer.player.SeekPoint
import se.tv4.nordicplayer.state.SubtitleSize
import se.tv4.nordicplayer.video.ContentTime
import se.tv4.nordicplayer.video.StreamSwitchType
import se.tv4.nordicplayer.video.Video

interface CastProvider {
    val castDevices: StateFlow<List<CastDevice>>
    val castingDevice: StateFlow<CastDevice?>
    val connectionState: StateFlow<CastConnectionState>
    val playbackPosition: StateFlow<ContentTime?>
    val contentDuration: StateFlow<ContentTime?>
    val isPaused: StateFlow<Boolean>
    val castedVideo: StateFlow<Video?>
    val soundVolume: StateFlow<Float>
    val adImmunityRemaining: StateFlow<Long?>
    val videoProgress: StateFlow<VideoProgress?>
    /**
     * Typed as a plain Flow, so callers can only collect it and have no value to read
     * synchronously.
     */
    val shouldShowCastMiniController: Flow<Boolean>
    val canSeek: StateFlow<Boolean>
    val canPause: StateFlow<Boolean>
    val subtitleTracks: MediaTracks?
    val streamSwitchType: StreamSwitchType
    val isLive: Boolean

    fun cast(mediaCastOptions: MediaCastOptions)
    fun play()
    /**
     * Both seek overloads suspend, so callers must run them from a coroutine.
     */
    suspend fun seek(positionMs: Long)
    suspend fun seek(positionMs: Long, seekPoint: SeekPoint)
    fun pause()
    fun connect(device: CastDevice): Boolean
    /**
     * stopCasting defaults to true, so a bare disconnect() call passes true.
     */
    fun disconnect(stopCasting: Boolean = true): Boolean
    fun isCasting(assetId: String): Boolean
    fun endSession()
    fun setSoundVolume(volume: Float)
    fun setSubtitleTrack(trackId: Long?)
    fun setAudioTrack(trackId: Long)
    fun setSubtitleSize(subtitleSize: SubtitleSize)
}
