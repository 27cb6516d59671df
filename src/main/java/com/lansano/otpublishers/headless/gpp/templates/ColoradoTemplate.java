/*
 * Builds the Colorado section of the GPP consent string and stores it under IABGPP_10_String.
 * save() asks GppDataMapper whether the COLORADO section should be skipped, otherwise calls
 * compute(), logs the result and writes it only when non-empty. Any exception is logged and leaves
 * the stored value untouched. compute() reads OT_GPP_SERVER_DATA from the default or
 * active-profile preferences, maps category ids to notice and opt-out values, and encodes each at
 * a fixed width. It then passes the fields, ordered by a key array, to GppStringEncoder.
 */
package com.lansano.otpublishers.headless.gpp.templates;

import android.content.Context;
import android.content.SharedPreferences;

import com.lansano.otpublishers.headless.Internal.Helper.ContextChecker;
import com.lansano.otpublishers.headless.Internal.Helper.LogHelper;
import com.lansano.otpublishers.headless.Internal.Log.OTLogger;
import com.lansano.otpublishers.headless.Internal.Preferences.PreferenceWriter;
import com.lansano.otpublishers.headless.Internal.Preferences.ProfilePreferences;
import com.lansano.otpublishers.headless.Internal.JsonUtils;
import com.lansano.otpublishers.headless.Internal.StringUtils2;
import com.lansano.otpublishers.headless.gpp.GppConfigLoader;
import com.lansano.otpublishers.headless.gpp.GppDataMapper;
import com.lansano.otpublishers.headless.gpp.GppEncoder;
import com.lansano.otpublishers.headless.gpp.GppFieldFilter;
import com.lansano.otpublishers.headless.gpp.GppStringEncoder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ColoradoTemplate {

    /**
     * Used to open the shared preferences and to construct every helper; it is fixed at
     * construction and shared by save() and compute().
     */
    public final Context context;

    public ColoradoTemplate(final Context context) {
        this.context = context;
    }

    /**
     * Computes the CPA (Colorado) string and saves it to preferences.
     * Does not recompute when the Colorado section is reported as set.
     */
    public final void save() {
        try {
            final GppDataMapper UsFieldMapper = new GppDataMapper(context);

            // A single section check decides the skip here, whereas the California template needs
            // both of its sections to report one.
            if (UsFieldMapper.shouldSkipSection("COLORADO")) {
                return;
            }

            String colorAdoStringBuilder = compute();

            OTLogger.log("OneTrust", 4,
                    "Gpp - CPA (Colorado) String : " + colorAdoStringBuilder);

            // An empty result from compute() is not written, so a previously stored Colorado
            // string remains.
            if (!StringUtils2.isNullOrEmpty(colorAdoStringBuilder)) {
                new PreferenceWriter(context).putString("IABGPP_10_String", colorAdoStringBuilder);
            }
        } catch (Exception e) {

            // Catches the declared JSONException and runtime failures alike; the log line is the
            // only outcome.
            OTLogger.log("OneTrust", 6, "computeColoradoString failed:" + e);

        }
    }

    /**
     * Returns the encoded section, or an empty string when categoryIds is missing or empty. Throws
     * JSONException when categoryIds or general is present but is not a JSON object.
     */
    public final String compute() throws JSONException {
        final Context context = this.context;

        SharedPreferences pcData = context.getSharedPreferences
                ("com.lansano.otpublishers.headless.preferenceOTT_DEFAULT_USER", Context.MODE_PRIVATE);

        // With multiple profiles enabled, values are read through ProfilePreferences for the
        // active profile id, which defaults to an empty string. Otherwise the default-user
        // preferences are used.
        final SharedPreferences pref = ContextChecker.isMultiProfileEnabled(context) ?
                new ProfilePreferences(context, pcData, pcData.getString("OT_ACTIVE_PROFILE_ID", "")) :
                pcData;

        new GppConfigLoader(context);

        String jsonData = pref.getString("OT_GPP_SERVER_DATA", "");

        JSONObject usResponseJsonData = new JSONObject();
        // A parse failure is only logged; the empty object then makes the categoryIds check return
        // an empty string.
        if (!StringUtils2.isNullOrEmpty(jsonData)) {
            try {
                usResponseJsonData = new JSONObject(jsonData);
            } catch (JSONException e) {
                LogHelper.log("GPPStringHandlergetGppData failed :", e, "OneTrust", 6);
            }
        }

        if (!usResponseJsonData.has("categoryIds")) {
            return "";
        }

        JSONObject categoryList = usResponseJsonData.getJSONObject("categoryIds");

        JSONObject genericData = new JSONObject();

        // general settings: applicability flags and MSPA options
        if (usResponseJsonData.has("general") && !JsonUtils.isNullOrEmpty(usResponseJsonData.getJSONObject("general"))) {
            genericData = usResponseJsonData.getJSONObject("general");
        }

        if (JsonUtils.isNullOrEmpty(categoryList)) {
            return "";
        }

        GppDataMapper mapper = new GppDataMapper(this.context);

        // The sharing notice is 1 when either category exists. For example, with salePI present
        // and targetedAd absent, the notices are sharing 1, sale 1 and targeting 0.
        boolean includesSaleOrSharingData = mapper.hasCategory(categoryList.optString("salePI")) || mapper.hasCategory(categoryList.optString("targetedAd"));

        int sharingOptOutNotices = includesSaleOrSharingData ? 1 : 0;
        int saleOptOutNotice = mapper.hasCategory(categoryList.optString("salePI")) ? 1 : 0;
        int targetedAdOptOutNotice = mapper.hasCategory(categoryList.optString("targetedAd")) ? 1 : 0;
        // The salePI status fills the saleOptOut field and the targetedAd status fills
        // targetOptOut, whatever the local variable names suggest.
        int sharingOptOut = mapper.getOptOutStatus(categoryList.optString("salePI"));
        int targetedOptOut = mapper.getOptOutStatus(categoryList.optString("targetedAd"));


        // conversion to bit [placement,KnownChild]
        int knownChildrenDataConsent = mapper.getOptOutStatus(categoryList.optString("knownChildSell"));
        int sensitiveLimitRace = 0;int sensitiveLimitReligion = 0;int sensitiveLimitHealth = 0;int sensitiveLimitSexualOrientation = 0;
        int sensitiveLimitImmigration = 0;int sensitiveLimitGenetic = 0;int sensitiveLimitBiometric = 0;

        //booleanValue when sensitive data is applicable then only calculate else send 0
        if (genericData.optBoolean("sensitiveDataProcessApplicable")) {
            sensitiveLimitRace = mapper.getOptOutStatus(categoryList.optString("race"));
             sensitiveLimitReligion = mapper.getOptOutStatus(categoryList.optString("religion"));
             sensitiveLimitHealth = mapper.getOptOutStatus(categoryList.optString("health"));
             sensitiveLimitSexualOrientation = mapper.getOptOutStatus(categoryList.optString("sexualOrientation"));
             sensitiveLimitImmigration = mapper.getOptOutStatus(categoryList.optString("immigration"));
             sensitiveLimitGenetic = mapper.getOptOutStatus(categoryList.optString("genetic"));
             sensitiveLimitBiometric = mapper.getOptOutStatus(categoryList.optString("biometric"));

        }

        HashMap<String, Integer> sensitiveDataOptOutMap = new HashMap<>();
        sensitiveDataOptOutMap.put("sdp1", sensitiveLimitRace);
        sensitiveDataOptOutMap.put("sdp2", sensitiveLimitReligion);
        sensitiveDataOptOutMap.put("sdp3", sensitiveLimitHealth);
        sensitiveDataOptOutMap.put("sdp4", sensitiveLimitSexualOrientation);
        sensitiveDataOptOutMap.put("sdp5", sensitiveLimitImmigration);
        sensitiveDataOptOutMap.put("sdp6", sensitiveLimitGenetic);
        sensitiveDataOptOutMap.put("sdp7", sensitiveLimitBiometric);

        StringBuilder sensitiveLimitStringBuilder =GppDataMapper.encodeFields(sensitiveDataOptOutMap,
                new String[]{"sdp1", "sdp2", "sdp3", "sdp4", "sdp5", "sdp6", "sdp7"});
        String sensitiveLimitString = sensitiveLimitStringBuilder.toString();

        boolean isMspaGlobalBoolean = genericData.optBoolean("isMSPAEnabled");
        int isMspaGlobal = GppDataMapper.toBit(isMspaGlobalBoolean);
        int serviceProviderMode = 0;
        int optOutMode = 0;
        // For example, MSPA enabled with mode "Opt-Out" gives opt-out mode 1 and service-provider
        // mode 0. Another non-empty mode gives 0 and 1. An empty mode, or MSPA disabled, keeps
        // both at 0.
        if (isMspaGlobalBoolean) {
            String mspaOptionMode = genericData.optString("mspaOptionMode");

            if (!StringUtils2.isNullOrEmpty(mspaOptionMode)) {
                boolean isMspaOptOut = "Opt-Out".equals(mspaOptionMode);
                optOutMode = GppDataMapper.toBit(isMspaOptOut);
                serviceProviderMode = GppDataMapper.toBit(!isMspaOptOut);
            }
        }

        HashMap<String, String> sortedGppStringMap = new HashMap<>();

        // Version is written at width 6 and the other scalars at width 2. sensitiveDataOptOut is
        // inserted already encoded.
        sortedGppStringMap.put("Version", GppEncoder.toBinaryString(1, 6));
        sortedGppStringMap.put("sharingNotice", GppEncoder.toBinaryString(sharingOptOutNotices, 2));
        sortedGppStringMap.put("saleOptOutNotice", GppEncoder.toBinaryString(saleOptOutNotice, 2));
        sortedGppStringMap.put("targetingAdNotice", GppEncoder.toBinaryString(targetedAdOptOutNotice, 2));
        sortedGppStringMap.put("saleOptOut", GppEncoder.toBinaryString(sharingOptOut, 2));
        sortedGppStringMap.put("targetOptOut", GppEncoder.toBinaryString(targetedOptOut, 2));
        sortedGppStringMap.put("knownChildApplicable", GppEncoder.toBinaryString(knownChildrenDataConsent, 2));
        sortedGppStringMap.put("sensitiveDataOptOut", sensitiveLimitString);
        sortedGppStringMap.put("mspaCovered", GppEncoder.toBinaryString(isMspaGlobal, 2));
        sortedGppStringMap.put("mspaOptOutMode", GppEncoder.toBinaryString(optOutMode, 2));
        sortedGppStringMap.put("mspaServiceProvMode", GppEncoder.toBinaryString(serviceProviderMode, 2));

        // This array fixes the output order because the HashMap has none. sensitiveDataOptOut
        // comes before knownChildApplicable here, even though it was put into the map after it.
        String[] sortedGppStringKeys = {"Version", "sharingNotice",
                "saleOptOutNotice", "targetingAdNotice", "saleOptOut", "targetOptOut","sensitiveDataOptOut",
                "knownChildApplicable", "mspaCovered",
                "mspaOptOutMode", "mspaServiceProvMode" };

        Map<String, String> filteredGppStringMap = GppFieldFilter.filter(sortedGppStringMap, sortedGppStringKeys);

        // Creating a field ordered map and Pass it to Encoder and assign it to GPS string
        String gpsString = GppStringEncoder.encode(filteredGppStringMap);
        return gpsString;
    }
}
