package com.lansano.otpublishers.headless.gpp;

import android.content.Context;
import android.content.SharedPreferences;

import com.lansano.otpublishers.headless.Internal.Constants.PreferenceKeys;
import com.lansano.otpublishers.headless.Internal.Helper.LogHelper;
import com.lansano.otpublishers.headless.Internal.StringUtils2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the GPP part ("gpp") of the downloaded consent configuration into OT_GPP_SERVER_DATA, where the GPP
 * templates read it; without a "gpp" part the GPP data is removed.
 */
public final class GppConfigLoader {
    public GppConfigLoader(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                "com.lansano.otpublishers.headless.preferenceOTT_DEFAULT_USER", Context.MODE_PRIVATE);
        String serverData = preferences.getString(PreferenceKeys.SERVER_DATA, "");
        if (StringUtils2.isNullOrEmpty(serverData)) {
            return;
        }
        try {
            JSONObject gpp = new JSONObject(serverData).optJSONObject("gpp");
            if (gpp == null) {
                preferences.edit().remove(PreferenceKeys.GPP_SERVER_DATA).apply();
            } else {
                preferences.edit().putString(PreferenceKeys.GPP_SERVER_DATA, gpp.toString()).apply();
            }
        } catch (JSONException e) {
            LogHelper.log("GppConfigLoader failed :", e, "OneTrust", 6);
        }
    }
}
