/*
 * Builds the Connecticut section of the GPP consent string and stores it under IABGPP_12_String.
 * save() asks GppDataMapper whether the CTDPA section should be skipped, otherwise calls
 * compute(), logs the result and writes it only when non-empty. compute() reads OT_GPP_SERVER_DATA
 * from the default or active-profile preferences, maps category ids to notice and opt-out values,
 * and encodes them at fixed widths. SensitiveDataHelper supplies the sensitive-data field. The
 * fields go to GppStringEncoder in the order of a key array.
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

public final class CtdpaTemplate {

    /**
     * Used to open the shared preferences and to construct every helper; it is fixed at
     * construction and shared by save() and compute().
     */
    public final Context context;

    public CtdpaTemplate(final Context context) {
        this.context = context;
    }

    /**
     * Computes the CTDPA (Connecticut Data Privacy Act) string and saves it to preferences.
     * Does not recompute when the CTDPA section is reported as set.
     */
    public final void save() {
        try {
            final GppDataMapper UsFieldMapper = new GppDataMapper(context);

            // A section reported as skippable is left as it is, and compute() is not run.
            if (UsFieldMapper.shouldSkipSection("CTDPA")) {
                return;
            }

            String connecticutStringBuilder = compute();

            OTLogger.log("OneTrust", 4,
                    "Gpp - CTDPA (Connecticut) String : " + connecticutStringBuilder);

            // An empty string is not saved, so the previous Connecticut value stays; failures are
            // caught below and only logged.
            if (!StringUtils2.isNullOrEmpty(connecticutStringBuilder)) {
                new PreferenceWriter(context).putString("IABGPP_12_String", connecticutStringBuilder);
            }
        } catch (Exception e) {

            OTLogger.log("OneTrust", 6, "computeConnecticutString failed:" + e);

        }
    }

    /**
     * Returns the encoded section, or an empty string when categoryIds is missing or empty. Throws
     * JSONException when categoryIds or general exists but is not an object.
     */
    public final String compute() throws JSONException {
        final Context context = this.context;

        SharedPreferences pcData = context.getSharedPreferences
                ("com.lansano.otpublishers.headless.preferenceOTT_DEFAULT_USER", Context.MODE_PRIVATE);

        // Multi-profile mode reads through ProfilePreferences keyed by OT_ACTIVE_PROFILE_ID, which
        // defaults to an empty string. Otherwise the default-user file is read.
        final SharedPreferences pref = ContextChecker.isMultiProfileEnabled(context) ?
                new ProfilePreferences(context, pcData, pcData.getString("OT_ACTIVE_PROFILE_ID", "")) :
                pcData;

        new GppConfigLoader(context);

        String jsonData = pref.getString("OT_GPP_SERVER_DATA", "");

        JSONObject usResponseJsonData = new JSONObject();
        // Invalid JSON is logged and swallowed; the empty object that remains makes the next check
        // return an empty string.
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

        // The sharing notice is 1 when salePI or targetedAd exists. The salePI status goes to
        // saleOptOut and the targetedAd status goes to targetOptOut.
        boolean includesSaleOrSharingData = mapper.hasCategory(categoryList.optString("salePI")) || mapper.hasCategory(categoryList.optString("targetedAd"));

        int sharingOptOutNotices = includesSaleOrSharingData ? 1 : 0;
        int saleOptOutNotice = mapper.hasCategory(categoryList.optString("salePI")) ? 1 : 0;
        int targetedAdOptOutNotice = mapper.hasCategory(categoryList.optString("targetedAd")) ? 1 : 0;
        int sharingOptOut = mapper.getOptOutStatus(categoryList.optString("salePI"));
        int targetedOptOut = mapper.getOptOutStatus(categoryList.optString("targetedAd"));
        int sale = 0;
        int sharing = 0;
        int process = 0;


        // conversion to bit [placement,KnownChild]
        if (genericData.optBoolean("knownChildApplicable")) {
            sale = mapper.getOptOutStatus(categoryList.optString("knownChildSell"));
            sharing = mapper.getOptOutStatus(categoryList.optString("knownChildSharePI"));
            process = mapper.getOptOutStatus(categoryList.optString("knownChildProcess"));
        }

        HashMap<String, Integer> knownChildMap = new HashMap<>();

        knownChildMap.put("knownChildProcess", process);
        knownChildMap.put("knownChildSell", sale);
        knownChildMap.put("knownChildShare", sharing);
        StringBuilder knownChildSensitiveLimitStringBuilder = new StringBuilder();
        String[] knownChildFieldNames = {"knownChildProcess", "knownChildSell", "knownChildShare"};
        // Appends in the fixed order process, sell, share, each at width 2, forming one combined
        // knownChildApplicable field whatever the HashMap's order.
        for (String fieldName : knownChildFieldNames) {
            Integer fieldValue = knownChildMap.get(fieldName);
            if (fieldValue != null) {
                knownChildSensitiveLimitStringBuilder.append(GppEncoder.toBinaryString(fieldValue, 2));
            }
        }

        // SensitiveDataHelper builds the sensitive-data field from the same general settings,
        // category ids and mapper. No separate sensitive-data notice is derived from it in this
        // template.
        StringBuilder sensitiveLimitStringBuilder =SensitiveDataHelper.buildSensitiveDataOptOut(genericData, categoryList, mapper);

        boolean isMspaGlobalBoolean = genericData.optBoolean("isMSPAEnabled");
        int isMspaGlobal = GppDataMapper.toBit(isMspaGlobalBoolean);
        int mspaServiceProviderMode = 0;
        int mspaOptOutMode = 0;
        // For example, MSPA enabled with "Opt-Out" gives opt-out mode 1 and service-provider mode
        // 0. Any other non-empty mode gives 0 and 1. Otherwise both stay 0.
        if (isMspaGlobalBoolean) {
            String mspaOptionMode = genericData.optString("mspaOptionMode");

            if (!StringUtils2.isNullOrEmpty(mspaOptionMode)) {
                boolean isMspaOptOut = "Opt-Out".equals(mspaOptionMode);
                mspaOptOutMode = GppDataMapper.toBit(isMspaOptOut);
                mspaServiceProviderMode = GppDataMapper.toBit(!isMspaOptOut);
            }
        }

        HashMap<String, String> sortedGppStringMap = new HashMap<>();

        // Version is written at width 6 and the scalars at width 2. The two combined fields go in
        // as already-encoded strings.
        sortedGppStringMap.put("Version", GppEncoder.toBinaryString(1, 6));
        sortedGppStringMap.put("sharingNotice", GppEncoder.toBinaryString(sharingOptOutNotices, 2));
        sortedGppStringMap.put("saleOptOutNotice", GppEncoder.toBinaryString(saleOptOutNotice, 2));
        sortedGppStringMap.put("targetingAdNotice", GppEncoder.toBinaryString(targetedAdOptOutNotice, 2));
        sortedGppStringMap.put("saleOptOut", GppEncoder.toBinaryString(sharingOptOut, 2));
        sortedGppStringMap.put("targetOptOut", GppEncoder.toBinaryString(targetedOptOut, 2));
        sortedGppStringMap.put("sensitiveDataOptOut", sensitiveLimitStringBuilder.toString());
        sortedGppStringMap.put("knownChildApplicable", knownChildSensitiveLimitStringBuilder.toString());
        sortedGppStringMap.put("mspaCovered", GppEncoder.toBinaryString(isMspaGlobal, 2));
        sortedGppStringMap.put("mspaOptOutMode", GppEncoder.toBinaryString(mspaOptOutMode, 2));
        sortedGppStringMap.put("mspaServiceProvMode", GppEncoder.toBinaryString(mspaServiceProviderMode, 2));

        // The HashMap keeps no order, so this array sets the field sequence passed to
        // GppFieldFilter and the encoder.
        String[] sortedGppStringKeys = {"Version", "sharingNotice",
                "saleOptOutNotice", "targetingAdNotice", "saleOptOut", "targetOptOut",
                "sensitiveDataOptOut", "knownChildApplicable", "mspaCovered",
                "mspaOptOutMode", "mspaServiceProvMode"};

        Map<String, String> filteredGppStringMap = GppFieldFilter.filter(sortedGppStringMap, sortedGppStringKeys);

        // Creating a field ordered map and Pass it to Encoder and assign it to GPS string
        String gpsString = GppStringEncoder.encode(filteredGppStringMap);
         return gpsString;
    }
}
