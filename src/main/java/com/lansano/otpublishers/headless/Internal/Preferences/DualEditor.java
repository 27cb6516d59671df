/*
 * Stages each put and remove in one of two editors and leaves the other untouched. Keys that
 * PreferenceKeys.isCommonKey accepts go to secondaryEditor, and all other keys go to
 * primaryEditor. Both editors are created once in the constructor, so every change made through
 * this object collects in them until commit or apply. clear, commit and apply act on both editors.
 */
package com.lansano.otpublishers.headless.Internal.Preferences;

import android.content.SharedPreferences;

import com.lansano.otpublishers.headless.Internal.Constants.PreferenceKeys;

import java.util.Set;

/**
 * Editor that writes each key to one of two preference stores, chosen per key by
 * {@link PreferenceKeys#isCommonKey(String)}.
 */
public final class DualEditor implements SharedPreferences.Editor {
    /**
     * Gets the keys that isCommonKey rejects. In ProfilePreferences this is the editor of the
     * common store.
     */
    public final SharedPreferences.Editor primaryEditor;
    /**
     * Gets the keys that isCommonKey accepts. In ProfilePreferences this is the editor of the
     * per-profile store.
     */
    public final SharedPreferences.Editor secondaryEditor;

    public DualEditor(SharedPreferences primary, SharedPreferences secondary) {
        this.primaryEditor = primary.edit();
        this.secondaryEditor = secondary.edit();
    }

    @Override // android.content.SharedPreferences.Editor
    public SharedPreferences.Editor putString(String key, String value) {
        // A key that isCommonKey accepts is staged only in secondaryEditor. Every put method below
        // routes keys the same way.
        if (PreferenceKeys.isCommonKey(key)) {
            this.secondaryEditor.putString(key, value);
        } else {
            this.primaryEditor.putString(key, value);
        }
        // Returning the wrapper, not the inner editor, keeps chained calls routed by key.
        return this;
    }

    @Override
    // android.content.SharedPreferences.Editor
    public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        if (PreferenceKeys.isCommonKey(key)) {
            this.secondaryEditor.putStringSet(key, values);
        } else {
            this.primaryEditor.putStringSet(key, values);
        }
        return this;
    }

    @Override
    // android.content.SharedPreferences.Editor
    public SharedPreferences.Editor putInt(String key, int value) {
        if (PreferenceKeys.isCommonKey(key)) {
            this.secondaryEditor.putInt(key, value);
        } else {
            this.primaryEditor.putInt(key, value);
        }
        return this;
    }

    @Override
    // android.content.SharedPreferences.Editor
    public SharedPreferences.Editor putLong(String key, long value) {
        if (PreferenceKeys.isCommonKey(key)) {
            this.secondaryEditor.putLong(key, value);
        } else {
            this.primaryEditor.putLong(key, value);
        }
        return this;
    }

    @Override
    // android.content.SharedPreferences.Editor
    public SharedPreferences.Editor putFloat(String key, float value) {
        if (PreferenceKeys.isCommonKey(key)) {
            this.secondaryEditor.putFloat(key, value);
        } else {
            this.primaryEditor.putFloat(key, value);
        }
        return this;
    }

    @Override
    // android.content.SharedPreferences.Editor
    public SharedPreferences.Editor putBoolean(String key, boolean value) {
        if (PreferenceKeys.isCommonKey(key)) {
            this.secondaryEditor.putBoolean(key, value);
        } else {
            this.primaryEditor.putBoolean(key, value);
        }
        return this;
    }

    @Override
    // android.content.SharedPreferences.Editor
    public SharedPreferences.Editor remove(String key) {
        // Only the store the key would be written to loses it. An entry with the same name in the
        // other store stays.
        if (PreferenceKeys.isCommonKey(key)) {
            this.secondaryEditor.remove(key);
        } else {
            this.primaryEditor.remove(key);
        }
        return this;
    }

    @Override
    // android.content.SharedPreferences.Editor
    public SharedPreferences.Editor clear() {
        // Under the Editor contract, a clear takes effect before the puts staged in the same
        // batch, in each store.
        this.primaryEditor.clear();
        this.secondaryEditor.clear();
        return this;
    }

    @Override
    // android.content.SharedPreferences.Editor
    public boolean commit() {
        // Both editors are always committed, even if the first one fails.
        boolean primaryCommitted = this.primaryEditor.commit();
        boolean secondaryCommitted = this.secondaryEditor.commit();
        // This is true only if both commits succeeded. False can mean one store was written and
        // the other was not, because nothing is rolled back.
        return primaryCommitted && secondaryCommitted;
    }

    @Override
    // android.content.SharedPreferences.Editor
    public void apply() {
        // apply gives no result, so a failed write in either store goes unreported.
        this.primaryEditor.apply();
        this.secondaryEditor.apply();
    }
}
