/*
 * A null or zero-length string counts as empty; a blank string does not.
 */
package com.lansano.otpublishers.headless.Internal;

public final class StringUtils2 {
    private StringUtils2() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
