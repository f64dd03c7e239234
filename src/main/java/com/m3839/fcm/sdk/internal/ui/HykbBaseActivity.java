package com.m3839.fcm.sdk.internal.ui;

import android.app.Activity;
import android.os.Bundle;

import b.b.a.a.c.c.ActivityNavigator;

/**
 * Base of the SDK's teen-mode screens: each one is known to ActivityNavigator while it lives.
 */
public class HykbBaseActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is added in onCreate and removed in onDestroy, so the navigator lists only the
        // screens alive now.
        ActivityNavigator.getInstance().add(this);
    }

    @Override
    public void onDestroy() {
        ActivityNavigator.getInstance().remove(this);
        super.onDestroy();
    }
}
