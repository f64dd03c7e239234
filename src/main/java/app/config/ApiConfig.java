package app.config;

import android.app.Activity;

import b.b.a.a.c.c.Preferences;

/**
 * Settings of the running game, from ApiConfig.setup and the init config.
 */
public class ApiConfig {

    public static final String VERSION = "1.0.0";

    /** Server of the config, login and heartbeat requests. */
    public static String baseUrl = "https://apps.game-portal.example";

    /**
     * Set by setup; static, so there is one game per process.
     */
    public static String gameId;
    /** 0 landscape, 1 portrait. */
    public static int orientation;
    /** Login mode of the session; 1 offers switching account. */
    public static int mode;
    /** 1: a failed heartbeat shows the anti-addiction tip. */
    public static int status;
    public static String policyText;
    public static String warmTipText;

    /**
     * The orientation is also saved, so it is still there after the process restarts.
     */
    public static void setup(Activity activity, String gameId, int orientation) {
        ApiConfig.gameId = gameId;
        ApiConfig.orientation = orientation;
        Preferences.PreferencesHolder.INSTANCE.setOrientation(activity, orientation);
    }

    public static String getVersion() {
        return VERSION;
    }

    public static String getPolicyText() {
        return policyText;
    }

    public static String getWarmTipText() {
        return warmTipText;
    }
}
