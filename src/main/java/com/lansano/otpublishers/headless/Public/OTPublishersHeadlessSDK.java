/*
 * Runs the consent flow: startSDK stores an optional profile id, downloads the configuration on a
 * worker thread and posts the outcome to the main thread. The banner and preference-centre dialogs
 * read the stored configuration, so they show nothing until a download has succeeded, possibly in
 * an earlier run. A choice in either dialog goes through save, which writes each group's consent
 * with the configuration version and then derives the IAB TC string and the GPP strings.
 * Configuration, language and profile id live in one shared preference file; consent goes through
 * preferences(), which switches to a profile store once a profile id exists.
 */
package com.lansano.otpublishers.headless.Public;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.lansano.otpublishers.headless.Internal.Constants.PreferenceKeys;
import com.lansano.otpublishers.headless.Internal.Helper.ContextChecker;
import com.lansano.otpublishers.headless.Internal.Log.OTLogger;
import com.lansano.otpublishers.headless.Internal.Preferences.PreferenceWriter;
import com.lansano.otpublishers.headless.Internal.Preferences.ProfilePreferences;
import com.lansano.otpublishers.headless.Internal.StringUtils2;
import com.lansano.otpublishers.headless.Internal.TcfEncoder;
import com.lansano.otpublishers.headless.Public.OTUIDisplayReason.OTUIDisplayReason;
import com.lansano.otpublishers.headless.Public.Response.OTResponse;
import com.lansano.otpublishers.headless.R;
import com.lansano.otpublishers.headless.gpp.GppConfigLoader;
import com.lansano.otpublishers.headless.gpp.templates.CcpaTemplate;
import com.lansano.otpublishers.headless.gpp.templates.ColoradoTemplate;
import com.lansano.otpublishers.headless.gpp.templates.CtdpaTemplate;
import com.lansano.otpublishers.headless.gpp.templates.UsNationalGppTemplate;
import com.lansano.otpublishers.headless.gpp.templates.UtahGppTemplate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The consent SDK. {@link #startSDK} downloads the consent configuration (the groups to ask about, with their IAB
 * purposes and vendors, the "tcf" and "gpp" settings and a "version") from the consent server; the banner and the
 * preference centre ask for consent to the groups, and the choice is stored with its IAB TCF and GPP strings.
 */
public class OTPublishersHeadlessSDK {
    /**
     * Log tag, and also the responseType of every OTResponse this class builds.
     */
    private static final String TAG = "OneTrust";
    /**
     * Must match the literal name that ContextChecker and GppConfigLoader open, or they would read
     * a different file from the one startSDK writes.
     */
    private static final String PREFERENCES = "com.lansano.otpublishers.headless.preferenceOTT_DEFAULT_USER";

    /**
     * Static, so one setServerUrl call applies to every instance; it is read each time startSDK
     * builds its URL.
     */
    private static String serverUrl;

    private final Context context;
    /**
     * Held per instance: dialogs shown by another OTPublishersHeadlessSDK do not reach these
     * listeners, and a listener added twice is called twice.
     */
    private final List<OTEventListener> listeners = new ArrayList<>();

    public OTPublishersHeadlessSDK(Context context) {
        this.context = context;
    }

    /** Turns the SDK's log on from the given android.util.Log priority up. */
    public static void enableOTSDKLog(int level) {
        // Lower values print more, since OTLogger prints any priority at or above this one;
        // Log.DEBUG prints DEBUG and above.
        OTLogger.setLevel(level);
    }

