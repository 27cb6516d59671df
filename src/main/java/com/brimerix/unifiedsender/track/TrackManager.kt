/*
 * Reads and changes the media tracks of the currently connected Cast media client. The session
 * manager sets that client through connect and disconnect. While no client is set, queries return
 * null and setters have no effect. Queries convert Cast MediaTrack entries into Track values and
 * filter them by type or by active IDs. Setters rebuild the whole active-ID list, so choosing an
 * audio track keeps the active text track and vice versa.
 */
package com.brimerix.unifiedsender.track

import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.brimerix.unifiedsender.Options
import com.brimerix.unifiedsender.constants.TrackTypes
import com.brimerix.unifiedsender.dto.ActiveTracks
import com.brimerix.unifiedsender.dto.Track
import com.brimerix.unifiedsender.dto.Tracks

class TrackManager(private val options: Options) {
    private var remoteMediaClient: RemoteMediaClient? = null
    /**
     * Compared against the lowercased language, so "OFF" or "None" also count as disabled.
     */
    private val disabledTracks = listOf("off", "none")

    /**
     * First exact, case-sensitive match wins; a null list yields null.
     */
    private fun findTrackByLanguage(tracks: List<Track>?, language: String): Track? {
        if (tracks != null) {
            for (track in tracks) {
                if (track.language == language) {
                    return track
                }
            }
        }
        return null
    }

    /**
     * Same first-match rule as findTrackByLanguage, applied to names.
     */
    private fun findTrackByName(tracks: List<Track>?, name: String): Track? {
        if (tracks != null) {
            for (track in tracks) {
                if (track.name == name) {
                    return track
                }
            }
        }
        return null
    }

    private fun isDisabledTrack(track: Track): Boolean {
        return disabledTracks.contains(track.language.lowercase())
    }

    internal fun connect(remoteMediaClient: RemoteMediaClient?) {
        this.remoteMediaClient = remoteMediaClient
    }

    internal fun disconnect() {
        this.remoteMediaClient = null
    }

    /**
     * Returns null when there is no client, media info or track list. IDs become strings, a
     * missing language becomes "und" and a missing name becomes "Unknown".
     */
    internal fun getAllTracks(): List<Track>? {
        if (remoteMediaClient == null) return null
        return remoteMediaClient!!.mediaInfo?.mediaTracks?.map {
            val type: TrackTypes =
                    when (it.type) {
                        MediaTrack.TYPE_AUDIO -> TrackTypes.Audio
                        MediaTrack.TYPE_TEXT -> TrackTypes.Text
                        MediaTrack.TYPE_VIDEO -> TrackTypes.Video
                        else -> TrackTypes.Unknown
                    }
            Track(
                id = it.id.toString(),
                type,
                language = it.language ?: "und",
                name = it.name ?: "Unknown",
            )
        }
    }

    /**
     * Returns null rather than an empty list when nothing is active. For example, active IDs [2]
     * with tracks 1, 2 and 3 yields only track 2.
     */
    fun getActiveTracks(): List<Track>? {
        val activeTrackIds = this.remoteMediaClient?.mediaStatus?.activeTrackIds?.map { it.toString() }
        if (activeTrackIds.isNullOrEmpty()) return null
        else {
            return this.getAllTracks()?.filter { activeTrackIds.contains(it.id) }
        }
    }

    fun getAudioTracks(): List<Track>? {
        return this.getAllTracks()?.filter { it.type == TrackTypes.Audio }
    }

    /**
     * Appends a synthetic "Off" track with id "1000" only when addOffTextTrack is set, the list is
     * non-empty, and no track already has language "off". A null or empty list is returned
     * unchanged.
     */
    fun getTextTracks(): List<Track>? {
        var textTracks = this.getAllTracks()?.filter { it.type == TrackTypes.Text }

        if (!textTracks.isNullOrEmpty() && textTracks.size > 0) {
            val offTrack = textTracks.find { it.language.lowercase() == "off" }
            if (offTrack == null) {
                if (this.options.addOffTextTrack) {
                    val mutableList = mutableListOf<Track>()
                    mutableList += textTracks
                    val newOffTrack = Track("1000", TrackTypes.Text, "off", "Off")
                    mutableList += newOffTrack
                    textTracks = mutableList
                }
            }
        }

        return textTracks
    }

