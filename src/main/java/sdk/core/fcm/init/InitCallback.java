/*
 * Takes the fetched init config and continues the login. onSuccess copies name, icon and
 * policy_url into a new FcmConfig on the FcmSession singleton. It also stores policy_text,
 * warm_tip_text and status in ApiConfig, installs a SessionCallback for controller and marks the
 * session initialized. After that, either a maintenance dialog ends the flow or LoginManager logs
 * in with that callback. onFailure shows the session's config error dialog and passes the error to
 * callback.
 */
package sdk.core.fcm.init;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import app.config.ApiConfig;
import app.login.maintenance.MaintenanceDialogFragment;
import app.login.manager.LoginManager;
import com.m3839.union.fcm.session.FcmConfig;
import com.m3839.union.fcm.session.FcmSession;
import com.m3839.union.fcm.session.SessionController;
import sdk.core.fcm.login.listener.LoginStateListener;

import org.json.JSONObject;

/**
 * Continues FcmSession.login once the init config is fetched: fills the session's config, then
 * shows the maintenance notice or logs in with the saved account.
 */
public class InitCallback {

    public final SessionController controller;
    public final Activity activity;
    public final LoginStateListener callback;

    public InitCallback(SessionController controller, Activity activity, LoginStateListener callback) {
        this.controller = controller;
        this.activity = activity;
        this.callback = callback;
    }

    public void onSuccess(JSONObject result) {
        FcmSession session = FcmSession.InstanceHolder.instance;
        FcmConfig config = new FcmConfig();
        config.name = result.optString("name");
        config.icon = result.optString("icon");
        config.policyUrl = result.optString("policy_url");
        session.config = config;
        ApiConfig.policyText = result.optString("policy_text");
        ApiConfig.warmTipText = result.optString("warm_tip_text");
        ApiConfig.status = result.optInt("status");
        // The callback is stored on the session before login, so LoginManager's result reaches
        // controller through it.
        session.loginCallback = new SessionController.SessionCallback(controller);
        // This is set before the maintenance check, so a session under maintenance still counts as
        // initialized.
        session.initialized.set(true);

        String maintenance = result.optString("maintenance_content");
        // A missing or empty maintenance_content reads as an empty string, which means no
        // maintenance, and the login goes ahead.
        if (!TextUtils.isEmpty(maintenance)) {
            MaintenanceDialogFragment dialog = new MaintenanceDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putString("maintenance_content", maintenance);
            dialog.setArguments(arguments);
            dialog.show(activity.getFragmentManager(), "com.hykb.sdk:maintenance");
            // Returning here skips the login while the maintenance notice is shown.
            return;
        }
        LoginManager.SingletonHolder.INSTANCE.login(activity, session.loginCallback);
    }

    public void onFailure(int code, String msg) {
        FcmSession.InstanceHolder.instance.showConfigError();
        callback.onError(code, msg);
    }
}