    /** The consent server; unset, the string resource ot_server_url names it. */
    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    /**
     * Downloads the consent configuration for the domain, app id and language and stores it; the callback is told
     * on the main thread. A profile id keeps the consent of that profile apart.
     */
    public void startSDK(String domainIdentifier, String appId, String languageCode, String profileId,
                         OTCallback callback) {
        // A null or empty profileId leaves any earlier stored profile id in place; once one is
        // stored, consent reads and writes go through the profile store.
        if (!StringUtils2.isNullOrEmpty(profileId)) {
            shared().edit().putString(PreferenceKeys.ACTIVE_PROFILE_ID, profileId).commit();
        }
        // appendQueryParameter encodes each value, so ids containing spaces or ampersands stay
        // single parameters.
        String url = Uri.parse(serverUrl != null ? serverUrl : context.getString(R.string.ot_server_url)).buildUpon()
                .appendQueryParameter("domain", domainIdentifier)
                .appendQueryParameter("appId", appId)
                .appendQueryParameter("language", languageCode).build().toString();
        // Bound to the main looper rather than the caller's thread, so the callback runs on the
        // main thread whichever thread called startSDK.
        Handler mainThread = new Handler(Looper.getMainLooper());
        // The download blocks, and Android rejects network calls on the main thread, so it runs on
        // its own thread.
        new Thread(() -> {
            OTResponse response = download(url, languageCode);
            // Priority 4 is Log.INFO and 6 is Log.ERROR; OTLogger prints the line only if logging
            // was enabled at or below that priority.
            OTLogger.log(TAG, response.getResponseData() != null ? 4 : 6, "startSDK: " + response);
            mainThread.post(() -> {
                // Success depends on responseData alone, so a 200 response with a malformed body
                // still reaches onFailure.
                if (response.getResponseData() != null) {
                    callback.onSuccess(response);
                } else {
                    callback.onFailure(response);
                }
            });
        }).start();
    }

