/*
 * Builds the GPP section string for the US national template from saved server configuration and
 * current category consent, then stores it in preferences. storeString is the entry point: it asks
 * GppDataMapper whether the "USNATIONAL" section is skipped, calls buildGppString, and writes a
 * non-empty result under a fixed key. buildGppString reads the stored server JSON and maps each
 * configured category ID to notice flags and opt-out statuses through GppDataMapper. It packs them
 * into binary fields with GppEncoder and hands an ordered field list to GppFieldFilter and
 * GppStringEncoder.
 */
package com.lansano.otpublishers.headless.gpp.templates;

import android.content.Context;
import android.content.SharedPreferences;

import com.lansano.otpublishers.headless.Internal.Helper.ContextChecker;
import com.lansano.otpublishers.headless.Internal.Helper.LogHelper;
import com.lansano.otpublishers.headless.Internal.JsonUtils;
import com.lansano.otpublishers.headless.Internal.Log.OTLogger;
import com.lansano.otpublishers.headless.Internal.Preferences.PreferenceWriter;
import com.lansano.otpublishers.headless.Internal.Preferences.ProfilePreferences;
import com.lansano.otpublishers.headless.Internal.StringUtils2;
import com.lansano.otpublishers.headless.gpp.GppConfigLoader;
import com.lansano.otpublishers.headless.gpp.GppDataMapper;
import com.lansano.otpublishers.headless.gpp.GppEncoder;
import com.lansano.otpublishers.headless.gpp.GppFieldFilter;
import com.lansano.otpublishers.headless.gpp.GppStringEncoder;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility helper to calculate and build the full US NATIONAL GPP consent string.
 */
public final class UsNationalGppTemplate {
    /**
     * Used for every preferences read and write and passed to each helper; both methods
     * dereference it, so it must not be null.
     */
    public final Context context;

    public UsNationalGppTemplate(final Context context) {
        this.context = context;
    }

    /**
     * Any exception from mapping, parsing or encoding is logged and swallowed here, so a failure
     * leaves the previously stored value unchanged; an empty result is also not written, for the
     * same effect.
     */
    public final void storeString() {
        try {
            GppDataMapper gppDataMapper = new GppDataMapper(context);
            if (!gppDataMapper.shouldSkipSection("USNATIONAL")) {
                String gppString = buildGppString();
                OTLogger.log("OneTrust", 4, "Gpp - US NATIONAL String : " + gppString);
                if (!StringUtils2.isNullOrEmpty(gppString)) {
                    new PreferenceWriter(context).putString("IABGPP_7_String", gppString);
                }
            }
        } catch (Exception e) {
            OTLogger.log("OneTrust", 6, "computeUSNationalString failed:" + e);
        }
    }

