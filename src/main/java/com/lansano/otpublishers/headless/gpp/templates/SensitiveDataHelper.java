package com.lansano.otpublishers.headless.gpp.templates;

import com.lansano.otpublishers.headless.gpp.GppDataMapper;

import java.util.HashMap;

import org.json.JSONObject;

final class SensitiveDataHelper {
    private static final String[] CATEGORIES = {"race", "religion", "health", "sexualOrientation", "immigration",
            "genetic", "biometric", "geolocation"};

    private SensitiveDataHelper() {
    }

    /**
     * The sensitive data opt-out field: the opt-out of each sensitive category, two bits each, all 0 when
     * sensitive data processing does not apply.
     */
    static StringBuilder buildSensitiveDataOptOut(JSONObject general, JSONObject categories, GppDataMapper mapper) {
        HashMap<String, Integer> optOuts = new HashMap<>();
        String[] fields = new String[CATEGORIES.length];
        for (int i = 0; i < CATEGORIES.length; i++) {
            fields[i] = "sdp" + (i + 1);
            optOuts.put(fields[i], general.optBoolean("sensitiveDataProcessApplicable")
                    ? mapper.getOptOutStatus(categories.optString(CATEGORIES[i])) : 0);
        }
        return GppDataMapper.encodeFields(optOuts, fields);
    }
}
