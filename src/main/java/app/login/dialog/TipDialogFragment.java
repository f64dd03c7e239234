/*
 * Shows a tip dialog whose text, buttons and button actions all come from a BannedInfo passed in
 * the arguments under "tip". Views and backgrounds are found by resource name through CommonUtil.
 * Each button's click listener reads its action code from tipInfo and hands it to handleAction,
 * which maps the code to a FcmSession call and decides whether the dialog closes. While alive, the
 * fragment is registered with LoginManager as its web login dialog, and that registration is
 * dropped in onDestroy.
 */
package app.login.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.common.dialog.BaseDialogFragment;
import com.m3839.union.fcm.session.FcmSession;
import app.login.manager.LoginManager;
import sdk.game.core.login.bean.BannedInfo;
import app.common.util.CommonUtil;

import java.lang.ref.WeakReference;

public class TipDialogFragment extends BaseDialogFragment {

    public TextView tipText;
    public Button negativeButton;
    public Button positiveButton;

    /**
     * Stays null until readArguments runs, and is read by fillContent and by both click listeners.
     */
    public BannedInfo tipInfo;

    @Override
    public String getLayoutName() {
        return "hykb_login_tip_dialog_fragment";
    }

    @Override
    public void bindViews(View view) {
        tipText = view.findViewById(CommonUtil.getResourceId(getActivity(), "tv_tip_content"));

        negativeButton = view.findViewById(CommonUtil.getResourceId(getActivity(), "dlg_btn_negative"));
        positiveButton = view.findViewById(CommonUtil.getResourceId(getActivity(), "dlg_btn_positive"));
    }

    @Override
    public void setListeners() {
        negativeButton.setOnClickListener(new NegativeClickListener(this));
        positiveButton.setOnClickListener(new PositiveClickListener(this));
    }

    @Override
    public void readArguments() {
        // "tip" must be supplied in the arguments. fillContent skips all binding when it is absent.
        tipInfo = getArguments().getParcelable("tip");
    }

    @Override
    public void fillContent() {
        if (tipInfo == null) {
            return;
        }
        tipText.setText(tipInfo.content);
        negativeButton.setText(tipInfo.negativeText);
        // A non-empty positiveText gives two buttons, with the negative one drawn as the left
        // button. Otherwise the positive button is gone and the negative one uses the
        // single-button background.
        if (!TextUtils.isEmpty(tipInfo.positiveText)) {
            positiveButton.setText(tipInfo.positiveText);
            positiveButton.setVisibility(View.VISIBLE);
            negativeButton.setBackgroundResource(
                    CommonUtil.getDrawableId(getActivity(), "hykb_bg_default_dialog_left_btn")
            );
        }
        else {
            positiveButton.setVisibility(View.GONE);
            negativeButton.setBackgroundResource(
                    CommonUtil.getDrawableId(getActivity(), "hykb_bg_default_dialog_single_btn")
            );
        }
    }

    public final void handleAction(int action) {
        FcmSession session = FcmSession.InstanceHolder.instance;
        // Codes 20001 and 20006 report a result, then break to the dismiss at the end. Every other
        // case returns, so the dialog stays open except for 20003, which dismisses itself before
        // reporting 2005 and exiting the app. Unknown codes do nothing.
        switch (action) {
            case 20001:
                session.handleResult(2009, "关闭游盒瞎子啊弹窗");
                break;
            case 20002:
                // A click that isFastClick flags is ignored.
                if (CommonUtil.isFastClick()) {
                    return;
                }
                CommonUtil.openUrl(getActivity(), "https://m.sdk.example/qd-pay.html");
                return;
            case 20003:
                if (CommonUtil.isFastClick()) {
                    return;
                }
                dismissAllowingStateLoss();
                FcmSession.InstanceHolder.instance.handleResult(2005, "退出游戏或者注销账号");
                CommonUtil.exitApp(getActivity());
                return;
            case 20004:
                session.login();
                return;
            case 20005:
                session.handleResult(2006, "重新登录");
                return;
            case 20006:
                session.handleResult(2007, "关闭抢登弹窗");
                break;
            default:
                return;
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoginManager.SingletonHolder.INSTANCE.setWebLoginDialog(this);
    }

    @Override
    public void onDestroy() {
        LoginManager loginManager = LoginManager.SingletonHolder.INSTANCE;
        WeakReference<DialogFragment> tipDialogRef = loginManager.webLoginDialogRef;
        // Drops the reference registered in onCreate; if it is already null, there is nothing to
        // clear.
        if (tipDialogRef != null) {
            tipDialogRef.clear();
            loginManager.webLoginDialogRef = null;
        }
        super.onDestroy();
    }
}
