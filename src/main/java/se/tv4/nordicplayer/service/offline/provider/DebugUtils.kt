/*
 * Debug helpers that log the tracks of a DownloadHelper through Timber: listSelections prints the
 * format chosen for each renderer of each period, and listTracks prints every available format.
 * Both read mapped track info, so they need a helper that has finished preparing.
 */
package se.tv4.nordicplayer.service.offline.provider

import androidx.media3.common.C
import androidx.media3.exoplayer.offline.DownloadHelper
import timber.log.Timber

/**
 * Labels audio, video and text renderers, logs each selection's format and ends each renderer with
 * a marker line; other renderer types get no label, but their selections are still logged.
 */
fun listSelections(helper: DownloadHelper) {
    Timber.d("offline - ListSelections")
    for (periodIndex in 0 until helper.periodCount) {
        val mappedTrackInfo = helper.getMappedTrackInfo(periodIndex)
        for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
            val selections = helper.getTrackSelections(periodIndex, rendererIndex)
            when (mappedTrackInfo.getRendererType(rendererIndex)) {
                C.TRACK_TYPE_AUDIO -> Timber.d("offline - AUDIO renderer!")
                C.TRACK_TYPE_VIDEO -> Timber.d("offline - VIDEO renderer!")
                C.TRACK_TYPE_TEXT -> Timber.d("offline - TEXT renderer!")
                else -> {}
            }
            for (selection in selections) {
                val format = selection.selectedFormat
                Timber.d("offline - selected format $format")
            }
            Timber.d("offline - ")
        }
    }
}

/**
 * Logs every format in every track group of every renderer and period, whether it is selected or
 * not.
 */
fun listTracks(helper: DownloadHelper) {
    Timber.d("offline - ListTracks")
    for (periodIndex in 0 until helper.periodCount) {
        val mappedTrackInfo = helper.getMappedTrackInfo(periodIndex)
        for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
            val tracks = mappedTrackInfo.getTrackGroups(rendererIndex)
            for (trackGroupIndex in 0 until tracks.length) {
                val trackGroup = tracks.get(trackGroupIndex)
                for (trackIndex in 0 until trackGroup.length) {
                    val trackFormat = trackGroup.getFormat(trackIndex)
                    Timber.d("offline - Format: $trackFormat")
                }
            }
        }
    }
}
