package com.lansano.otpublishers.headless.gpp;

public final class GppEncoder {
    private GppEncoder() {
    }

    /** The value as a binary string of the given number of bits, most significant bit first. */
    public static String toBinaryString(long value, int bits) {
        StringBuilder binary = new StringBuilder(Long.toBinaryString(value));
        while (binary.length() < bits) {
            binary.insert(0, '0');
        }
        return binary.substring(binary.length() - bits);
    }
}
