/*
 * Dialog fragment on the layout hykb_config_error_dialog with a single retry button; a click
 * dismisses the dialog and calls login on the FcmSession singleton again. It reads no arguments
 * and fills no content.
 */
package com.m3839.union.fcm.session;

import android.view.View;
import android.widget.Button;

import app.common.dialog.BaseDialogFragment;
import app.common.util.CommonUtil;

/**
 * Says the game's config could not be loaded; its button starts the login again.
 */
public class ConfigErrorDialog extends BaseDialogFragment {

    public Button retryButton;

    @Override
    public String getLayoutName() {
        return "hykb_config_error_dialog";
    }

    @Override
    public void bindViews(View root) {
        // The button is found by resource name at runtime through CommonUtil.getResourceId, not
        // through a generated R constant.
        retryButton = root.findViewById(CommonUtil.getResourceId(getActivity(), "btn_retry"));
    }

    @Override
    public void setListeners() {
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismissAllowingStateLoss does not throw when the activity's state has already
                // been saved, unlike dismiss.
                dismissAllowingStateLoss();
                FcmSession.InstanceHolder.instance.login();
            }
        });
    }

    @Override
    public void readArguments() {
    }

    @Override
    public void fillContent() {
    }
}
