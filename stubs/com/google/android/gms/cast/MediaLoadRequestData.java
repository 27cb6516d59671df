// Stand-in for Google Cast's MediaLoadRequestData (play-services-cast, not served by any registry here): a load request
// for the receiver, with the sender's custom data.
package com.google.android.gms.cast;

import org.json.JSONObject;

public class MediaLoadRequestData {
    private final MediaInfo mediaInfo;
    private final Boolean autoplay;
    private final long currentTime;
    private final JSONObject customData;

    private MediaLoadRequestData(Builder builder) {
        mediaInfo = builder.mediaInfo;
        autoplay = builder.autoplay;
        currentTime = builder.currentTime;
        customData = builder.customData;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public Boolean getAutoplay() {
        return autoplay;
    }

    /** Start position in milliseconds. */
    public long getCurrentTime() {
        return currentTime;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    /**
     * Unlike the Cast library's builder, this one cannot set queue data, active track IDs,
     * playback rate or credentials. A request carries only media, autoplay, start time and custom
     * data.
     */
    public static class Builder {
        private MediaInfo mediaInfo;
        private Boolean autoplay = true;
        private long currentTime;
        private JSONObject customData;

        public Builder setMediaInfo(MediaInfo mediaInfo) {
            this.mediaInfo = mediaInfo;
            return this;
        }

        public Builder setAutoplay(Boolean autoplay) {
            this.autoplay = autoplay;
            return this;
        }

        public Builder setCurrentTime(long currentTime) {
            this.currentTime = currentTime;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            this.customData = customData;
            return this;
        }

        public MediaLoadRequestData build() {
            return new MediaLoadRequestData(this);
        }
    }
}
