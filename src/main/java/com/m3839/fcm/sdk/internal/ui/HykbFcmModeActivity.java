package com.m3839.fcm.sdk.internal.ui;

/**
 * The teen-mode screen; the password flow returns to it after a password change.
 */
public class HykbFcmModeActivity extends HykbBaseActivity {
}
