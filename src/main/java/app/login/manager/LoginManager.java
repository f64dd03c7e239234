/*
 * Process-wide singleton that holds the current account in userInfo, the last logged-in uid, and
 * the login and banned dialogs. login() rebuilds the account from a saved string and reports to a
 * session callback. startLogin() stores the activity and a listener, then opens an authorize
 * fragment or the web login dialog. loginWithAccount() logs in with given credentials, saves them,
 * and reports to that listener, so it needs activity to have been set by login() or startLogin()
 * first. On success, both login paths stop ZenvaRioManager if the uid changed, start it for the
 * new account and close open dialogs. On a ban, they log out and show the banned tip.
 */
package app.login.manager;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import app.zenvario.ZenvaRioManager;
import app.common.util.Logger;
import app.common.util.ThreadUtil;
import app.config.ApiConfig;
import app.login.callback.LoginCallback;
import sdk.game.core.login.api.LoginApi;
import sdk.game.core.login.bean.BannedInfo;
import app.login.manager.model.LoginInfo;
import app.login.dialog.AuthorizeFragment;
import app.login.dialog.NegativeClickListener;
import app.login.dialog.PositiveClickListener;
import app.login.dialog.TipDialogFragment;
import app.login.dialog.WebLoginFragment;
import app.login.listener.LoginResultListener;
import app.common.util.CommonUtil;

import com.m3839.union.fcm.session.FcmSession;
import com.m3839.union.fcm.session.SessionController;

import java.lang.ref.WeakReference;

import org.json.JSONException;

/**
 * 1. 负责维护用户登录状态
 * 2. 根据服务端的接口, 判断用户有没有被封号, 如果被封号则弹窗提示
 */
public class LoginManager {

    /**
     * Holder idiom: INSTANCE is created on first access to SingletonHolder, and the JVM's class
     * initialization makes that creation thread safe.
     */
    public static class SingletonHolder {
        public static final LoginManager INSTANCE = new LoginManager();
    }

    /**
     * Current account. It is null before any login and after logout, failure or clear(). It is
     * assigned before each request, so the request callbacks read the new account.
     */
    public LoginInfo userInfo;
    // 上次登录的账号, 作用是判断是否切换了账号
    public String lastAccount;

    /**
     * Last activity given to login() or startLogin(); the loginWithAccount callbacks use it for
     * context and for starting ZenvaRioManager.
     */
    public Activity activity;
    /**
     * Listener stored by startLogin(); notifyListener does nothing while it is null.
     */
    public LoginResultListener loginListener;

    /**
     * Filled only by setLoginDialog; a weak reference so the manager does not keep a dismissed
     * fragment alive.
     */
    public WeakReference<DialogFragment> loginDialogRef;
    /**
     * Filled by setWebLoginDialog and dismissed after a successful login.
     */
    public WeakReference<DialogFragment> webLoginDialogRef;

    public WebLoginFragment loginDialog;
    /**
     * Last banned tip dialog; showBanned updates it in place, and a successful login dismisses it.
     */
    public TipDialogFragment bannedDialog;

    /**
     * Private so the only instance is SingletonHolder.INSTANCE.
     */
    private LoginManager() {
    }

    /**
     * Does nothing when no dialog was registered or the registered one has been garbage collected.
     */
    public void dismissDialog() {
        if (loginDialogRef != null && loginDialogRef.get() != null) {
            DialogFragment dialogFragment = loginDialogRef.get();
            dialogFragment.dismiss();
        }
    }

    /**
     * 显示h5的登录界面
     *
     * @param activity
     */
    public synchronized void showWebLogin(Activity activity) {
        // Returns early only after setLoginDialog has registered a dialog that is still reachable;
        // this method does not register the fragment it creates.
        if (loginDialogRef != null && loginDialogRef.get() != null) {
            return;
        }
        loginDialog = new WebLoginFragment();
        loginDialog.show(activity.getFragmentManager(), "com.hykb.sdk:login.web");
    }

