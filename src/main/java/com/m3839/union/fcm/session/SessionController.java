package com.m3839.union.fcm.session;

import android.app.Activity;

import app.login.callback.LoginCallback;
import app.login.manager.LoginManager;
import app.login.manager.model.LoginInfo;
import sdk.core.fcm.login.listener.LoginStateListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the session's login state and hands results to the session's listener.
 */
public class SessionController {

    public static class SingletonHolder {
        public static final SessionController INSTANCE = new SessionController();
    }

    public Activity activity;
    public LoginStateListener callback;
    /**
     * This is atomic because login callbacks set it and other code reads it; nothing here ever
     * resets it to false.
     */
    public final AtomicBoolean loggedIn = new AtomicBoolean(false);

    public boolean isLoggedIn() {
        return loggedIn.get();
    }

    /**
     * 100 marks the session logged in with LoginManager's account; any other code is an error.
     */
    public void onResult(int code, String msg) {
        // Only 100 sets loggedIn; an error leaves the earlier state as it is.
        if (code == 100) {
            loggedIn.set(true);
            callback.onSuccess(LoginManager.SingletonHolder.INSTANCE.userInfo);
        } else {
            callback.onError(code, msg);
        }
    }

    /**
     * The LoginCallback that LoginManager and the dialogs report into.
     */
    public static class SessionCallback implements LoginCallback {

        public final SessionController controller;

        public SessionCallback(SessionController controller) {
            this.controller = controller;
        }

        /**
         * A saved account logged in, or null when there is none and the login UI must open.
         */
        public void onLogin(LoginInfo info) {
            // A null info means there is no saved account. Listeners still get onSuccess, but the
            // session stays logged out.
            if (info != null) {
                controller.loggedIn.set(true);
            }
            controller.callback.onSuccess(info);
        }

        public void notifyResult(int code, String msg) {
            controller.callback.onError(code, msg);
        }
    }
}