    private OTResponse download(String url, String languageCode) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            // Any status other than 200 fails with that status as the code, and the stored
            // configuration is left as it was.
            if (code != HttpURLConnection.HTTP_OK) {
                return new OTResponse(TAG, code, "Consent data download failed", null);
            }
            String body = read(connection.getInputStream());
            // a configuration without its groups is malformed
            new JSONObject(body).getJSONArray("groups");
            // Reached only after the groups check passed, so a bad body never replaces a stored
            // configuration.
            shared().edit().putString(PreferenceKeys.SERVER_DATA, body).putString(PreferenceKeys.LANGUAGE, languageCode).commit();
            // Must follow the write above, because GppConfigLoader reads SERVER_DATA back from the
            // same file to extract its gpp part.
            new GppConfigLoader(context);
            return new OTResponse(TAG, code, "Consent data downloaded", body);
        } catch (JSONException e) {
            // Reports 200 because the HTTP request succeeded; only the body was unusable.
            return new OTResponse(TAG, HttpURLConnection.HTTP_OK, "Consent data malformed: " + e.getMessage(), null);
        } catch (IOException e) {
            // Code 0 marks a failure with no HTTP status, such as a failed connection or read.
            return new OTResponse(TAG, 0, "Consent server unreachable: " + e.getMessage(), null);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies until read returns -1 at end of stream; each read may fill less than the buffer,
        // so only the first n bytes are written.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        // The body is decoded once, whole, so a multi-byte UTF-8 character split across two reads
        // stays intact.
        return out.toString("UTF-8");
    }

    /**
     * Whether the banner must ask for consent: there is a consent configuration, and no consent was given for its
     * version.
     */
    public boolean shouldShowBanner() {
        JSONObject config = config();
        // Example: configuration version "3" with stored CONSENT_VERSION "2" or none gives true;
        // once save stores "3" it gives false, until a download brings a new version.
        return config != null
                && !config.optString("version").equals(preferences().getString(PreferenceKeys.CONSENT_VERSION, null));
    }

    /** Consent to a group: 1 given, 0 withdrawn, -1 never asked. */
    public int getConsentStatusForGroupId(String groupId) {
        // Reads OT_CONSENT_GROUP_ plus the id, e.g. OT_CONSENT_GROUP_C0002, from the profile store
        // when profiles are on.
        return preferences().getInt(PreferenceKeys.CONSENT_GROUP_PREFIX + groupId, -1);
    }

    public void addEventListener(Activity activity, OTEventListener listener) {
        listeners.add(listener);
    }

    /** Shows the banner: accept all, reject all, or the preference centre. Without configuration nothing shows. */
    public void showBannerUI(Activity activity) {
        JSONArray groups = groups();
        // Without a stored configuration or its groups array, no dialog opens and no listener is
        // called.
        if (groups == null) {
            return;
        }
        listeners.forEach(l -> l.onShowBanner(new OTUIDisplayReason("banner requested")));
        // Not cancelable, so the dialog closes only through one of its three buttons.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.ot_banner_title)
                .setMessage(R.string.ot_banner_text)
                .setCancelable(false)
                .setPositiveButton(R.string.ot_accept_all, (dialog, which) -> {
                    // Order: consent is stored first, then the click callback runs, then close
                    // sends onHideBanner and allSDKViewsDismissed("acceptAll").
                    saveAll(groups, true);
                    listeners.forEach(OTEventListener::onBannerClickedAcceptAll);
                    close(true, "acceptAll");
                })
                .setNegativeButton(R.string.ot_reject_all, (dialog, which) -> {
                    saveAll(groups, false);
                    listeners.forEach(OTEventListener::onBannerClickedRejectAll);
                    close(true, "rejectAll");
                })
                .setNeutralButton(R.string.ot_settings, (dialog, which) -> {
                    // Only onHideBanner here, with no allSDKViewsDismissed, because the preference
                    // centre opens next.
                    listeners.forEach(OTEventListener::onHideBanner);
                    showPreferenceCenterUI(activity);
                })
                .show();
    }

    /** Shows the groups, checked as consented, with save, reject all and accept all. */
    public void showPreferenceCenterUI(Activity activity) {
        JSONArray groups = groups();
        if (groups == null) {
            return;
        }
        String[] names = new String[groups.length()];
        boolean[] checked = new boolean[groups.length()];
        for (int i = 0; i < names.length; i++) {
            JSONObject group = groups.optJSONObject(i);
            names[i] = group.optString("name");
            // alwaysActive groups start checked whatever their stored status; other groups start
            // checked only at status 1, so -1 and 0 start unchecked.
            checked[i] = group.optBoolean("alwaysActive") || getConsentStatusForGroupId(group.optString("id")) == 1;
        }
        listeners.forEach(l -> l.onShowPreferenceCenter(new OTUIDisplayReason("preference center requested")));
        // The dialog updates the checked array as items are toggled, so the save button stores the
        // final state; each toggle also tells listeners the group id with 1 or 0.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.ot_pc_title)
                .setCancelable(false)
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> listeners.forEach(l ->
                        l.onPreferenceCenterPurposeConsentChanged(groups.optJSONObject(which).optString("id"),
                                isChecked ? 1 : 0)))
                .setPositiveButton(R.string.ot_save, (dialog, which) -> {
                    // An alwaysActive group that the user unticked is still stored as 1, because
                    // save ORs in alwaysActive.
                    save(groups, checked);
                    listeners.forEach(OTEventListener::onPreferenceCenterConfirmChoices);
                    // close(false, ...) sends onHidePreferenceCenter instead of onHideBanner.
                    close(false, "save");
                })
                .setNegativeButton(R.string.ot_reject_all, (dialog, which) -> {
                    saveAll(groups, false);
                    listeners.forEach(OTEventListener::onPreferenceCenterRejectAll);
                    close(false, "rejectAll");
                })
                .setNeutralButton(R.string.ot_accept_all, (dialog, which) -> {
                    saveAll(groups, true);
                    listeners.forEach(OTEventListener::onPreferenceCenterAcceptAll);
                    close(false, "acceptAll");
                })
                .show();
    }

    private void close(boolean banner, String destination) {
        listeners.forEach(banner ? OTEventListener::onHideBanner : OTEventListener::onHidePreferenceCenter);
        // destination is the action name: acceptAll, rejectAll or save.
        listeners.forEach(l -> l.allSDKViewsDismissed(destination));
    }

    private void saveAll(JSONArray groups, boolean consent) {
        // One entry per group, so save visits every group; alwaysActive groups stay consented even
        // when consent is false.
        boolean[] choice = new boolean[groups.length()];
        Arrays.fill(choice, consent);
        save(groups, choice);
    }

    /**
     * Stores the consent to each group (always-active groups are always consented) for the configuration's
     * version, then the IAB TCF values and the GPP strings that follow from it.
     */
    private void save(JSONArray groups, boolean[] choice) {
        // Rereads the stored configuration for its version and tcf part, while the groups come
        // from the caller, as read when the dialog opened.
        JSONObject config = config();
        SharedPreferences.Editor editor = preferences().edit();
        // TreeSets keep ids sorted and drop duplicates: purposes [1,3] and [3,4] of two consented
        // groups give {1,3,4}.
        Set<Integer> purposes = new TreeSet<>();
        Set<Integer> vendors = new TreeSet<>();
        for (int i = 0; i < choice.length; i++) {
            JSONObject group = groups.optJSONObject(i);
            boolean consent = choice[i] || group.optBoolean("alwaysActive");
            editor.putInt(PreferenceKeys.CONSENT_GROUP_PREFIX + group.optString("id"), consent ? 1 : 0);
            // Only consented groups add their IAB purposes and vendors to the TC string.
            if (consent) {
                addAll(purposes, group.optJSONArray("purposes"));
                addAll(vendors, group.optJSONArray("vendors"));
            }
        }
        // Group values and the version are committed in one edit, and storing the version is what
        // turns shouldShowBanner false.
        editor.putString(PreferenceKeys.CONSENT_VERSION, config.optString("version")).commit();

        JSONObject tcf = config.optJSONObject("tcf");
        // Without a tcf part no IAB TCF keys are written, and any written by an earlier save
        // remain.
        if (tcf != null) {
            PreferenceWriter writer = new PreferenceWriter(context);
            writer.putInt("IABTCF_gdprApplies", tcf.optBoolean("gdprApplies") ? 1 : 0);
            // Stamped with the current time, in the language the configuration was downloaded in,
            // or en when none is stored.
            writer.putString("IABTCF_TCString", TcfEncoder.encode(tcf, purposes, vendors,
                    shared().getString(PreferenceKeys.LANGUAGE, "en"), System.currentTimeMillis()));
        }
        // The GPP templates run after the consent above is committed, whether or not there is a
        // tcf part.
        new UsNationalGppTemplate(context).storeString();
        new CcpaTemplate(context).save();
        new ColoradoTemplate(context).save();
        new CtdpaTemplate(context).save();
        new UtahGppTemplate(context).storeString();
    }

    private static void addAll(Set<Integer> ids, JSONArray values) {
        // A missing array adds nothing, and a non-numeric entry adds 0 through optInt.
        for (int i = 0; values != null && i < values.length(); i++) {
            ids.add(values.optInt(i));
        }
    }

    /**
     * The script that hands the app's consent to the web page's consent script: OTExternalConsent with the
     * groups ("C0001:1,C0002:0") and the TC string; null before consent is given.
     */
    public String getOTConsentJSForWebView() {
        JSONArray groups = groups();
        // Null until consent exists for the current configuration version.
        if (groups == null || shouldShowBanner()) {
            return null;
        }
        StringBuilder consent = new StringBuilder();
        for (int i = 0; i < groups.length(); i++) {
            String id = groups.optJSONObject(i).optString("id");
            // Math.max turns never asked (-1) into 0: C0001 at 1 and C0002 never asked give
            // C0001:1,C0002:0.
            consent.append(i > 0 ? "," : "").append(id).append(':').append(Math.max(0, getConsentStatusForGroupId(id)));
        }
        try {
            // Reads the TC string from the file PreferenceWriter writes, named after the app's
            // package plus _preferences.
            JSONObject external = new JSONObject().put("groups", consent.toString()).put("tcString",
                    context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                            .getString("IABTCF_TCString", ""));
            return "var OTExternalConsent = " + external + ";";
        } catch (JSONException e) {
            return null;
        }
    }

    private JSONObject config() {
        try {
            String data = shared().getString(PreferenceKeys.SERVER_DATA, null);
            // Parsed from storage on every call, so it reflects each new download; null when
            // nothing is stored or the text is not JSON.
            return data == null ? null : new JSONObject(data);
        } catch (JSONException e) {
            return null;
        }
    }

    private JSONArray groups() {
        JSONObject config = config();
        // Also null when the configuration has no groups array.
        return config == null ? null : config.optJSONArray("groups");
    }

    private SharedPreferences shared() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The store of the consent: per profile once profiles are on. */
    private SharedPreferences preferences() {
        // Consent values and CONSENT_VERSION go through here, while configuration, language and
        // the profile id itself always stay in shared().
        return ContextChecker.isMultiProfileEnabled(context)
                ? new ProfilePreferences(context, shared(), shared().getString(PreferenceKeys.ACTIVE_PROFILE_ID, ""))
                : shared();
    }
}
