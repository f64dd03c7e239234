/*
 * Shows a dialog, built from a named layout, with a policy text, an optional warm tip and one
 * button. The button closes the dialog, dispatches result 2005 through the FCM session and exits
 * the app. The dialog sets the manager singleton's tipDialogRef to itself in onCreate and clears
 * that reference in onDestroy.
 */
package app.zenvario;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.common.dialog.BaseDialogFragment;
import app.config.ApiConfig;
import app.common.util.CommonUtil;
import com.m3839.union.fcm.session.FcmSession;

import java.lang.ref.WeakReference;

public class AntiTipDialog extends BaseDialogFragment {
    public TextView policyText;
    public Button negativeButton;
    public TextView warmTipText;

    public static AntiTipDialog newInstance() {
        return new AntiTipDialog();
    }

    @Override
    public String getLayoutName() {
        return "hykb_anti_tip";
    }

    @Override
    public void bindViews(View v) {
        // Views are resolved by resource name at runtime through CommonUtil.getResourceId, not
        // through generated id constants.
        policyText = v.findViewById(CommonUtil.getResourceId(getActivity(), "tv_public_policy"));
        warmTipText = v.findViewById(CommonUtil.getResourceId(getActivity(), "tv_warm_tip"));
        negativeButton = v.findViewById(CommonUtil.getResourceId(getActivity(), "dlg_btn_negative"));
    }

    @Override
    public void setListeners() {
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing with state loss allowed lets the click work even after the activity
                // has saved its state; the result is dispatched before the app is told to exit.
                AntiTipDialog.this.dismissAllowingStateLoss();
                FcmSession.InstanceHolder.instance.dispatchResult(2005, "退出游戏或者注销账号");
                CommonUtil.exitApp(AntiTipDialog.this.getActivity());
            }
        });
    }

    @Override
    public void readArguments() {

    }

    @Override
    public void fillContent() {
        policyText.setText(ApiConfig.getPolicyText());
        // When the configured text is null or empty, the warm tip view is hidden with GONE so that
        // it takes no space.
        if (TextUtils.isEmpty(ApiConfig.getWarmTipText())) {
            warmTipText.setVisibility(View.GONE);
        } else {
            warmTipText.setVisibility(View.VISIBLE);
            warmTipText.setText(ApiConfig.getWarmTipText());
        }
        negativeButton.setText("退出游戏");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZenvaRioManager.SingletonHolder.instance.setTipDialog(this);
    }

    @Override
    public void onDestroy() {
        ZenvaRioManager manager = ZenvaRioManager.SingletonHolder.instance;
        WeakReference<DialogFragment> tipRef = manager.tipDialogRef;
        // The manager's reference is cleared and dropped only if one is set, and this happens
        // before super.onDestroy runs.
        if (tipRef != null) {
            tipRef.clear();
            manager.tipDialogRef = null;
        }
        super.onDestroy();
    }
}
