/*
 * Stores the app's user settings and one-time flags in a private SharedPreferences file named
 * "config", reached through one lazily built instance per process. Most settings are a setter and
 * a getter bound to the same string key, so the getter's default holds until the setter first
 * runs. Setters write with apply, which returns before the disk write, while the never-ask-again
 * permission set is written with commit. The first getInstance call needs the Application context
 * to exist already, because the constructor reads it.
 */
package net.garnetor.garnetor_android.misc;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import net.garnetor.garnetor_android.ui.Application;

/**
 *  Contains configurations for the app
 */
public class Config {
    private static String TAG = Config.class.getSimpleName();

    /**
     * Public, static and mutable, so any code can change it for the whole process; it is not kept
     * in the preferences file.
     */
    public static int PREFERRED_DETECTOR = 1;

    private SharedPreferences mPreferences;
    /**
     * volatile, so a thread that sees a non-null instance in the unlocked check also sees its
     * fully built fields.
     */
    private static volatile Config instance;

    private Config() {
        Context context = Application.getAppContext();

        // MODE_PRIVATE keeps the file readable only by this app; every accessor below reads and
        // writes this one file.
        mPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    // PUBLIC METHODS ///////////////////////////////////////////////////////////////////////////

    public static Config getInstance() {
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (Config.class) {
                if (instance == null) {
                    instance = new Config();
                }
            }
        }
        return instance;
    }

    public void setPermissionNeverAskAgainChecked(String[] permissions, boolean neverAskAgainChecked) {
        // The set returned by getStringSet must not be modified, so a copy is edited and then
        // written back whole.
        Set<String> neverAskPerms = mPreferences.getStringSet(KEY_NEVER_ASK_AGAIN_CHECKED, new HashSet<String>());
        Set<String> set = new HashSet<String>(neverAskPerms);
        // Adding a permission already present, or removing one that is absent, leaves the set as
        // it was; an empty array writes back the same set.
        for (String s : permissions) {
            if (neverAskAgainChecked)
                set.add(s);
            else
                set.remove(s);

        }
        // commit blocks until the write finishes and returns a result, which is ignored here; the
        // other setters use apply instead.
        mPreferences.edit().putStringSet(KEY_NEVER_ASK_AGAIN_CHECKED, set).commit();
    }

    /**
     * An instance field initializer runs before the constructor body, so the key is set whenever
     * the methods above use it.
     */
    private String KEY_NEVER_ASK_AGAIN_CHECKED = "key_never_ask_again_checked";
    public boolean getPermissionNeverAskAgainChecked(String permission) {
        // Returns false for any permission never stored, since a missing key yields an empty set.
        Set<String> set = new HashSet<String>(mPreferences.getStringSet(KEY_NEVER_ASK_AGAIN_CHECKED, new HashSet<String>()));
        return set.contains(permission);
    }

    /* PREFERENCES ***********************************************************************/

    public void setPhotosZoomLevel(int photosZoomLevel) {
        mPreferences.edit().putInt("photos_zoom_level", photosZoomLevel).apply();
    }

    public void setShowSuspiciousOnly(boolean showSuspiciousOnly) {
        mPreferences.edit().putBoolean("show_suspicious_only", showSuspiciousOnly).apply();
    }

    public boolean isShowingSuspiciousOnly() {
        return mPreferences.getBoolean("show_suspicious_only", false);
    }

    public void setDeveloperModeOn(boolean isDevModeOn) {
        mPreferences.edit().putBoolean("developer_mode_on", isDevModeOn).apply();
    }

    public boolean isDeveloperModeOn() {
        return mPreferences.getBoolean("developer_mode_on", false);
    }

    public void setHasAppEverBeenLaunched(boolean hasAppEverBeenLaunched) {
        mPreferences.edit().putBoolean("has_app_ever_been_launched", hasAppEverBeenLaunched).apply();
    }

