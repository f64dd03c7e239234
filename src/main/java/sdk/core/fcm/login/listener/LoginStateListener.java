package sdk.core.fcm.login.listener;

import app.login.manager.model.LoginInfo;

/**
 * Session-level login outcome: an account (null when none is logged in yet) or an error code.
 */
public interface LoginStateListener {
    void onError(int code, String msg);

    /**
     * userInfo may be null, meaning success without a logged-in account yet.
     */
    void onSuccess(LoginInfo userInfo);
}
