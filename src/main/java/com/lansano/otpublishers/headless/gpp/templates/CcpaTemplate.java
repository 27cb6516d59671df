/*
 * Builds the California section of the GPP consent string from stored server data and writes it to
 * the app's preferences. save() asks GppDataMapper whether the CPRA and CCPA sections should be
 * skipped, then calls compute(), logs the result and stores it under IABGPP_8_String only when it
 * is non-empty. compute() picks the default or active-profile preferences and parses
 * OT_GPP_SERVER_DATA. It turns category ids into notice and opt-out values through GppDataMapper
 * and encodes each one at a fixed width with GppEncoder. It then hands the fields, in the order of
 * a key array, to GppStringEncoder.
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

public final class CcpaTemplate {

    /**
     * Used to open the shared preferences and to construct every helper; it is fixed at
     * construction and shared by save() and compute().
     */
    public final Context context;


    public CcpaTemplate(final Context context) {
        this.context = context;
    }

    /**
     * Computes the CCPA (California Consumer Privacy Act) string and saves it to preferences.
     * Does not recompute when both the CPRA and the CCPA sections are reported as set.
     */
    public final void save() {
        try {
            final GppDataMapper UsFieldMapper = new GppDataMapper(context);

            // Returns early only when both sections report a skip. If either one does not, the
            // string is recomputed and may replace the stored value.
            if (UsFieldMapper.shouldSkipSection("CPRA") && UsFieldMapper.shouldSkipSection("CCPA")) {
                return;
            }

            String ccpaStringBuilder = compute();

            OTLogger.log("OneTrust", 4,
                    "Gpp - California/CPRA String : " + ccpaStringBuilder);

            // An empty result, such as from missing or empty categoryIds or unparseable data, is
            // not written, so any previously stored string stays in place.
            if (!StringUtils2.isNullOrEmpty(ccpaStringBuilder)) {
                new PreferenceWriter(context).putString("IABGPP_8_String", ccpaStringBuilder);
            }
        } catch (Exception e) {

            // Catches the JSONException that compute() declares as well as runtime failures; the
            // caller gets no signal beyond the log entry, and nothing is written.
            OTLogger.log("OneTrust", 6, "compute California/CPRA String failed:" + e);
        }
    }

    /**
     * Returns the encoded section, or an empty string when the server data has no usable
     * categoryIds. Throws JSONException when categoryIds or general is present but is not a JSON
     * object.
     */
    public final String compute() throws JSONException {
        final Context context = this.context;

        SharedPreferences pcData = context.getSharedPreferences
                ("com.lansano.otpublishers.headless.preferenceOTT_DEFAULT_USER", Context.MODE_PRIVATE);

        int sharePIOptOutNotice;
        int salePIOptOutNotice;
        int salePIOptOut;
        int sharePIOptOut;
        int personalDataConsent;
        int dontSellConsent;
        int doNotShareConsent;
        boolean isSensitiveDataLimitApplied;
        final SharedPreferences pref;

        // When multiple profiles are enabled, reads go through ProfilePreferences for the id
        // stored in OT_ACTIVE_PROFILE_ID, which falls back to an empty string when unset.
        // Otherwise the default-user file is used directly.
        if (ContextChecker.isMultiProfileEnabled(context)) {
            String profileId = pcData.getString("OT_ACTIVE_PROFILE_ID", "");
            pref = new ProfilePreferences(context, pcData, profileId);

        } else {
            pref = pcData;
        }

        new GppConfigLoader(context);

        String jsonData = pref.getString("OT_GPP_SERVER_DATA", "");

        JSONObject usResponseJsonData = new JSONObject();
        // Malformed JSON is logged and swallowed. The empty object stays in place, so the
        // categoryIds check below returns an empty string.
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
            // Without a non-empty general object, genericData stays empty and its optBoolean and
            // optString calls yield false and empty strings. The known-child, sensitive-data and
            // MSPA inputs then all stay 0.
            genericData = usResponseJsonData.getJSONObject("general");
        }

        // An empty categoryIds object also ends the computation with an empty string, even when
        // general was present.
        if (JsonUtils.isNullOrEmpty(categoryList)) {
            return "";
        }

        GppDataMapper mapper = new GppDataMapper(this.context);

        // conversion to bit [placement,SN,opt-out]
        sharePIOptOutNotice = mapper.hasCategory(categoryList.optString("sharePI")) ? 1 : 0;
        salePIOptOutNotice = mapper.hasCategory(categoryList.optString("salePI")) ? 1 : 0;
        salePIOptOut = mapper.getOptOutStatus(categoryList.optString("salePI"));
        sharePIOptOut = mapper.getOptOutStatus(categoryList.optString("sharePI"));

        personalDataConsent = mapper.getOptOutStatus(categoryList.optString("personalData"));

        // conversion to bit [placement,KnownChild]
        dontSellConsent = 0;
        doNotShareConsent = 0;
        // Both known-child values stay 0 unless general marks them applicable. The
        // knownChildSharePI category is stored under the knownChildShare key.
        if (genericData.optBoolean("knownChildApplicable")) {
            dontSellConsent = mapper.getOptOutStatus(categoryList.optString("knownChildSell"));
            doNotShareConsent = mapper.getOptOutStatus(categoryList.optString("knownChildSharePI"));
        }

        HashMap<String, Integer> knownChildMap = new HashMap<>();
        knownChildMap.put("knownChildSell", dontSellConsent);
        knownChildMap.put("knownChildShare", doNotShareConsent);
        StringBuilder knownChildDataConsent = new StringBuilder();
        String[] knownChildFieldNames = {"knownChildSell", "knownChildShare"};
        // Appends in the array's fixed order, sell then share, each at width 2, because HashMap
        // iteration order is unspecified. The result is one combined field placed under
        // knownChildApplicable.
        for (String fieldName : knownChildFieldNames) {
            Integer fieldValue = knownChildMap.get(fieldName);
            if (fieldValue != null) {
                knownChildDataConsent.append(GppEncoder.toBinaryString(fieldValue, 2));
            }
        }

        isSensitiveDataLimitApplied = false;
        int sensitivePiLimit = 0;
        int sensitiveSiLimit = 0;
        int geolocationLimit = 0;
        int rrepInfoLimit = 0;
        int communicationLimit = 0;
        int geneticLimit = 0;
        int biometricLimit = 0;
        int healthLimit = 0;
        int sexualOrientationLimit = 0;

        // conversion to bit [placement,SensitiveData Operation]
        if (genericData.optBoolean("sensitiveDataProcessApplicable")) {
            sensitivePiLimit = mapper.getOptOutStatus(categoryList.optString("sensitivePI"));
            sensitiveSiLimit = mapper.getOptOutStatus(categoryList.optString("sensitiveSI"));
            geolocationLimit = mapper.getOptOutStatus(categoryList.optString("geolocation"));
            rrepInfoLimit = mapper.getOptOutStatus(categoryList.optString("rrepInfo"));
            communicationLimit = mapper.getOptOutStatus(categoryList.optString("communication"));
            geneticLimit = mapper.getOptOutStatus(categoryList.optString("genetic"));
            biometricLimit = mapper.getOptOutStatus(categoryList.optString("biometric"));
            healthLimit = mapper.getOptOutStatus(categoryList.optString("health"));
            sexualOrientationLimit = mapper.getOptOutStatus(categoryList.optString("sexualOrientation"));
        }
        HashMap<String, Integer> sensitiveLimitMap = new HashMap<>();

        sensitiveLimitMap.put("sdp1", sensitivePiLimit);
        sensitiveLimitMap.put("sdp2", sensitiveSiLimit);
        sensitiveLimitMap.put("sdp3", geolocationLimit);
        sensitiveLimitMap.put("sdp4", rrepInfoLimit);
        sensitiveLimitMap.put("sdp5", communicationLimit);
        sensitiveLimitMap.put("sdp6", geneticLimit);
        sensitiveLimitMap.put("sdp7", biometricLimit);
        sensitiveLimitMap.put("sdp8", healthLimit);
        sensitiveLimitMap.put("sdp9", sexualOrientationLimit);

        // the limit notice applies when the encoded sensitive data opt-out contains a set bit
        StringBuilder sensitiveLimitStringBuilder = GppDataMapper.encodeFields(sensitiveLimitMap,
                new String[]{"sdp1", "sdp2", "sdp3", "sdp4", "sdp5", "sdp6", "sdp7", "sdp8", "sdp9"});
        // The notice follows the encoded text rather than the raw values. For example, if only the
        // health status (sdp8) encodes with a 1 in it, the notice becomes 1; if no encoded
        // character is 1, it stays 0.
        if (sensitiveLimitStringBuilder.toString().contains("1")) {
            isSensitiveDataLimitApplied = true;
        }

        // mspa data
        boolean isMspaGlobal = genericData.optBoolean("isMSPAEnabled");
        int mspaOptOutMode = 0;
        int mspaServiceProvMode = 0;
        int isMspaGlobalBoolean;

        // mspa scope check
        isMspaGlobalBoolean = GppDataMapper.toBit(isMspaGlobal);

        // mspa scope & optOut mode check
        if (isMspaGlobal) {
            String mspaOptionMode = genericData.optString("mspaOptionMode");
            // For example, with MSPA enabled and mode "Opt-Out", opt-out mode is 1 and
            // service-provider mode is 0. Any other non-empty mode gives 0 and 1. An empty mode,
            // or MSPA disabled, leaves both at 0.
            if (!StringUtils2.isNullOrEmpty(mspaOptionMode)) {
                boolean isMspaOptOut = "Opt-Out".equals(mspaOptionMode);
                mspaOptOutMode = GppDataMapper.toBit(isMspaOptOut);
                mspaServiceProvMode = GppDataMapper.toBit(!isMspaOptOut);
            }
        }

        HashMap<String, String> sortedGppStringMap = new HashMap<>();

        // Version is written at width 6 and each scalar at width 2. sensitiveDataOptOut and
        // knownChildApplicable go in already encoded, as concatenated sub-fields.
        sortedGppStringMap.put("Version", GppEncoder.toBinaryString(1, 6));
        sortedGppStringMap.put("saleOptOutNotice", GppEncoder.toBinaryString(salePIOptOutNotice, 2));
        sortedGppStringMap.put("sharingOptOutNotice", GppEncoder.toBinaryString(sharePIOptOutNotice, 2));
        sortedGppStringMap.put("sensitiveDataLimitNotice", GppEncoder.toBinaryString(isSensitiveDataLimitApplied ? 1 : 0, 2));
        sortedGppStringMap.put("saleOptOut", GppEncoder.toBinaryString(salePIOptOut, 2));
        sortedGppStringMap.put("sharingOptOut", GppEncoder.toBinaryString(sharePIOptOut, 2));
        sortedGppStringMap.put("sensitiveDataOptOut", sensitiveLimitStringBuilder.toString());
        sortedGppStringMap.put("knownChildApplicable", knownChildDataConsent.toString());
        sortedGppStringMap.put("personalData", GppEncoder.toBinaryString(personalDataConsent, 2));
        sortedGppStringMap.put("mspaCovered", GppEncoder.toBinaryString(isMspaGlobalBoolean, 2));
        sortedGppStringMap.put("mspaOptOutMode", GppEncoder.toBinaryString(mspaOptOutMode, 2));
        sortedGppStringMap.put("mspaServiceProvMode", GppEncoder.toBinaryString(mspaServiceProvMode, 2));

        // Because the HashMap keeps no order, this array supplies the field sequence handed to
        // GppFieldFilter and then to the encoder.
        String[] sortedGppStringKeys = {"Version", "saleOptOutNotice", "sharingOptOutNotice",
                "sensitiveDataLimitNotice", "saleOptOut", "sharingOptOut", "sensitiveDataOptOut",
                "knownChildApplicable", "personalData", "mspaCovered", "mspaOptOutMode", "mspaServiceProvMode"};

        Map<String, String> filteredGppStringMap = GppFieldFilter.filter(sortedGppStringMap, sortedGppStringKeys);

        // Creating a field ordered map and Pass it to Encoder and assign it to GPS string
        String gpsString = GppStringEncoder.encode(filteredGppStringMap);
        return gpsString;
    }
}
