// Stand-in for Google Cast's MediaSeekOptions (play-services-cast, not served by any registry here).
package com.google.android.gms.cast;

public class MediaSeekOptions {
    private final long position;
    private final boolean seekToInfinite;

    private MediaSeekOptions(long position, boolean seekToInfinite) {
        this.position = position;
        this.seekToInfinite = seekToInfinite;
    }

    /** Position in milliseconds. */
    public long getPosition() {
        return position;
    }

    /** Whether to seek to the live edge. */
    public boolean isSeekToInfinite() {
        return seekToInfinite;
    }

    public static class Builder {
        private long position;
        private boolean seekToInfinite;

        public Builder setPosition(long position) {
            this.position = position;
            return this;
        }

        public Builder setIsSeekToInfinite(boolean seekToInfinite) {
            this.seekToInfinite = seekToInfinite;
            return this;
        }

        public MediaSeekOptions build() {
            return new MediaSeekOptions(position, seekToInfinite);
        }
    }
}
