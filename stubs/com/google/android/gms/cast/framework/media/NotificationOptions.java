// Stand-in for Google Cast's NotificationOptions (play-services-cast-framework, not served by any registry here). The
// stand-in shows no media notification, so the builder takes the options and keeps nothing.
package com.google.android.gms.cast.framework.media;

import java.util.List;

public class NotificationOptions {
    private NotificationOptions() {
    }

    public static class Builder {
        public Builder setActions(List<String> actions, int[] compatActionIndices) {
            return this;
        }

        public Builder setTargetActivityClassName(String className) {
            return this;
        }

        public NotificationOptions build() {
            return new NotificationOptions();
        }
    }
}
