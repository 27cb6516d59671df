package com.lansano.otpublishers.headless.Internal.Helper;

import android.content.Context;

import com.lansano.otpublishers.headless.Internal.Constants.PreferenceKeys;
import com.lansano.otpublishers.headless.Internal.StringUtils2;

public final class ContextChecker {
    private ContextChecker() {
    }

    /**
     * Whether consent is kept per profile: true once an active profile id is stored.
     */
    public static boolean isMultiProfileEnabled(Context context) {
        return !StringUtils2.isNullOrEmpty(context.getSharedPreferences(
                "com.lansano.otpublishers.headless.preferenceOTT_DEFAULT_USER", Context.MODE_PRIVATE)
                .getString(PreferenceKeys.ACTIVE_PROFILE_ID, ""));
    }
}
