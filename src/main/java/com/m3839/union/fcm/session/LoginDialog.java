/*
 * Dialog fragment that shows a notice with a link to a policy URL, plus a login button.
 * newInstance stores the URL in the arguments under policy_url. readArguments copies it into
 * policyUrl, which fillContent then builds into the notice, so readArguments must run before
 * fillContent. The button starts LoginManager's login with a callback tied to the FcmSession
 * singleton.
 */
package com.m3839.union.fcm.session;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.common.dialog.BaseDialogFragment;
import app.common.util.CommonUtil;
import app.login.manager.LoginManager;

/**
 * Asks the player to log in after a cancelled login: the policy link and a button that starts the
 * login again.
 */
public class LoginDialog extends BaseDialogFragment {

    public TextView policyView;
    public Button loginButton;
    public String policyUrl;

    /**
     * Use this factory rather than the bare constructor, because readArguments calls
     * getArguments().getString and needs the Bundle set here.
     */
    public static LoginDialog newInstance(String policyUrl) {
        LoginDialog dialog = new LoginDialog();
        Bundle arguments = new Bundle();
        arguments.putString("policy_url", policyUrl);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public String getLayoutName() {
        return "hykb_login_policy_dialog";
    }

    @Override
    public void bindViews(View root) {
        policyView = root.findViewById(CommonUtil.getResourceId(getActivity(), "tv_policy"));
        loginButton = root.findViewById(CommonUtil.getResourceId(getActivity(), "btn_login"));
    }

    @Override
    public void setListeners() {
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click starts a new login from the activity hosting the dialog at that
                // moment.
                LoginManager.SingletonHolder.INSTANCE.startLogin(getActivity(),
                        new LoginCallback(FcmSession.InstanceHolder.instance));
            }
        });
    }

    @Override
    public void readArguments() {
        policyUrl = getArguments().getString("policy_url");
    }

    @Override
    public void fillContent() {
        // Html.fromHtml turns the anchor into a URLSpan whose target is policyUrl; the text around
        // it is fixed.
        policyView.setText(Html.fromHtml("\u6e38\u620f\u9700\u8981\u767b\u5f55\u540e\u624d\u80fd\u7ee7\u7eed\uff0c\u767b\u5f55\u5373\u8868\u793a\u540c\u610f<a href=\""
                + policyUrl + "\">\u300a\u7528\u6237\u534f\u8bae\u300b</a>"));
        // LinkMovementMethod makes the URLSpan respond to taps; without it the link would show but
        // do nothing.
        policyView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