    public final String buildGppString() throws JSONException {
        final Context context = this.context;
        // The default-user store is always opened: it supplies the active profile ID when
        // multi-profile is on and is the data source otherwise.
        final SharedPreferences sharedPreferences = context.getSharedPreferences("com.lansano.otpublishers.headless.preferenceOTT_DEFAULT_USER", Context.MODE_PRIVATE);
        final SharedPreferences preferences;
        final String activeProfileId;
        final boolean z;

        // With multi-profile on, server data is read from the active profile's preferences, and a
        // missing ID falls back to the empty string; z then selects which store the read below
        // uses.
        if (ContextChecker.isMultiProfileEnabled(context)) {
            activeProfileId = sharedPreferences.getString("OT_ACTIVE_PROFILE_ID", "");
            preferences = new ProfilePreferences(context, sharedPreferences, activeProfileId);
            z = true;
        } else {
            preferences = null;
            z = false;
        }

        new GppConfigLoader(context);
        // A missing key yields "", which becomes an empty JSON object and so an empty result.
        final String string = (z ? preferences : sharedPreferences).getString("OT_GPP_SERVER_DATA", "");

        JSONObject gppJSON;
        if (StringUtils2.isNullOrEmpty(string)) {
            gppJSON = new JSONObject();
        } else {
            // Malformed stored JSON is logged and treated like no data, so the method returns ""
            // instead of throwing.
            try {
                gppJSON = new JSONObject(string);
            } catch (JSONException e) {
                LogHelper.log("GPPStringHandlergetGppData failed :", e, "OneTrust", 6);
                gppJSON = new JSONObject();
            }
        }

        // Without category IDs nothing can be mapped, so no section string is produced.
        if (!gppJSON.has("categoryIds")) {
            return "";
        }

        // getJSONObject throws JSONException if categoryIds is not an object; that propagates to
        // the catch in storeString.
        final JSONObject categories = gppJSON.getJSONObject("categoryIds");
        JSONObject general = new JSONObject();

        // general is optional; when absent or empty it stays an empty object, so every optBoolean
        // below reads false and the child, sensitive-data and MSPA values all stay 0.
        if (gppJSON.has("general")) {
            final JSONObject general2 = gppJSON.getJSONObject("general");
            if (!JsonUtils.isNullOrEmpty(general2)) {
                general = gppJSON.getJSONObject("general");
            }
        }

        if (JsonUtils.isNullOrEmpty(categories)) {
            return "";
        }

        final GppDataMapper gppDataMapper = new GppDataMapper(this.context);

        // A notice flag is 1 when hasCategory accepts the configured ID; optString gives "" for a
        // missing key, so the flag then rests on how hasCategory treats an empty ID.
        final int n = gppDataMapper.hasCategory(categories.optString("sharePI")) ? 1 : 0;
        final int n2 = gppDataMapper.hasCategory(categories.optString("salePI")) ? 1 : 0;
        final int n3 = gppDataMapper.hasCategory(categories.optString("targetedAd")) ? 1 : 0;

        // Opt-out statuses come straight from GppDataMapper and are later each packed with width
        // 2.
        final int i = gppDataMapper.getOptOutStatus(categories.optString("salePI"));
        final int j = gppDataMapper.getOptOutStatus(categories.optString("sharePI"));
        final int k = gppDataMapper.getOptOutStatus(categories.optString("targetedAd"));
        final int l = gppDataMapper.getOptOutStatus(categories.optString("personalData"));
        int n4 = 0;
        int m;
        // Child consent statuses are looked up only when knownChildApplicable is true; otherwise
        // both stay 0.
        if (general.optBoolean("knownChildApplicable")) {
            m = gppDataMapper.getOptOutStatus(categories.optString("personalDataConsentAboveAge"));
            n4 = gppDataMapper.getOptOutStatus(categories.optString("personalDataConsentBelowAge"));
        } else {
            m = 0;
        }

        final HashMap<String, Integer> knownChildConsentRequirementsMap = new HashMap<>();
        knownChildConsentRequirementsMap.put("knownChildSell", m);
        knownChildConsentRequirementsMap.put("knownChildShare", n4);
        final StringBuilder knownChildConsentRequirements = new StringBuilder();

        // The array fixes the order sell then share; both map values are boxed ints, so the null
        // check always passes and two width-2 fields are always appended, e.g. 0 and 0 when child
        // consent does not apply.
        for (String str : new String[]{"knownChildSell", "knownChildShare"}) {
            if (knownChildConsentRequirementsMap.get(str) != null) {
                knownChildConsentRequirements.append(GppEncoder.toBinaryString(knownChildConsentRequirementsMap.get(str), 2));
            }
        }

        // All twelve sensitive-category statuses default to 0 and are read only when
        // sensitiveDataProcessApplicable is true.
        int n5=0, n6=0, n7=0, n8=0, n9=0, n10=0, n11=0, n12=0, n13=0, n14=0, n15=0, n16=0;
        if (general.optBoolean("sensitiveDataProcessApplicable")) {
            n5 = gppDataMapper.getOptOutStatus(categories.optString("race"));
            n6 = gppDataMapper.getOptOutStatus(categories.optString("religion"));
            n7 = gppDataMapper.getOptOutStatus(categories.optString("health"));
            n8 = gppDataMapper.getOptOutStatus(categories.optString("sexualOrientation"));
            n9 = gppDataMapper.getOptOutStatus(categories.optString("immigration"));
            n10 = gppDataMapper.getOptOutStatus(categories.optString("genetic"));
            n11 = gppDataMapper.getOptOutStatus(categories.optString("biometric"));
            n12 = gppDataMapper.getOptOutStatus(categories.optString("geolocation"));
            n13 = gppDataMapper.getOptOutStatus(categories.optString("sensitivePI"));
            n14 = gppDataMapper.getOptOutStatus(categories.optString("sensitiveSI"));
            n15 = gppDataMapper.getOptOutStatus(categories.optString("unionMembership"));
            n16 = gppDataMapper.getOptOutStatus(categories.optString("communication"));
        }

        final HashMap<String, Integer> sensitiveDataOptOutMap = new HashMap<>();
        sensitiveDataOptOutMap.put("sdp1", n5);
        sensitiveDataOptOutMap.put("sdp2", n6);
        sensitiveDataOptOutMap.put("sdp3", n7);
        sensitiveDataOptOutMap.put("sdp4", n8);
        sensitiveDataOptOutMap.put("sdp5", n9);
        sensitiveDataOptOutMap.put("sdp6", n10);
        sensitiveDataOptOutMap.put("sdp7", n11);
        sensitiveDataOptOutMap.put("sdp8", n12);
        sensitiveDataOptOutMap.put("sdp9", n13);
        sensitiveDataOptOutMap.put("sdp10", n14);
        sensitiveDataOptOutMap.put("sdp11", n15);
        sensitiveDataOptOutMap.put("sdp12", n16);

        // The key array, not the HashMap, fixes the order sdp1 to sdp12 that encodeFields uses,
        // and so each category's position in the field.
        StringBuilder a = GppDataMapper.encodeFields(sensitiveDataOptOutMap, new String[]{"sdp1", "sdp2", "sdp3", "sdp4", "sdp5", "sdp6", "sdp7", "sdp8", "sdp9", "sdp10", "sdp11", "sdp12"});
        // Any sensitive category with a value set turns the sensitive data notices on
        final int i2 = a.toString().contains("1") ? 1 : 0;

        // mspaOptionMode matters only when isMSPAEnabled is true: "Opt-Out" gives o = toBit(true)
        // and n17 = toBit(false), any other non-empty value swaps them, and an empty value leaves
        // both 0.
        final boolean optBoolean = general.optBoolean("isMSPAEnabled");
        final int a$ = GppDataMapper.toBit(optBoolean);
        int o = 0;
        int n17 = 0;

        if (optBoolean) {
            final String optString = general.optString("mspaOptionMode");
            if (!StringUtils2.isNullOrEmpty(optString)) {
                final boolean equals = "Opt-Out".equals(optString);
                o = GppDataMapper.toBit(equals);
                n17 = GppDataMapper.toBit(!equals);
            }
        }

        // Every value is already a binary string keyed by field name; sharingOptOutNotice is built
        // from the same sharePI flag n as sharingNotice.
        final HashMap<String, String> componentValuesMap = new HashMap<>();
        componentValuesMap .put("Version", GppEncoder.toBinaryString(1, 6));
        componentValuesMap .put("sharingNotice", GppEncoder.toBinaryString(n, 2));
        componentValuesMap .put("saleOptOutNotice", GppEncoder.toBinaryString(n2, 2));
        componentValuesMap .put("sharingOptOutNotice", GppEncoder.toBinaryString(n, 2));
        componentValuesMap .put("targetingAdNotice", GppEncoder.toBinaryString(n3, 2));
        componentValuesMap .put("sensitiveDataProcessingNotice", GppEncoder.toBinaryString(i2, 2));
        componentValuesMap .put("sensitiveDataLimitNotice", GppEncoder.toBinaryString(i2, 2));
        componentValuesMap .put("saleOptOut", GppEncoder.toBinaryString(i, 2));
        componentValuesMap .put("sharingOptOut", GppEncoder.toBinaryString(j, 2));
        componentValuesMap .put("targetOptOut", GppEncoder.toBinaryString(k, 2));
        componentValuesMap .put("personalData", GppEncoder.toBinaryString(l, 2));
        componentValuesMap .put("knownChildApplicable", knownChildConsentRequirements.toString());
        componentValuesMap .put("sensitiveDataOptOut", a.toString());
        componentValuesMap .put("mspaCovered", GppEncoder.toBinaryString(a$, 2));
        componentValuesMap .put("mspaOptOutMode", GppEncoder.toBinaryString(o, 2));
        componentValuesMap .put("mspaServiceProvMode", GppEncoder.toBinaryString(n17, 2));

        // This array, not the map, decides the output order; knownChildApplicable sits after
        // sensitiveDataOptOut and before personalData, so reordering names here changes the
        // encoded bits.
        final String[] fields = {"Version", "sharingNotice", "saleOptOutNotice", "sharingOptOutNotice", "targetingAdNotice", "sensitiveDataProcessingNotice", "sensitiveDataLimitNotice", "saleOptOut", "sharingOptOut", "targetOptOut", "sensitiveDataOptOut", "knownChildApplicable", "personalData", "mspaCovered", "mspaOptOutMode", "mspaServiceProvMode"};
        return GppStringEncoder.encode(GppFieldFilter.filter(componentValuesMap, fields));
    }
}
