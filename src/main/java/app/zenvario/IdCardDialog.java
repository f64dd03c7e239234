/*
 * Hosts a full-screen WebView dialog for identity verification. fillContent sets up the WebView
 * and exposes a JsBridge to page scripts. It then loads a verification page whose query carries
 * the orientation, the game id and the logged-in user's uid, platform and token, using a test or
 * production host chosen by EnvConfig.isTest. A back press closes the dialog and dispatches result
 * 2008. The dialog sets the manager's authDialogRef in onCreate and removes it in onDestroy.
 */
package app.zenvario;

import android.app.DialogFragment;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.common.dialog.BaseDialogFragment;
import app.common.util.Logger;
import app.config.ApiConfig;
import app.config.env.EnvConfig;
import app.login.manager.LoginManager;
import app.login.manager.js.JsBridge;
import app.login.manager.model.LoginInfo;
import app.common.util.CommonUtil;
import com.m3839.union.fcm.session.FcmSession;

import java.lang.ref.WeakReference;

public class IdCardDialog extends BaseDialogFragment {
    public WebView webView;

    @Override
    public String getLayoutName() {
        return "hykb_addiction_auth_web_dialog_fragment";
    }

    @Override
    public void readArguments() {

    }

    @Override
    public void fillContent() {
        CommonUtil.initWebView(webView);
        // The transparent colour plus a zero alpha on the background drawable let the dialog's own
        // layout show through wherever the page draws nothing.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getBackground().setAlpha(0);
        // Both overrides only forward to the default behaviour.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.info("加载完成");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Logger.info("onReceivedError：" + (error == null ? "网页加载失败" : error.toString()));
            }

            // Any TLS certificate error cancels the load instead of proceeding with it.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });
        JsBridge jsBridge = new JsBridge(getActivity());
        // The interface is added before loadUrl so that the loaded page's scripts can reach the
        // bridge.
        webView.addJavascriptInterface(jsBridge, "HykbJsInterface");

        // This needs a logged-in user, because userInfo is dereferenced for uid, platform and
        // token with no null check.
        LoginInfo user = LoginManager.SingletonHolder.INSTANCE.userInfo;
        // The five %s slots are filled in order: orientation, game id, uid, platform, token.
        String url = String.format(EnvConfig.isTest ? "http://t.game-portal.example/sdk/idcard.php?orientaion=%s&gameId=%s&uid=%s&type=%s&token=%s" : "https://www.game-portal.example/sdk/idcard.php?orientaion=%s&gameId=%s&uid=%s&type=%s&token=%s", ApiConfig.orientation, ApiConfig.gameId, user.uid, user.platform, user.token);

        webView.loadUrl(url);
    }

    @Override
    public void bindViews(View v) {
        webView = v.findViewById(CommonUtil.getResourceId(getActivity(), "webView"));
    }

    @Override
    public void setListeners() {

    }

    @Override
    public boolean onBackPressed() {
        // Returning true marks the back press as handled after the dialog closes and the result is
        // reported.
        dismissAllowingStateLoss();
        FcmSession.InstanceHolder.instance.dispatchResult(2008, "防沉迷弹窗的关闭");
        return true;
    }

    @Override
    public void hideSystemUi() {
        // The immersive sticky flags keep the status and navigation bars hidden while the dialog
        // is up; a swipe shows them only for a moment.
        getDialog().getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |  // hide status bar
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION  // hide system nav bar
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZenvaRioManager.SingletonHolder.instance.setAuthDialog(this);
    }

    @Override
    public void onDestroy() {
        // Cache (including disk files), form data and history are cleared before the manager
        // reference is dropped, so a later verification dialog does not inherit this page state.
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        ZenvaRioManager manager = ZenvaRioManager.SingletonHolder.instance;
        WeakReference<DialogFragment> authRef = manager.authDialogRef;
        if (authRef != null) {
            authRef.clear();
            manager.authDialogRef = null;
        }
        super.onDestroy();
    }

}
