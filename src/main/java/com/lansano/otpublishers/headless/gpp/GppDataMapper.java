package com.lansano.otpublishers.headless.gpp;

import android.content.Context;

import com.lansano.otpublishers.headless.Internal.Constants.PreferenceKeys;
import com.lansano.otpublishers.headless.Internal.StringUtils2;
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps the consent of the groups that the GPP data names (categoryIds) to GPP field values.
 */
public final class GppDataMapper {
    private final Context context;
    private final OTPublishersHeadlessSDK sdk;

    public GppDataMapper(Context context) {
        this.context = context;
        this.sdk = new OTPublishersHeadlessSDK(context);
    }

    /**
     * Whether the GPP string of a section is not computed: true unless the GPP data lists the section in "sections".
     */
    public boolean shouldSkipSection(String section) {
        JSONArray sections = null;
        try {
            sections = new JSONObject(context.getSharedPreferences(
                    "com.lansano.otpublishers.headless.preferenceOTT_DEFAULT_USER", Context.MODE_PRIVATE)
                    .getString(PreferenceKeys.GPP_SERVER_DATA, "{}")).optJSONArray("sections");
        } catch (org.json.JSONException ignored) {
            // no GPP data: every section is left alone
        }
        for (int i = 0; sections != null && i < sections.length(); i++) {
            if (section.equals(sections.optString(i))) {
                return false;
            }
        }
        return true;
    }

    /** Whether the group is one the user was asked about (a notice was given). */
    public boolean hasCategory(String groupId) {
        return !StringUtils2.isNullOrEmpty(groupId) && sdk.getConsentStatusForGroupId(groupId) >= 0;
    }

    /** GPP opt-out value of a group: 0 not applicable, 1 opted out, 2 did not opt out. */
    public int getOptOutStatus(String groupId) {
        if (!hasCategory(groupId)) {
            return 0;
        }
        return sdk.getConsentStatusForGroupId(groupId) == 1 ? 2 : 1;
    }

    public static int toBit(boolean value) {
        return value ? 1 : 0;
    }

    /** The fields' values in the given order, two bits each. */
    public static StringBuilder encodeFields(Map<String, Integer> fields, String[] order) {
        StringBuilder bits = new StringBuilder();
        for (String name : order) {
            Integer value = fields.get(name);
            bits.append(GppEncoder.toBinaryString(value == null ? 0 : value, 2));
        }
        return bits;
    }
}
