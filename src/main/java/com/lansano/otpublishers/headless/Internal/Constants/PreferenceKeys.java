package com.lansano.otpublishers.headless.Internal.Constants;

/**
 * Names of the keys the SDK keeps in its preference stores.
 */
public final class PreferenceKeys {
    /** The consent configuration downloaded from the consent server (JSON). */
    public static final String SERVER_DATA = "OT_SERVER_DATA";
    /** The GPP part of the consent configuration (JSON), read by the GPP templates. */
    public static final String GPP_SERVER_DATA = "OT_GPP_SERVER_DATA";
    /** The language the consent configuration was downloaded in. */
    public static final String LANGUAGE = "OT_LANGUAGE";
    /** The profile whose consent is in use; profiles are on once it is set. */
    public static final String ACTIVE_PROFILE_ID = "OT_ACTIVE_PROFILE_ID";
    /** The configuration version the stored consent was given for. */
    public static final String CONSENT_VERSION = "OT_CONSENT_VERSION";
    /** Prefix of the consent of each group: 1 given, 0 withdrawn. */
    public static final String CONSENT_GROUP_PREFIX = "OT_CONSENT_GROUP_";

    private PreferenceKeys() {
    }

    /**
     * Whether each profile keeps its own value of the key: the consent keys. All other keys are shared.
     */
    public static boolean isCommonKey(String key) {
        return key != null && key.startsWith("OT_CONSENT_");
    }
}
