// Stand-in for Google Cast's MediaStatus (play-services-cast, not served by any registry here): the status the receiver
// reports for its media. A test builds one to make the stand-in receiver report it.
package com.google.android.gms.cast;

import org.json.JSONObject;

public class MediaStatus {
    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;
    public static final int PLAYER_STATE_LOADING = 5;

    private final int playerState;
    private final long[] activeTrackIds;
    private final MediaLiveSeekableRange liveSeekableRange;
    private final JSONObject customData;

    public MediaStatus(int playerState, long[] activeTrackIds, MediaLiveSeekableRange liveSeekableRange,
                       JSONObject customData) {
        this.playerState = playerState;
        this.activeTrackIds = activeTrackIds;
        this.liveSeekableRange = liveSeekableRange;
        this.customData = customData;
    }

    public int getPlayerState() {
        return playerState;
    }

    public long[] getActiveTrackIds() {
        return activeTrackIds;
    }

    public MediaLiveSeekableRange getLiveSeekableRange() {
        return liveSeekableRange;
    }

    public JSONObject getCustomData() {
        return customData;
    }
}
