/*
 * Builds the GPP section string for the Utah template and stores it, following the same path as
 * the national template with a smaller field set. storeString checks
 * GppDataMapper.shouldSkipSection("UCPA"), calls buildGppString and writes only a non-empty
 * result. buildGppString reads stored server JSON, turns configured category IDs into notice flags
 * and opt-out statuses, packs them with GppEncoder and encodes an ordered field list through
 * GppFieldFilter and GppStringEncoder.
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
 * Utility helper to calculate and build the full UCPA (Utah) GPP consent string.
 */
public final class UtahGppTemplate {
    /**
     * Used for every preferences read and write and passed to each helper; both methods
     * dereference it.
     */
    public final Context context;

    public UtahGppTemplate(final Context context) {
        this.context = context;
    }

    /**
     * Exceptions are logged and swallowed, and an empty result is skipped, so either case keeps
     * whatever string was stored before.
     */
    public final void storeString() {
        try {
            GppDataMapper gppDataMapper = new GppDataMapper(context);
            if (!gppDataMapper.shouldSkipSection("UCPA")) {
                String gppString = buildGppString();
                OTLogger.log("OneTrust", 4, "Gpp - UCPA (Utah) String : " + gppString);
                if (!StringUtils2.isNullOrEmpty(gppString)) {
                    new PreferenceWriter(context).putString("IABGPP_11_String", gppString);
                }
            }
        } catch (Exception e) {
            OTLogger.log("OneTrust", 6, "computeUtahString failed:" + e);
        }
    }

