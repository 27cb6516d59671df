/*
 * A null JSONObject and one with no keys both count as empty.
 */
package com.lansano.otpublishers.headless.Internal;

import org.json.JSONObject;

public final class JsonUtils {
    private JsonUtils() {
    }

    public static boolean isNullOrEmpty(JSONObject json) {
        return json == null || json.length() == 0;
    }
}
