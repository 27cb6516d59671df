package com.lansano.otpublishers.headless.gpp;

import android.util.Base64;

import java.util.Map;

/**
 * Encodes bit fields the way the IAB strings (GPP sections, TCF) carry them: the bits in order, padded with zeros to
 * whole bytes, in URL-safe base64 without padding.
 */
public final class GppStringEncoder {
    private GppStringEncoder() {
    }

    public static String encode(Map<String, String> orderedFields) {
        StringBuilder bits = new StringBuilder();
        for (String value : orderedFields.values()) {
            bits.append(value);
        }
        return encodeBits(bits.toString());
    }

    public static String encodeBits(String bits) {
        byte[] bytes = new byte[(bits.length() + 7) / 8];
        for (int i = 0; i < bits.length(); i++) {
            if (bits.charAt(i) == '1') {
                bytes[i / 8] |= (byte) (0x80 >> (i % 8));
            }
        }
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
