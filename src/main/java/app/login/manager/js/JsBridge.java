package app.login.manager.js;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import app.common.util.CommonUtil;
import app.common.util.Logger;
import app.common.util.ThreadUtil;
import app.login.manager.LoginManager;
import app.zenvario.PlayTimeTracker;
import app.zenvario.ZenvaRioManager;
import app.zenvario.model.ReportInfo;

/**
 * Added to the login and identity web pages as "HykbJsInterface". The pages call these methods on
 * a WebView thread, so each result is handed to the UI thread.
 */
public class JsBridge {
    /**
     * Only used as the context for toasts.
     */
    public final Activity activity;

    public JsBridge(Activity activity) {
        this.activity = activity;
    }

    /**
     * The login page reports the account the user logged in with; it is checked with the server
     * the same way as an account returned by the external app.
     */
    @JavascriptInterface
    public void login(final String uid, final String nick, final String type, final String token) {
        // Runs inline when the bridge is called on the main thread; otherwise it is posted.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                LoginManager.SingletonHolder.INSTANCE.loginWithAccount(uid, nick, type, token);
            }
        });
    }

    /**
     * The identity page reports its result. A failure only shows its message (if any); a success
     * drops the cached heartbeat answer, sends a beat with the elapsed seconds and closes the
     * identity dialogs.
     */
    @JavascriptInterface
    public void idCardResult(final boolean status, final String msg) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Logger.log("union_sdk", "status = " + status + ", msg = " + msg);
                // A failure with no message shows nothing and changes nothing.
                if (!status) {
                    if (!TextUtils.isEmpty(msg)) {
                        CommonUtil.showToast(activity, msg);
                    }
                    return;
                }
                ZenvaRioManager manager = ZenvaRioManager.SingletonHolder.instance;
                ReportInfo responseData = manager.responseData;
                // The old answer is emptied before the beat is sent, so the beat starts from an
                // empty answer.
                if (responseData != null) {
                    responseData.reset();
                }
                // Sends the elapsed seconds the tracker has counted so far.
                manager.onBeat(PlayTimeTracker.getInstance().elapsedSeconds);
                // Called last, after the beat has been sent.
                manager.dismissDialogs();
            }
        });
    }
}
