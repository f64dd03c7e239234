/*
 * Holds one shared login session for a game: the activity, listener, parameters and config that
 * callers fill in, with outcomes sent to the listener through dispatchResult. login builds a
 * LoginStateListener and stores it with the activity in the SessionController singleton. It then
 * either reports the current user at once, fetches the init config, or reports an error. The error
 * handler decides whether to end the game, reopen the login UI or pass the code through, and
 * handleResult routes login-screen results into that same handler. logout and switchAccount clear
 * the shared state held by LoginManager and ZenvaRioManager.
 */
package com.m3839.union.fcm.session;

import android.app.Activity;

import com.m3839.union.fcm.UnionFcmListener;
import com.m3839.union.fcm.UnionFcmParam;
import com.m3839.union.fcm.UnionFcmUser;

import app.common.util.CommonUtil;
import app.zenvario.ZenvaRioManager;
import app.zenvario.AntiTipDialog;
import app.config.ApiConfig;
import sdk.core.fcm.init.ConfigRequest;
import sdk.core.fcm.init.InitCallback;
import app.login.manager.LoginManager;
import app.login.manager.model.LoginInfo;
import app.common.util.Logger;
import sdk.core.fcm.login.listener.LoginStateListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class FcmSession {

    public boolean autoLogin = true;

    public Activity activity;
    public UnionFcmListener listener;

    public UnionFcmParam param;
    public FcmConfig config;

    public LoginDialog loginDialog;

    /** Set once the init config has been fetched. */
    public final AtomicBoolean initialized = new AtomicBoolean(false);
    /** The session's callback that LoginManager reports into. */
    public app.login.callback.LoginCallback loginCallback;

    /**
     * Builds a new user object from LoginManager's stored info on each call, and returns null
     * while no info is stored.
     */
    public UnionFcmUser getUser() {
        LoginInfo info = LoginManager.SingletonHolder.INSTANCE.userInfo;
        if (info == null) {
            return null;
        }
        return new UnionFcmUser(info.uid, info.token, info.nick, info.platform);
    }

    /**
     * With no listener set, results are dropped.
     */
    public void dispatchResult(int code, String msg) {
        if (listener != null)
            listener.onFcm(code, msg);
    }

    /**
     * One switch drives both the shared logger and ZenvaRioManager's debug mode.
     */
    public void setDebug(boolean debug) {
        Logger.debug = debug;
        ZenvaRioManager.SingletonHolder.instance.setDebugMode(debug);
    }

    public void login() {
        ApiConfig.mode = 1;
        String gameId = param.getGameId();
        int orientation = param.getOrientation();
        // This handler is kept in SessionController and also passed to InitCallback, so results
        // from the config fetch and from handleResult all end up here.
        LoginStateListener callback = new LoginStateListener() {

            @Override
            public void onError(int code, String msg) {
                // Codes 1102 and 2005 both reach the game as 2005. Code 2006 opens the login UI
                // again with a new LoginCallback, and every other code goes to the listener
                // unchanged.
                switch (code) {
                    case 1102:
                    case 2005:
                        dispatchResult(2005, "Exit Game");
                        break;
                    case 2006:
                        LoginManager.SingletonHolder
                                .INSTANCE.startLogin(activity, new LoginCallback(FcmSession.this));
                        break;
                    default:
                        dispatchResult(code, msg);
                }
            }

            @Override
            public void onSuccess(LoginInfo userInfo) {
                // A success without user info is not reported; the login UI is opened instead.
                if (userInfo == null) {
                    LoginManager.SingletonHolder
                            .INSTANCE.startLogin(activity, new LoginCallback(FcmSession.this));
                } else {
                    dispatchResult(100, "Login Success");
                    // Closes a login dialog left open by LoginCallback, if there is one.
                    if (loginDialog != null) {
                        loginDialog.dismissAllowingStateLoss();
                    }
                }
            }

        };
        // The controller must hold the activity and callback before any branch below runs, because
        // InitCallback and handleResult read them from it.
        SessionController controller = SessionController.SingletonHolder.INSTANCE;
        controller.activity = activity;
        controller.callback = callback;
        int code;
        String msg;
        // With no activity, -1000 falls into the default case of onError and reaches the listener
        // as is.
        if (activity == null) {
            code = -1000;
            msg = "activity\u4e0d\u80fd\u4e3a\u7a7a";
        } else {
            // The network check runs before the logged-in check, so a device with no network gets
            // 1009 even when a session is already logged in.
            if (CommonUtil.isNetworkAvailable(activity)) {
                // already logged in: report the current login info right away
                if (controller.isLoggedIn()) {
                    callback.onSuccess(LoginManager.SingletonHolder.INSTANCE.userInfo);
                    return;
                }
                ApiConfig.setup(activity, gameId, orientation);
                ConfigRequest.fetch(gameId, new InitCallback(controller, activity, callback));
                return;
            }
            // With no network, the tip dialog is shown and 1009 then reaches the listener through
            // the default case.
            AntiTipDialog.newInstance().show(controller.activity.getFragmentManager(), "com.hykb.sdk:anti.tip");
            code = 1009;
            msg = "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc";
        }
        callback.onError(code, msg);
    }

    public void logout() {
        SessionController.SingletonHolder.INSTANCE.loggedIn.set(false);
        LoginManager.SingletonHolder.INSTANCE.clear();
        ZenvaRioManager.SingletonHolder.instance.stop();
        ZenvaRioManager.SingletonHolder.instance.reset();
    }

    public final void showConfigError() {
        new ConfigErrorDialog().show(activity.getFragmentManager(), "com.fcm.sdk:config.error");
    }

    public final void showZenvaRioTip() {
        AntiTipDialog.newInstance().show(activity.getFragmentManager(), "com.hykb.sdk:anti.tip");
    }

    /**
     * A result from the login screens, handled as the session's own errors (2006 restarts the
     * login).
     */
    public void handleResult(int code, String msg) {
        // Reads the handler that login stored in the controller, so login must have run before
        // this is called.
        SessionController.SingletonHolder.INSTANCE.callback.onError(code, msg);
    }

    /**
     * Logs out, forgets the saved account and opens the login UI.
     */
    public void switchAccount() {
        // logout clears the in-memory state, then clearSession removes the saved account, so the
        // login UI that follows has no account to restore.
        logout();
        CommonUtil.clearSession(activity);
        LoginManager.SingletonHolder.INSTANCE.startLogin(activity, new LoginCallback(this));
    }

    /**
     * The single session is created when InstanceHolder is first used.
     */
    public static class InstanceHolder {
        public static final FcmSession instance = new FcmSession();
    }

}
