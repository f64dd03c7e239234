package com.m3839.fcm.sdk.internal.ui;

import android.content.Intent;
import android.os.Bundle;

import b.b.a.a.c.c.ActivityNavigator;
import b.b.a.a.c.c.Preferences;

/**
 * The teen-mode screen opened once a password has been set.
 *
 * <p>Extras: {@code key_fcm_close_all_pre} closes the earlier SDK screens first,
 * {@code key_fcm_is_open} is stored as the teen-mode switch.</p>
 */
public class HykbFcmNewModeActivity extends HykbBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Finish the password screens before super.onCreate registers this one.
        if (intent.getBooleanExtra("key_fcm_close_all_pre", false)) {
            ActivityNavigator.getInstance().finishAll();
        }
        super.onCreate(savedInstanceState);
        // hasExtra guards the write, so an intent without the key leaves the stored switch
        // unchanged instead of turning it off through the false default.
        if (intent.hasExtra("key_fcm_is_open")) {
            Preferences.PreferencesHolder.INSTANCE.setFcmEnabled(this,
                    intent.getBooleanExtra("key_fcm_is_open", false));
        }
    }
}
