package com.lansano.otpublishers.headless.Internal.Preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Writes the IAB values (IABTCF_*, IABGPP_*) to the app's default SharedPreferences, where the IAB
 * specifications put them for the app and its other SDKs to read.
 */
public final class PreferenceWriter {
    private final SharedPreferences preferences;

    public PreferenceWriter(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
