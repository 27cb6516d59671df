// Stand-in for Google Cast's RemoteMediaClient (play-services-cast-framework, not served by any registry here): the
// media channel of a cast session. There is no receiver device: the stand-in keeps the load, play, pause, seek, stop
// and track choice it is asked for, reports them as the receiver's status, and reports a status a test sets. It sends
// no progress ticks of its own.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.PendingResult;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteMediaClient {
    private static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private MediaLoadRequestData loadRequest;
    private MediaStatus mediaStatus;
    private long streamPosition;

    public abstract static class Callback {
        public void onStatusUpdated() {
        }

        public void onMetadataUpdated() {
        }

        public void onMediaError(MediaError mediaError) {
        }
    }

    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    public interface MediaChannelResult {
    }

    public PendingResult<MediaChannelResult> load(MediaLoadRequestData request) {
        loadRequest = request;
        streamPosition = request.getCurrentTime();
        boolean autoplay = request.getAutoplay() == null || request.getAutoplay();
        for (Callback callback : callbacks) {
            callback.onMetadataUpdated();
        }
        setMediaStatus(new MediaStatus(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED,
                null, null, null));
        return done();
    }

    public PendingResult<MediaChannelResult> load(MediaInfo mediaInfo, MediaLoadOptions options) {
        return load(new MediaLoadRequestData.Builder().setMediaInfo(mediaInfo).setAutoplay(options.getAutoplay())
                .setCurrentTime(options.getPlayPosition()).build());
    }

    public PendingResult<MediaChannelResult> play() {
        return changePlayerState(MediaStatus.PLAYER_STATE_PLAYING);
    }

    public PendingResult<MediaChannelResult> pause() {
        return changePlayerState(MediaStatus.PLAYER_STATE_PAUSED);
    }

    public PendingResult<MediaChannelResult> stop() {
        return changePlayerState(MediaStatus.PLAYER_STATE_IDLE);
    }

    /** A seek to the live edge leaves the position as it is: the stand-in receiver has no live edge of its own. */
    public PendingResult<MediaChannelResult> seek(MediaSeekOptions options) {
        if (mediaStatus != null && !options.isSeekToInfinite()) {
            streamPosition = options.getPosition();
            setMediaStatus(mediaStatus);
        }
        return done();
    }

    public PendingResult<MediaChannelResult> setActiveMediaTracks(long[] trackIds) {
        if (mediaStatus != null) {
            setMediaStatus(new MediaStatus(mediaStatus.getPlayerState(), trackIds, mediaStatus.getLiveSeekableRange(),
                    mediaStatus.getCustomData()));
        }
        return done();
    }

    public PendingResult<MediaChannelResult> requestStatus() {
        if (mediaStatus != null) {
            setMediaStatus(mediaStatus);
        }
        return done();
    }

    public MediaInfo getMediaInfo() {
        return loadRequest == null ? null : loadRequest.getMediaInfo();
    }

    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    public int getPlayerState() {
        return mediaStatus == null ? MediaStatus.PLAYER_STATE_IDLE : mediaStatus.getPlayerState();
    }

    public boolean hasMediaSession() {
        return getPlayerState() != MediaStatus.PLAYER_STATE_IDLE;
    }

    public boolean isLiveStream() {
        MediaInfo mediaInfo = getMediaInfo();
        return mediaInfo != null && mediaInfo.getStreamType() == MediaInfo.STREAM_TYPE_LIVE;
    }

    /** Position in milliseconds. */
    public long getApproximateStreamPosition() {
        return streamPosition;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public void registerCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public boolean addProgressListener(ProgressListener listener, long periodMs) {
        return true;
    }

    public void removeProgressListener(ProgressListener listener) {
    }

    // The receiver's side, for tests.

    /** The last load request the receiver was asked for, or null. */
    public MediaLoadRequestData getLoadRequest() {
        return loadRequest;
    }

    /** Makes the receiver report {@code status} to the status callbacks. */
    public void setMediaStatus(MediaStatus status) {
        mediaStatus = status;
        for (Callback callback : callbacks) {
            callback.onStatusUpdated();
        }
    }

    private PendingResult<MediaChannelResult> changePlayerState(int playerState) {
        if (mediaStatus != null) {
            setMediaStatus(new MediaStatus(playerState, mediaStatus.getActiveTrackIds(),
                    mediaStatus.getLiveSeekableRange(), mediaStatus.getCustomData()));
        }
        return done();
    }

    private static PendingResult<MediaChannelResult> done() {
        return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
        });
    }
}