    /**
     * Returns null only when audio, text and active lookups are all null. active stays null unless
     * an audio or text track is currently active.
     */
    fun getTracks(): Tracks? {
        val audioTracks: List<Track>? = this.getAudioTracks()
        val textTracks: List<Track>? = this.getTextTracks()
        val activeTrackAudio: Track? =
                this.getActiveTracks()?.firstOrNull { it.type == TrackTypes.Audio }
        val activeTrackText: Track? =
                this.getActiveTracks()?.firstOrNull { it.type == TrackTypes.Text }
        val activeTracks =
                if (activeTrackAudio != null || activeTrackText != null) 
                    ActiveTracks(activeTrackAudio, activeTrackText) 
                else null
        if (
                audioTracks != null ||
                        textTracks != null ||
                        getActiveTracks() != null
        ) {
            return Tracks(
                    audioTracks,
                    textTracks,
                    active = activeTracks
            )
        }
        return null
    }

    fun getVideoTracks(): List<Track>? {
        return this.getAllTracks()?.filter { it.type == TrackTypes.Video }
    }

    /**
     * Non-audio tracks are ignored. A disabled track sends only the active text ID, which turns
     * audio off. The audio list is checked for existence, not for containing this track. The id
     * must parse as a Long.
     */
    fun setAudioTrack(track: Track) {
        if (track.type != TrackTypes.Audio) return
        val trackIds = mutableListOf<Long>()
        if (!this.isDisabledTrack(track)) {
            this.getAudioTracks() ?: return
            trackIds += track.id.toLong()
        }
        val activeTextTrack = this.getActiveTracks()?.firstOrNull { it.type == TrackTypes.Text }
        activeTextTrack?.let { trackIds += it.id.toLong() }
        this.remoteMediaClient?.setActiveMediaTracks(trackIds.toLongArray())
    }

    /**
     * Does nothing when no audio track has this language.
     */
    fun setAudioTrackByLanguage(language: String) {
        val track = findTrackByLanguage(this.getAudioTracks(), language)
        if (track != null) {
            this.setAudioTrack(track)
        }
    }

    /**
     * Does nothing when no audio track has this name.
     */
    fun setAudioTrackByName(name: String) {
        val track = findTrackByName(this.getAudioTracks(), name)
        if (track != null) {
            this.setAudioTrack(track)
        }
    }

    /**
     * A null or disabled track clears the text selection while keeping the active audio track. For
     * example, the synthetic Off track with id "1000" sends only the audio ID, never 1000. The
     * type check applies only to tracks that are being enabled.
     */
    fun setTextTrack(track: Track?) {
        val trackIds = mutableListOf<Long>()
        if (track == null || this.isDisabledTrack(track)) {
            // Disable
        } else {
            if (track.type != TrackTypes.Text) return
            this.getTextTracks() ?: return
            trackIds += track.id.toLong()
        }
        val activeAudioTrack = this.getActiveTracks()?.firstOrNull { it.type == TrackTypes.Audio }
        activeAudioTrack?.let { trackIds += it.id.toLong() }
        this.remoteMediaClient?.setActiveMediaTracks(trackIds.toLongArray())
    }

    /**
     * A null language or no match disables text tracks, unlike the audio setters, which then leave
     * everything unchanged.
     */
    fun setTextTrackByLanguage(language: String?) {
        var track: Track? = null
        if (language != null) {
            track = findTrackByLanguage(this.getTextTracks(), language)
        }
        this.setTextTrack(track)
    }

    /**
     * Follows the same rule as setTextTrackByLanguage: no name or no match turns text off.
     */
    fun setTextTrackByName(name: String?) {
        var track: Track? = null
        if (name != null) {
            track = findTrackByName(this.getTextTracks(), name)
        }
        this.setTextTrack(track)
    }
}
