/*
 * Turns results from the login UI into session outcomes. A success closes any login dialog and
 * passes its code to the session listener. Code 2003 shows the policy login dialog unless one is
 * already added, and any other failure is reported as "login failed".
 */
package com.m3839.union.fcm.session;

import app.login.listener.LoginResultListener;
import app.login.manager.model.LoginInfo;

public class LoginCallback implements LoginResultListener {

    public final FcmSession session;

    public LoginCallback(FcmSession session) {
        this.session = session;
    }

    @Override
    public void onLoginResult(boolean isSuccess, int code, LoginInfo loginInfo) {

        if (isSuccess) {
            if (session.loginDialog != null)
                session.loginDialog.dismissAllowingStateLoss();
            // 登录成功
            session.dispatchResult(code, "login success");
            return;
        }

        if (2003 == code) {
            // This keeps a second policy dialog from being stacked on one already attached.
            if (session.loginDialog != null && session.loginDialog.isAdded()) {
                return;
            }
            // session.config must be set here, and the dialog is kept on the session so a later
            // success can dismiss it.
            LoginDialog dialog = LoginDialog.newInstance(session.config.policyUrl);
            session.loginDialog = dialog;
            dialog.show(session.activity.getFragmentManager(),
                    "com.fcm.sdk:login。policy");
            return;
        }

        session.dispatchResult(code, "login failed");
    }

}
