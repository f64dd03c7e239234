/*
 * Shows the login web page in a dialog. fillContent makes the WebView transparent, exposes a
 * JsBridge to page scripts under the name HykbJsInterface, and loads a login URL built from
 * ApiConfig values, picking the test or production host by EnvConfig.isTest. While alive, the
 * fragment is registered with LoginManager as its login dialog. Pressing back dismisses it and
 * reports failure 2003. onDestroy wipes the WebView's cache, form data and history and drops the
 * registration along with the login listener.
 */
package app.login.dialog;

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
import app.common.util.CommonUtil;

import java.lang.ref.WeakReference;

public class WebLoginFragment extends BaseDialogFragment {
    public WebView webView;

    @Override
    public String getLayoutName() {
        return "hykb_login_web_fragment";
    }

    @Override
    public void bindViews(View view) {
        webView = view.findViewById(CommonUtil.getResourceId(getActivity(), "webView"));
    }

    @Override
    public void setListeners() {}

    @Override
    public boolean onBackPressed() {
        this.dismissAllowingStateLoss();
        LoginManager.SingletonHolder.INSTANCE.notifyListener(false, 2003);
        // Returning true marks the back press as handled once failure 2003 has been reported.
        return true;
    }

    @Override
    public void readArguments() {}

    @Override
    public void fillContent() {
        CommonUtil.initWebView(webView);
        //设置WebView背景透明
        webView.setBackgroundColor(Color.TRANSPARENT);
        //设置background背景处于透明状态
        webView.getBackground().setAlpha(0);

        // Both overrides only call super, so progress and title changes get default handling.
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
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                Logger.info("加载完成");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The error is logged and a toast shown, but the dialog stays open.
                Logger.info(error.toString());
                CommonUtil.showToast(getActivity(), "加载失败");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels that load instead of proceeding.
                handler.cancel();
            }
        });
        JsBridge jsBridge = new JsBridge(getActivity());
        // Page JavaScript can call the bridge's exposed methods through this name; the bridge is
        // added before loadUrl so the first page load sees it.
        webView.addJavascriptInterface(jsBridge, "HykbJsInterface");
        String key = "YOUR_LOGIN_KEY";
        String version = ApiConfig.getVersion();
        // Both templates take the same four values in order (orientation, game id, key, version);
        // only the scheme and host differ.
        String url = String.format((EnvConfig.isTest)
                        ? "http://t.sdk.example/sdk/login.php?orientaion=%s&gid=%s&key=%s&version=%s"
                        : "https://www.sdk.example/sdk/login.php?orientaion=%s&gid=%s&key=%s&version=%s",
                ApiConfig.orientation, ApiConfig.gameId, key, version);
        webView.loadUrl(url);
    }

    @Override
    public void hideSystemUi() {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |   //保持布局稳定
                View.SYSTEM_UI_FLAG_FULLSCREEN |           //全屏时隐藏状态栏
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |  //全屏时隐藏导航栏
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;   //虚拟键悬浮消失
        // getDialog is dereferenced directly, so this must run only while the dialog exists.
        getDialog().getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoginManager.SingletonHolder.INSTANCE.setLoginDialog(this);
    }

    @Override
    public void onDestroy() {
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        LoginManager loginManager = LoginManager.SingletonHolder.INSTANCE;
        WeakReference<DialogFragment> loginDialogRef = loginManager.loginDialogRef;
        // loginListener is cleared only together with a non-null dialog reference.
        if (loginDialogRef != null) {
            loginDialogRef.clear();
            loginManager.loginDialogRef = null;
            loginManager.loginListener = null;
        }
        super.onDestroy();
    }
}
