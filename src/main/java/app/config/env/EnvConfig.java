package app.config.env;

import app.config.ApiConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Test or production environment, and the headers every request carries.
 */
public class EnvConfig {

    public static boolean isTest = false;

    /**
     * A new map on each call, so a caller may add to it freely.
     */
    public static Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("sdk-version", ApiConfig.getVersion());
        // Only these two values: "test" or "release".
        headers.put("sdk-env", isTest ? "test" : "release");
        return headers;
    }
}