    /**
     * 读取本地保存的登录信息，直接做登录操作
     */
    public void login(Activity activity, LoginCallback callback) {
        // Stored so the ban handler and later calls use this activity.
        this.activity = activity;
        Context applicationContext = activity.getApplicationContext();
        // Nick defaults to an empty string when none is saved.
        String nick = applicationContext.getSharedPreferences(CommonUtil.getPrefsName(), Context.MODE_PRIVATE).getString("nick", "");
        String loginInfo = CommonUtil.getSavedLoginInfo(activity.getApplicationContext());
        // Saved string is "uid|platform|token", e.g. "42|abc|tok" gives uid 42. A string
        // with fewer than three parts, such as nothing saved ("||"), leaves userInfo unset.
        String[] infos = loginInfo.split("\\|");
        if (infos != null && infos.length > 2) {
            // A short saved string does not clear userInfo, so an account left by an earlier login
            // in this process is used instead.
            userInfo = new LoginInfo(infos[0], nick, infos[1], infos[2]);
        }

        // With no usable account, the callback gets onLogin(null) and no request is sent.
        if (userInfo == null) {
            ((SessionController.SessionCallback) callback).onLogin(null);
            return;
        }

        try {
            // A JSONException thrown by LoginApi.request is handled below the same way as
            // onFailure.
            LoginApi.request(ApiConfig.baseUrl, userInfo, new LoginApi.LoginApiCallback() {
                @Override
                public void onSuccess() {

                    ((SessionController.SessionCallback) callback).onLogin(userInfo);
                    Logger.debug("Login", userInfo.toString());

                    // 切换了账号时先停止上一个账号
                    if (!TextUtils.isEmpty(lastAccount)) { // 最近一次登录的账号不为空
                        // For example, with lastAccount "42" and new uid "7", the old account is
                        // stopped and then the new one is started; with uid "42" again, or an
                        // empty lastAccount on first login, it is only started.
                        if (!TextUtils.equals(lastAccount, userInfo.uid)) { // 最近一次登录的账号uid不等于当前登录的账号uid
                            ZenvaRioManager.SingletonHolder.instance.stop();
                        }
                    }
                    ZenvaRioManager.SingletonHolder.instance.start(activity, userInfo);
                    // 更新最近一次登录的账号
                    lastAccount = userInfo.uid;

                    ThreadUtil.execute(new Runnable() {
                        @Override
                        public void run() {
                            // 登录成功后，判断是否有弹窗被弹出，如果有则dismiss弹窗
                            if (bannedDialog != null) {
                                // Allowing state loss avoids an exception if the activity has
                                // already saved its state.
                                bannedDialog.dismissAllowingStateLoss();
                            }
                            if (getWebLoginDialog() != null) {
                                getWebLoginDialog().dismiss();
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int code, String msg) {
                    // Cleared so later calls treat the user as logged out.
                    userInfo = null;
                    ((SessionController.SessionCallback) callback).onLogin(null);
                    Logger.error("Login", msg);
                }

                @Override
                public void onBanned(int code, BannedInfo bannedInfo) {
                    // Logout clears userInfo and stops ZenvaRioManager before the dialog shows;
                    // the callback is not called on this path.
                    logout(activity);
                    showBanned(activity, bannedInfo);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            userInfo = null;
            ((SessionController.SessionCallback) callback).onLogin(null);
        }

    }

    /**
     * 弹窗提示被封号
     *
     * @param activity
     * @param bannedInfo
     */
    public void showBanned(Activity activity, BannedInfo bannedInfo) {
        // Looked up by tag so a banned dialog already in this FragmentManager is updated instead
        // of a second one being shown.
        bannedDialog = (TipDialogFragment) activity.getFragmentManager().findFragmentByTag("com.hykb.sdk:tip.banned");
        if (bannedDialog != null) {//存在的时候需要更新状态
            bannedDialog.tipInfo = bannedInfo;
            // A null bannedInfo keeps the old text, but the listeners below are still rebound.
            if (bannedDialog.tipInfo != null) {
                bannedDialog.tipText.setText(bannedDialog.tipInfo.content);
                bannedDialog.negativeButton.setText(bannedDialog.tipInfo.negativeText);
                // With no positive text, only the negative button shows, with the single-button
                // background; otherwise both buttons show and the negative one gets the
                // left-button background.
                if (TextUtils.isEmpty(bannedDialog.tipInfo.positiveText)) {
                    bannedDialog.positiveButton.setVisibility(View.GONE);
                    bannedDialog.negativeButton.setBackgroundResource(CommonUtil.getDrawableId(bannedDialog.getActivity(), "hykb_bg_default_dialog_single_btn"));
                } else {
                    bannedDialog.positiveButton.setText(bannedDialog.tipInfo.positiveText);
                    bannedDialog.positiveButton.setVisibility(View.VISIBLE);
                    bannedDialog.negativeButton.setBackgroundResource(CommonUtil.getDrawableId(bannedDialog.getActivity(), "hykb_bg_default_dialog_left_btn"));
                }
            }
            bannedDialog.negativeButton.setOnClickListener(new NegativeClickListener(bannedDialog));
            bannedDialog.positiveButton.setOnClickListener(new PositiveClickListener(bannedDialog));
        } else {//弹窗不存在
            // A new dialog gets the ban details as the "tip" Parcelable argument.
            bannedDialog = new TipDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putParcelable("tip", bannedInfo);
            bannedDialog.setArguments(arguments);
            bannedDialog.show(activity.getFragmentManager(), "com.hykb.sdk:tip.banned");
        }
    }

    /**
     * 开始登录
     *
     * @param activity 当前activity
     * @param listener 登录结果回调
     */
    public void startLogin(Activity activity, LoginResultListener listener) {
        // -1000 is reported only when a listener exists; if both activity and listener are null,
        // execution goes on to the network check.
        if (activity == null && listener != null) {
            listener.onLoginResult(false, -1000, null);
            return;
        }
        if (!CommonUtil.isNetworkAvailable(activity)) {
            CommonUtil.showToast(activity, "网络异常，请检查网络");
            // This result goes to the passed listener directly, because the fields are stored only
            // after these checks.
            listener.onLoginResult(false, 1009, null);
            return;
        }
        // When CommonUtil.isFastClick() is true, the call returns without reporting any result.
        if (CommonUtil.isFastClick()) {
            return;
        }

        // Storing happens after the guards, so early exits leave the previous activity and
        // listener in place.
        this.activity = activity;
        this.loginListener = listener;

        // 先检查sdk是否初始化完毕
        FcmSession session = FcmSession.InstanceHolder.instance;
        // The SDK counts as ready only when the session is initialized and a login callback is
        // registered; otherwise -2 is reported.
        boolean sdkInit = session.initialized.get() && session.loginCallback != null;
        if (!sdkInit) {
            notifyListener(false, -2);
            return;
        }

        // With an app version of at least 237, as CommonUtil checks it, the authorize fragment is
        // used; older versions get the web login dialog.
        if (CommonUtil.isAppVersionAtLeast(activity, 237L)) {
            FragmentManager fm = activity.getFragmentManager();
            // The fragment is added without a view container. A new one is added; one already
            // present is asked to authorize again.
            AuthorizeFragment authFragment = (AuthorizeFragment) fm.findFragmentByTag("com.hykb.sdk:login");
            if (authFragment == null) {
                authFragment = new AuthorizeFragment();
                fm.beginTransaction().add(authFragment, "com.hykb.sdk:login").commitAllowingStateLoss();
            } else {
                // Fragment已存在, 请求登录
                authFragment.startAuthorize();
            }
        } else {
            // 显示h5的登录界面
            showWebLogin(activity);
        }

    }

    /**
     * 设置勇于恢复登录web界面的 DialogFragment对象
     */
    public void setWebLoginDialog(DialogFragment loginDialog) {
        // Each call replaces the reference; passing null makes getWebLoginDialog return null.
        webLoginDialogRef = new WeakReference<>(loginDialog);
    }

    /**
     * 返回用于恢复登录web界面的 DialogFragment对象
     *
     * @return DialogFragment对象
     */
    public DialogFragment getWebLoginDialog() {
        // Null when nothing was set or the fragment has been garbage collected.
        if (webLoginDialogRef != null && webLoginDialogRef.get() != null) {
            return webLoginDialogRef.get();
        }
        return null;
    }

    /**
     * 设置H5界面的 DialogFragment对象
     */
    public void setLoginDialog(DialogFragment loginDialog) {
        loginDialogRef = new WeakReference<>(loginDialog);
    }

    /**
     * 使用给定的账号信息登录
     */
    public void loginWithAccount(String uid, final String nick, String platform, String token) {
        // The previous account is replaced before the request, and onFailure clears it if the
        // login fails.
        userInfo = new LoginInfo(uid, nick, platform, token);
        Logger.debug("Login", userInfo.toString());

        try {
            LoginApi.request(ApiConfig.baseUrl, userInfo, new LoginApi.LoginApiCallback() {
                @Override
                public void onSuccess() {
                    // The old session is cleared, then the nick, token, saved login string that
                    // login() later splits, and login time are written; commit() writes the token
                    // synchronously.
                    CommonUtil.clearSession(activity.getApplicationContext());

                    CommonUtil.saveNick(activity.getApplicationContext(), nick);
                    Context applicationContext = activity.getApplicationContext();
                    SharedPreferences.Editor editor = applicationContext.getSharedPreferences(CommonUtil.getPrefsName(), Context.MODE_PRIVATE).edit();
                    editor.putString("accessToken", userInfo.token);
                    editor.commit();
                    CommonUtil.saveLoginInfo(activity.getApplicationContext(), CommonUtil.toSavedString(userInfo));
                    // The time is stored in whole seconds, e.g. 1500 ms becomes 1.
                    CommonUtil.saveLoginTime(activity.getApplicationContext(), System.currentTimeMillis() / 1000);
                    // The listener hears code 100 before ZenvaRioManager is switched over.
                    notifyListener(true, 100);
                    // 切换了账号时先停止上一个账号
                    if (!TextUtils.isEmpty(lastAccount)) { // 最近一次登录的账号不为空
                        if (!TextUtils.equals(lastAccount, userInfo.uid)) { // 最近一次登录的账号uid不等于当前登录的账号uid
                            ZenvaRioManager.SingletonHolder.instance.stop();
                        }
                    }
                    ZenvaRioManager.SingletonHolder.instance.start(activity, userInfo);
                    // 更新最近一次登录的账号
                    lastAccount = userInfo.uid;

                    ThreadUtil.execute(new Runnable() {
                        @Override
                        public void run() {
                            // 登录成功后，判断是否有弹窗被弹出，如果有则dismiss弹窗
                            if (bannedDialog != null) {
                                bannedDialog.dismissAllowingStateLoss();
                            }
                            if (getWebLoginDialog() != null) {
                                getWebLoginDialog().dismiss();
                            }
                            // the web login page closes once the listener has been told
                            dismissDialog();
                        }
                    });
                }

                @Override
                public void onFailure(int code, String msg) {
                    userInfo = null;
                    // Both a server failure and a JSONException report 2001 with a null account.
                    notifyListener(false, 2001);
                    Logger.error("Login", msg);
                }

                @Override
                public void onBanned(int code, BannedInfo bannedInfo) {
                    // On a ban, the listener is not notified.
                    logout(activity);
                    showBanned(activity, bannedInfo);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            userInfo = null;
            notifyListener(false, 2001);
        }
    }

    /**
     * Passes the current userInfo, so a success carries the new account and a 2001 failure carries
     * null.
     */
    public void notifyListener(boolean success, int code) {
        if (loginListener != null) {
            loginListener.onLoginResult(success, code, userInfo);
        }
    }

    /**
     * 发起登录，并在登录结果返回后通知回调
     */
    public void loginAndNotify(final Activity activity, final LoginCallback callback) {
        // Forwards startLogin's result to the callback's controller: 100 on success, otherwise the
        // failure code. Early returns in startLogin that report nothing, such as fast clicks,
        // never reach it.
        startLogin(activity, new LoginResultListener() {
            @Override
            public void onLoginResult(boolean isSuccess, int code, LoginInfo loginInfo) {
                if (callback != null) {
                    if (isSuccess) {
                        ((SessionController.SessionCallback) callback).controller.onResult(100, "Login Success");
                    } else {
                        ((SessionController.SessionCallback) callback).controller.onResult(code, "Login Failed");
                    }
                }
                // Only a success closes a banned dialog that is still showing.
                if (isSuccess && bannedDialog != null) {
                    bannedDialog.dismissAllowingStateLoss();
                }
            }
        });
    }

    public void logout(Activity activity) {
        // ZenvaRioManager is stopped only if an account was logged in; the stored session is
        // cleared in every case.
        if (userInfo != null) {
            ZenvaRioManager.SingletonHolder.instance.stop();
            userInfo = null;
        }
        CommonUtil.clearSession(activity);
    }


    public void clear() {
        // Only memory is reset; the stored session and ZenvaRioManager are left alone, and with
        // lastAccount null the next login starts without stopping a previous account.
        userInfo = null;
        lastAccount = null;
    }
}
