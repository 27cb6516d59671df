package com.lansano.otpublishers.headless.gpp;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GppFieldFilter {
    private GppFieldFilter() {
    }

    /** The fields named in the given order, leaving out those without a value. */
    public static Map<String, String> filter(Map<String, String> fields, String[] order) {
        Map<String, String> ordered = new LinkedHashMap<>();
        for (String name : order) {
            if (fields.get(name) != null) {
                ordered.put(name, fields.get(name));
            }
        }
        return ordered;
    }
}
