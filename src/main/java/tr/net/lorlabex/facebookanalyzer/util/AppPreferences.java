/*
 * Wraps one private SharedPreferences file behind a process-wide singleton. Fixed keys hold the
 * current user, the token, the version and the theme colours, and run flags mark Facebook and
 * engagement updates. Keys built from a user id, and optionally an action, keep values apart per
 * account. Every write uses commit, which writes to disk before returning.
 */
package tr.net.lorlabex.facebookanalyzer.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings kept in SharedPreferences. Per-user values carry the user id in their key, scoped
 * values the user id and the action.
 */
public class AppPreferences {
    /**
     * Created on the first call with the application context, so holding it keeps no Activity
     * alive; later calls ignore their context.
     */
    private static AppPreferences instance;
    private final SharedPreferences prefs;

    private AppPreferences(Context ctx) {
        prefs = ctx.getApplicationContext().getSharedPreferences("facebook_analyzer_prefs", Context.MODE_PRIVATE);
    }

    public static synchronized AppPreferences getInstance(Context ctx) {
        if (instance == null) {
            instance = new AppPreferences(ctx);
        }
        return instance;
    }

    /**
     * Returns null when the key was never stored.
     */
    public String getStringValue(String key) {
        return prefs.getString(key, null);
    }

    public void setStringValue(String key, String value) {
        // commit blocks until the value is on disk; its boolean result is ignored.
        prefs.edit().putString(key, value).commit();
    }

    /**
     * Absent flags read as false.
     */
    private boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    private void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public String getCurrentUserId() {
        return getStringValue("current_user_id");
    }

    /**
     * Passing null removes the key, so getCurrentUserId returns null afterwards, as after logout.
     */
    public void setCurrentUserId(String userId) {
        setStringValue("current_user_id", userId);
    }

    public String getOauthToken() {
        return getStringValue("oauth_token");
    }

    public void setOauthToken(String token) {
        setStringValue("oauth_token", token);
    }

    /**
     * Stored under the key "version_code", which setVersionName also uses.
     */
    public String getVersionName() {
        return getStringValue("version_code");
    }

    public void setVersionName(String versionName) {
        setStringValue("version_code", versionName);
    }

    // Theme colours; 0 when none is stored.
    public int getPrimaryDarkColor() {
        return prefs.getInt("color1", 0);
    }

    public int getPrimaryColor() {
        return prefs.getInt("color2", 0);
    }

    public int getButtonColor() {
        return prefs.getInt("color3", 0);
    }

    public boolean getFacebookUpdateInProgress() {
        return getBoolean("facebook_update_in_progress");
    }

    public void setFacebookUpdateInProgress(boolean inProgress) {
        setBoolean("facebook_update_in_progress", inProgress);
    }

    public boolean getUserEngagementUpdateInProgress() {
        return getBoolean("user_engagement_update_in_progress");
    }

    public void setUserEngagementUpdateInProgress(boolean inProgress) {
        setBoolean("user_engagement_update_in_progress", inProgress);
    }

    /**
     * Key example: user 42 uses user_engagement_last_update_42; the time is kept as the string the
     * caller supplies.
     */
    public String getUserEngagementLastUpdateTime(String userId) {
        return getStringValue("user_engagement_last_update_" + userId);
    }

    public void setUserEngagementLastUpdateTime(String userId, String time) {
        setStringValue("user_engagement_last_update_" + userId, time);
    }

    /**
     * Example: user 42, action ue and key in_progress give 42_ue_in_progress.
     */
    private String scopedKey(String userId, String action, String key) {
        return userId + "_" + action + "_" + key;
    }

    /**
     * Unlike getStringValue, the caller chooses the default for a missing key.
     */
    public String getScopedString(String userId, String action, String key, String defaultValue) {
        return prefs.getString(scopedKey(userId, action, key), defaultValue);
    }

    public void setScopedString(String userId, String action, String key, String value) {
        setStringValue(scopedKey(userId, action, key), value);
    }

    public boolean getScopedBoolean(String userId, String action, String key) {
        return getBoolean(scopedKey(userId, action, key));
    }

    public void setScopedBoolean(String userId, String action, String key, boolean value) {
        setBoolean(scopedKey(userId, action, key), value);
    }
}
