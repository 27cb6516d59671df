// Stand-in for Google Cast's seekable range of live media (play-services-cast, not served by any registry here).
package com.google.android.gms.cast;

public class MediaLiveSeekableRange {
    private final long startTime;
    private final long endTime;
    private final boolean liveDone;
    private final boolean movingWindow;

    public MediaLiveSeekableRange(long startTime, long endTime, boolean liveDone, boolean movingWindow) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.liveDone = liveDone;
        this.movingWindow = movingWindow;
    }

    /** Start in milliseconds. */
    public long getStartTime() {
        return startTime;
    }

    /** End in milliseconds. */
    public long getEndTime() {
        return endTime;
    }

    public boolean isLiveDone() {
        return liveDone;
    }

    public boolean isMovingWindow() {
        return movingWindow;
    }
}
