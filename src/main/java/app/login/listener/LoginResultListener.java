/*
 * Callback through which a login outcome, its status code and login details are delivered.
 */
package app.login.listener;

import app.login.manager.model.LoginInfo;

public interface LoginResultListener {
    void onLoginResult(boolean loginSuccess, int statusCode, LoginInfo loginInfo);
}