    public boolean hasAppEverBeenLaunched() {
        return mPreferences.getBoolean("has_app_ever_been_launched", false);
    }

    public void setIntroHasBeenCompleted(boolean introBeenCompleted) {
        // The key text says shown while the methods say completed; both methods use this same key,
        // so renaming it on one side only would lose stored values.
        mPreferences.edit().putBoolean("intro_has_been_shown", introBeenCompleted).apply();
    }

    public boolean hasIntroBeenCompleted() {
        return mPreferences.getBoolean("intro_has_been_shown", false);
    }

    public void setHasPrivacyPolicyBeenAccepted(boolean hasPrivPolAccepted) {
        mPreferences.edit().putBoolean("privacy_policy_has_been_accepted", hasPrivPolAccepted).apply();
    }

    public boolean hasPrivacyPolicyBeenAccepted() {
        return mPreferences.getBoolean("privacy_policy_has_been_accepted", false);
    }

    public static boolean isDebugging() {
        // Always false, so validateContext in Util returns without checking.
        return false;
    }

    public static void throwIfDebugging(String message) {
    }

    public void setIsLedOn(boolean ledOn) {
        mPreferences.edit().putBoolean("is_led_on", ledOn).apply();
    }
    public boolean isLedOn() {
        return mPreferences.getBoolean("is_led_on", false);
    }

    public void setEmailForUploading(String email) {
        mPreferences.edit().putString("email_for_uploading", email).apply();
    }
    public String getEmailForUploading() {
        // Returns null until an email has been stored.
        return mPreferences.getString("email_for_uploading", null);
    }

    public void setSuspFramesLayoutExpanded(boolean isExpanded) {
        mPreferences.edit().putBoolean("susp_frames_layout_expanded", isExpanded).apply();
    }
    public boolean isSuspFramesLayoutExpanded() {
        // Defaults to true, unlike most flags here, so the layout starts expanded until a value is
        // stored.
        return mPreferences.getBoolean("susp_frames_layout_expanded", true);
    }

    public void setEyeModeOn(boolean isOn) {
        mPreferences.edit().putBoolean("eye_mode_on", isOn).apply();
    }
    public boolean isEyeModeOn() {
        return mPreferences.getBoolean("eye_mode_on", false);
    }

    public void setShowUnsavedFramesDialog(boolean show) {
        mPreferences.edit().putBoolean("show_unsaved_frames_dialog", show).apply();
    }
    public boolean showUnsavedFramesDialog() {
        // Defaults to true, so the dialog is shown until it is turned off.
        return mPreferences.getBoolean("show_unsaved_frames_dialog", true);
    }

    public void setShowTmpFramesNoticeDialog(boolean show) {
        mPreferences.edit().putBoolean("show_tmp_frames_notice_dialog", show).apply();
    }
    public boolean showTmpFramesNoticeDialog() {
        // Also defaults to true, so the notice keeps appearing until set false.
        return mPreferences.getBoolean("show_tmp_frames_notice_dialog", true);
    }

    public void setPhysicianModeOn(boolean isOn) {
        mPreferences.edit().putBoolean("key_physician_mode_on", isOn).apply();
    }

    public boolean isPhysicianModeOn() {
        return mPreferences.getBoolean("key_physician_mode_on", false);
    }

    public void setDeveloperModeCbVisible(boolean isVisible) {
        mPreferences.edit().putBoolean("dev_mode_cb_visible", isVisible).apply();
    }
    public boolean isDeveloperModeCbVisible() {
        return mPreferences.getBoolean("dev_mode_cb_visible", false);
    }

    public void setDialogDismissalDelayed(boolean isDelayed) {
        mPreferences.edit().putBoolean("dialog_dismissal_delayed", isDelayed).apply();
    }

    public boolean wasDialogDismissalDelayed() {
        return mPreferences.getBoolean("dialog_dismissal_delayed", false);
    }

}
