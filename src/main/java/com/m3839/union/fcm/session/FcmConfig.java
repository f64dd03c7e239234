package com.m3839.union.fcm.session;

/**
 * The game's entry in the init config.
 */
public class FcmConfig {
    public String name;
    public String icon;
    /**
     * A key missing from the config is read by optString as an empty string, not null.
     */
    public String policyUrl;
}
