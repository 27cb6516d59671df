/*
 * Presents two preference stores as one SharedPreferences. One store is passed in. The other is a
 * per-profile store whose name is built from the profile id that UserProfileIdHelper derives from
 * the identifier. Each getter and contains picks a store by PreferenceKeys.isCommonKey. Writes go
 * through one DualEditor built over the same two stores. Its routing sends each key to the store
 * the getters read it from.
 */
package com.lansano.otpublishers.headless.Internal.Preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.lansano.otpublishers.headless.Internal.Constants.PreferenceKeys;
import com.lansano.otpublishers.headless.Internal.profile.UserProfileIdHelper;

import java.util.Map;
import java.util.Set;

/**
 * Preferences that read each key from either the shared store or a per-profile store,
 * chosen per key by {@link PreferenceKeys#isCommonKey(String)}.
 */
public final class ProfilePreferences implements SharedPreferences {
    /**
     * Holds the keys that isCommonKey rejects. It is also the primary store of the editor.
     */
    public final SharedPreferences commonPreferences;
    public final DualEditor editor;
    public final SharedPreferences userPreferences;

    public ProfilePreferences(Context context, SharedPreferences commonPreferences, String identifier) {
        this.commonPreferences = commonPreferences;
        // Mode 0 is Context.MODE_PRIVATE. The file name ends in the profile id, so each distinct
        // id gets its own store.
        this.userPreferences = context.getSharedPreferences("com.lansano.otpublishers.headless.preference.OTT_USER_"
                + new UserProfileIdHelper(context).getProfileId(identifier), 0);
        // This must run after userPreferences is set, because DualEditor calls edit() on both
        // stores. Passing common as primary and user as secondary matches the getters.
        this.editor = new DualEditor(commonPreferences, this.userPreferences);
    }

    @Override // android.content.SharedPreferences
    public String getString(String key, String defValues) {
        // Accepted keys are read from userPreferences, where DualEditor writes them through its
        // secondary editor. If the chosen store lacks the key, defValues is returned.
        return PreferenceKeys.isCommonKey(key) ? this.userPreferences.getString(key, defValues) : this.commonPreferences.getString(key, defValues);
    }

    @Override // android.content.SharedPreferences
    public Set<String> getStringSet(String key, Set<String> defValues) {
        return PreferenceKeys.isCommonKey(key) ? this.userPreferences.getStringSet(key, defValues) : this.commonPreferences.getStringSet(key, defValues);
    }

    @Override // android.content.SharedPreferences
    public int getInt(String key, int defValues) {
        return PreferenceKeys.isCommonKey(key) ? this.userPreferences.getInt(key, defValues) : this.commonPreferences.getInt(key, defValues);
    }

    @Override // android.content.SharedPreferences
    public long getLong(String key, long defValues) {
        return PreferenceKeys.isCommonKey(key) ? this.userPreferences.getLong(key, defValues) : this.commonPreferences.getLong(key, defValues);
    }

    @Override // android.content.SharedPreferences
    public float getFloat(String key, float defValues) {
        return PreferenceKeys.isCommonKey(key) ? this.userPreferences.getFloat(key, defValues) : this.commonPreferences.getFloat(key, defValues);
    }

    @Override // android.content.SharedPreferences
    public boolean getBoolean(String key, boolean defValues) {
        return PreferenceKeys.isCommonKey(key) ? this.userPreferences.getBoolean(key, defValues) : this.commonPreferences.getBoolean(key, defValues);
    }

    @Override // android.content.SharedPreferences
    public boolean contains(String key) {
        // Only the routed store is checked, so a key held only in the other store reports false.
        return PreferenceKeys.isCommonKey(key) ? this.userPreferences.contains(key) : this.commonPreferences.contains(key);
    }

    @Override // android.content.SharedPreferences
    @Deprecated
    public Map<String, ?> getAll() {
        return null;
    }

    @Override // android.content.SharedPreferences
    public SharedPreferences.Editor edit() {
        // Every call returns the same DualEditor. Changes staged by one caller are therefore
        // committed by any caller's commit or apply.
        return this.editor;
    }

    @Override // android.content.SharedPreferences
    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // The listener is added to both stores, so it hears about changes to any key.
        // Unregistering the same instance removes it from both.
        this.commonPreferences.registerOnSharedPreferenceChangeListener(listener);
        this.userPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override // android.content.SharedPreferences
    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        this.commonPreferences.unregisterOnSharedPreferenceChangeListener(listener);
        this.userPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
