/*
 * Reads and writes the SDK's settings in the same SharedPreferences file CommonUtil uses, reached
 * through the one shared instance in PreferencesHolder. Every write uses apply, which returns
 * before the value reaches disk, while later reads already see it from the in-memory copy.
 */
package b.b.a.a.c.c;

import android.content.Context;

import app.common.util.CommonUtil;

/**
 * The SDK's saved settings, in the SDK's SharedPreferences.
 */
public class Preferences {

    /**
     * These keys carry the hykb_ prefix; CommonUtil.clearSession removes only its own unprefixed
     * keys and leaves these in place.
     */
    private static final String KEY_FCM_ENABLED = "hykb_fcm_enabled";
    private static final String KEY_SESSION_ID = "hykb_session_id";
    private static final String KEY_SESSION_TIME = "hykb_session_time";
    private static final String KEY_ORIENTATION = "hykb_orientation";

    public String getString(Context context, String key, String defaultValue) {
        return CommonUtil.getPrefs(context).getString(key, defaultValue);
    }

    public void putString(Context context, String key, String value) {
        CommonUtil.getPrefs(context).edit().putString(key, value).apply();
    }

    /**
     * Stores whether teen mode is on.
     */
    public void setFcmEnabled(Context context, boolean enabled) {
        CommonUtil.getPrefs(context).edit().putBoolean(KEY_FCM_ENABLED, enabled).apply();
    }

    /**
     * Stores the session id and the time it was saved.
     */
    public void saveSessionId(Context context, String sessionId, long time) {
        // Both values go through one editor, so a reader never sees a new id alongside an old
        // time.
        CommonUtil.getPrefs(context).edit()
                .putString(KEY_SESSION_ID, sessionId)
                .putLong(KEY_SESSION_TIME, time)
                .apply();
    }

    /**
     * The saved screen orientation: 0 landscape, 1 portrait.
     */
    public int getSavedOrientation(Context context, int defaultValue) {
        return CommonUtil.getPrefs(context).getInt(KEY_ORIENTATION, defaultValue);
    }

    public void setOrientation(Context context, int orientation) {
        CommonUtil.getPrefs(context).edit().putInt(KEY_ORIENTATION, orientation).apply();
    }

    public static class PreferencesHolder {
        /**
         * Created when PreferencesHolder is first loaded, which class loading does once without
         * locking.
         */
        public static final Preferences INSTANCE = new Preferences();
    }
}
