// Stand-in for Google Cast's MediaLoadOptions (play-services-cast, not served by any registry here).
package com.google.android.gms.cast;

public class MediaLoadOptions {
    private final boolean autoplay;
    private final long playPosition;

    private MediaLoadOptions(boolean autoplay, long playPosition) {
        this.autoplay = autoplay;
        this.playPosition = playPosition;
    }

    public boolean getAutoplay() {
        return autoplay;
    }

    public long getPlayPosition() {
        return playPosition;
    }

    /**
     * Unlike the Cast library's builder, this one sets only autoplay and play position, not
     * playback rate or custom data.
     */
    public static class Builder {
        private boolean autoplay = true;
        private long playPosition;

        public Builder setAutoplay(boolean autoplay) {
            this.autoplay = autoplay;
            return this;
        }

        public Builder setPlayPosition(long playPosition) {
            this.playPosition = playPosition;
            return this;
        }

        public MediaLoadOptions build() {
            return new MediaLoadOptions(autoplay, playPosition);
        }
    }
}
