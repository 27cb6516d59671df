package com.lansano.otpublishers.headless.Internal;

import com.lansano.otpublishers.headless.gpp.GppEncoder;
import com.lansano.otpublishers.headless.gpp.GppStringEncoder;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Builds the IAB TCF v2 TC string (core segment) of the consent given.
 */
public final class TcfEncoder {
    private TcfEncoder() {
    }

    /**
     * @param tcf the "tcf" part of the consent configuration: cmpId, cmpVersion, vendorListVersion, policyVersion,
     *            publisherCC
     * @param purposes the IAB purposes (1-24) consented to
     * @param vendors the IAB vendor ids consented to
     */
    public static String encode(JSONObject tcf, Set<Integer> purposes, Set<Integer> vendors, String language,
                                long nowMs) {
        int maxVendorId = vendors.isEmpty() ? 0 : Collections.max(vendors);
        StringBuilder bits = new StringBuilder()
                .append(GppEncoder.toBinaryString(2, 6))
                .append(GppEncoder.toBinaryString(nowMs / 100, 36))
                .append(GppEncoder.toBinaryString(nowMs / 100, 36))
                .append(GppEncoder.toBinaryString(tcf.optInt("cmpId"), 12))
                .append(GppEncoder.toBinaryString(tcf.optInt("cmpVersion"), 12))
                .append(GppEncoder.toBinaryString(1, 6))
                .append(letters(language))
                .append(GppEncoder.toBinaryString(tcf.optInt("vendorListVersion"), 12))
                .append(GppEncoder.toBinaryString(tcf.optInt("policyVersion"), 6))
                // service specific, standard texts, no special features
                .append("10").append(GppEncoder.toBinaryString(0, 12))
                .append(bitField(purposes, 24))
                // no legitimate interest transparency, purpose one treatment off
                .append(GppEncoder.toBinaryString(0, 24)).append('0')
                .append(letters(tcf.optString("publisherCC", "AA")))
                .append(GppEncoder.toBinaryString(maxVendorId, 16)).append('0').append(bitField(vendors, maxVendorId))
                // no vendor legitimate interests, no publisher restrictions
                .append(GppEncoder.toBinaryString(0, 16)).append('0').append(GppEncoder.toBinaryString(0, 12));
        return GppStringEncoder.encodeBits(bits.toString());
    }

    private static String letters(String code) {
        String upper = code.toUpperCase(Locale.ROOT);
        return GppEncoder.toBinaryString(upper.charAt(0) - 'A', 6) + GppEncoder.toBinaryString(upper.charAt(1) - 'A', 6);
    }

    private static String bitField(Set<Integer> ids, int length) {
        StringBuilder bits = new StringBuilder();
        for (int id = 1; id <= length; id++) {
            bits.append(ids.contains(id) ? '1' : '0');
        }
        return bits.toString();
    }
}