    public final String buildGppString() throws JSONException {
        final Context context = this.context;
        final SharedPreferences sharedPreferences = context.getSharedPreferences("com.lansano.otpublishers.headless.preferenceOTT_DEFAULT_USER", Context.MODE_PRIVATE);
        final SharedPreferences preferences;
        final String activeProfileId;
        final boolean z;

        // With multi-profile on, server data comes from the active profile's preferences, with ""
        // as the fallback ID; otherwise z routes the read to the default store.
        if (ContextChecker.isMultiProfileEnabled(context)) {
            activeProfileId = sharedPreferences.getString("OT_ACTIVE_PROFILE_ID", "");
            preferences = new ProfilePreferences(context, sharedPreferences, activeProfileId);
            z = true;
        } else {
            preferences = null;
            z = false;
        }

        new GppConfigLoader(context);
        final String string = (z ? preferences : sharedPreferences).getString("OT_GPP_SERVER_DATA", "");

        JSONObject gppJSON;
        if (StringUtils2.isNullOrEmpty(string)) {
            gppJSON = new JSONObject();
        } else {
            // Bad stored JSON is logged and replaced by an empty object, which leads to an empty
            // result instead of an exception.
            try {
                gppJSON = new JSONObject(string);
            } catch (JSONException e) {
                LogHelper.log("GPPStringHandlergetGppData failed :", e, "OneTrust", 6);
                gppJSON = new JSONObject();
            }
        }

        // No categoryIds means nothing to map, so "" is returned and storeString writes nothing.
        if (!gppJSON.has("categoryIds")) {
            return "";
        }

        // getJSONObject throws JSONException when categoryIds is not an object; storeString
        // catches it.
        final JSONObject categories = gppJSON.getJSONObject("categoryIds");
        JSONObject general = new JSONObject();

        // A missing or empty general block leaves an empty object, so all optBoolean reads below
        // give false.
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

        // sharingNotice is 1 if either the salePI or the targetedAd category is accepted by
        // hasCategory, e.g. only targetedAd configured still gives 1.
        final int n = gppDataMapper.hasCategory(categories.optString("salePI"))
                || gppDataMapper.hasCategory(categories.optString("targetedAd")) ? 1 : 0;

        final int n2 = gppDataMapper.hasCategory(categories.optString("salePI")) ? 1 : 0;
        final int n3 = gppDataMapper.hasCategory(categories.optString("targetedAd")) ? 1 : 0;

        final int i = gppDataMapper.getOptOutStatus(categories.optString("salePI"));
        final int k = gppDataMapper.getOptOutStatus(categories.optString("targetedAd"));
        // Unlike the national template, the knownChildSell status is read directly from categories
        // without checking a general flag.
        final int m = gppDataMapper.getOptOutStatus(categories.optString("knownChildSell"));

        // The eight sensitive statuses default to 0 and are read only when
        // sensitiveDataProcessApplicable is true; health follows sexualOrientation and immigration
        // in this order.
        int n4=0, n5=0, n6=0, n7=0, n8=0, n9=0, n10=0, n11=0;
        if (general.optBoolean("sensitiveDataProcessApplicable")) {
            n4 = gppDataMapper.getOptOutStatus(categories.optString("race"));
            n5 = gppDataMapper.getOptOutStatus(categories.optString("religion"));
            n6 = gppDataMapper.getOptOutStatus(categories.optString("sexualOrientation"));
            n7 = gppDataMapper.getOptOutStatus(categories.optString("immigration"));
            n8 = gppDataMapper.getOptOutStatus(categories.optString("health"));
            n9 = gppDataMapper.getOptOutStatus(categories.optString("genetic"));
            n10 = gppDataMapper.getOptOutStatus(categories.optString("biometric"));
            n11 = gppDataMapper.getOptOutStatus(categories.optString("geolocation"));
        }

        final HashMap<String, Integer> sensitiveDataOptOutMap = new HashMap<>();
        sensitiveDataOptOutMap.put("sdp1", n4);
        sensitiveDataOptOutMap.put("sdp2", n5);
        sensitiveDataOptOutMap.put("sdp3", n6);
        sensitiveDataOptOutMap.put("sdp4", n7);
        sensitiveDataOptOutMap.put("sdp5", n8);
        sensitiveDataOptOutMap.put("sdp6", n9);
        sensitiveDataOptOutMap.put("sdp7", n10);
        sensitiveDataOptOutMap.put("sdp8", n11);

        // The key array fixes the sdp1 to sdp8 order that encodeFields follows, since the HashMap
        // keeps none.
        StringBuilder a = GppDataMapper.encodeFields(sensitiveDataOptOutMap, new String[]{"sdp1", "sdp2", "sdp3", "sdp4", "sdp5", "sdp6", "sdp7", "sdp8"});
        // Any sensitive category with a value set turns the sensitive data notice on
        final int i2 = a.toString().contains("1") ? 1 : 0;

        final boolean optBoolean = general.optBoolean("isMSPAEnabled");
        final int a$ = GppDataMapper.toBit(optBoolean);
        int o = 0;
        int n12 = 0;

        // With isMSPAEnabled true, "Opt-Out" sets o = toBit(true) and n12 = toBit(false), another
        // non-empty mode swaps them, and an empty mode leaves both 0.
        if (optBoolean) {
            final String optString = general.optString("mspaOptionMode");
            if (!StringUtils2.isNullOrEmpty(optString)) {
                final boolean equals = "Opt-Out".equals(optString);
                o = GppDataMapper.toBit(equals);
                n12 = GppDataMapper.toBit(!equals);
            }
        }

        // All values are binary strings, most at width 2; the sensitive field is the concatenation
        // built above.
        final HashMap<String, String> componentValuesMap = new HashMap<>();
        componentValuesMap .put("Version", GppEncoder.toBinaryString(1, 6));
        componentValuesMap .put("sharingNotice", GppEncoder.toBinaryString(n, 2));
        componentValuesMap .put("saleOptOutNotice", GppEncoder.toBinaryString(n2, 2));
        componentValuesMap .put("targetingAdNotice", GppEncoder.toBinaryString(n3, 2));
        componentValuesMap .put("sensitiveDataProcessingNotice", GppEncoder.toBinaryString(i2, 2));
        componentValuesMap .put("saleOptOut", GppEncoder.toBinaryString(i, 2));
        componentValuesMap .put("targetOptOut", GppEncoder.toBinaryString(k, 2));
        componentValuesMap .put("knownChildApplicable", GppEncoder.toBinaryString(m, 2));
        componentValuesMap .put("sensitiveDataOptOut", a.toString());
        componentValuesMap .put("mspaCovered", GppEncoder.toBinaryString(a$, 2));
        componentValuesMap .put("mspaOptOutMode", GppEncoder.toBinaryString(o, 2));
        componentValuesMap .put("mspaServiceProvMode", GppEncoder.toBinaryString(n12, 2));

        // This array sets the encoded order, with knownChildApplicable after sensitiveDataOptOut;
        // changing it shifts every later field's bits.
        final String[] fields = {"Version", "sharingNotice", "saleOptOutNotice", "targetingAdNotice", "sensitiveDataProcessingNotice", "saleOptOut", "targetOptOut", "sensitiveDataOptOut", "knownChildApplicable", "mspaCovered", "mspaOptOutMode", "mspaServiceProvMode"};
        return GppStringEncoder.encode(GppFieldFilter.filter(componentValuesMap, fields));
    }
}
