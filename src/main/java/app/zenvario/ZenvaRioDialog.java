/*
 * Shows a notice dialog built from a list of parcelable config items. The item of type 1 supplies
 * its texts, countdown, detail link, buttons and switch-account option, and the item of type 2
 * supplies the floating tip shown when exit_popup closes it. Values go into the fragment Bundle
 * through putArguments; readArguments reads them back and parseConfigs picks out the two items,
 * after which fillContent fills the views that bindViews found. Button actions start identity
 * verification in the host app, exit the game, or close the dialog, and report results to
 * FcmSession. The dialog registers with ZenvaRioManager in onCreate and clears the manager's
 * reference in onDestroy.
 */
package app.zenvario;

import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.zenvario.model.ConfigItem;
import app.zenvario.model.ReportInfo;
import app.common.dialog.BaseDialogFragment;
import app.common.util.Logger;
import app.config.ApiConfig;
import app.login.manager.LoginManager;
import app.common.util.CommonUtil;
import com.m3839.union.fcm.session.FcmSession;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ZenvaRioDialog extends BaseDialogFragment {

    public TextView switchAccountView;
    public TextView publicPolicyView;
    public TextView publicPolicyTipView;
    public TextView warmTipView;
    public TextView detailView;
    public Button negativeButton;
    public Button positiveButton;
    public View buttonLine;
    public List<ConfigItem> configList;
    /**
     * parseConfigs copies the type-1 item's seconds here, replacing any value given earlier to
     * setRemainingSeconds.
     */
    public int remainingSeconds;
    /**
     * When several items share a type, the last one in the list ends up in timeConfig or
     * exitConfig.
     */
    public ConfigItem timeConfig;
    public ConfigItem exitConfig;
    public String uid;
    public String nick;
    public String platform;

    /**
     * An empty Bundle is attached first because getArguments returns null until setArguments is
     * called, and putArguments writes into it.
     */
    public static ZenvaRioDialog newInstance(List<ConfigItem> beans, String nick, String uid, String platform) {
        ZenvaRioDialog dialog = new ZenvaRioDialog();
        dialog.setArguments(new Bundle());
        dialog.putArguments(beans, nick, uid, platform);
        return dialog;
    }

    /**
     * Shows other items in the dialog that is already up.
     */
    public void updateView(List<ConfigItem> beans, String nick, String uid, String platform) {
        // Because parseConfigs only assigns on a match, a new list without a type-1 or type-2 item
        // keeps the previous timeConfig or exitConfig.
        putArguments(beans, nick, uid, platform);
        readArguments();
        fillContent();
    }

    public final void putArguments(List<ConfigItem> beans, String nick, String uid, String platform) {
        Bundle arguments = getArguments();
        // The list is copied into an ArrayList because putParcelableArrayList takes that type;
        // beans must not be null here.
        arguments.putParcelableArrayList("config", new ArrayList<>(beans));
        arguments.putString("uid", uid);
        arguments.putString("nick", nick);
        arguments.putString("platform", platform);
    }

    public void setRemainingSeconds(int remainingSeconds) {
        this.remainingSeconds = remainingSeconds;
    }

    @Override
    public String getLayoutName() {
        return "hykb_anti_dialog_fragment";
    }

    @Override
    public void bindViews(View root) {
        // Each id is resolved by name at run time, so renaming a view in the layout also needs the
        // matching string changed here.
        switchAccountView = root.findViewById(CommonUtil.getResourceId(getActivity(),"tv_switch_account"));
        publicPolicyView = root.findViewById(CommonUtil.getResourceId(getActivity(),"tv_public_policy"));
        publicPolicyTipView = root.findViewById(CommonUtil.getResourceId(getActivity(),"tv_public_policy_tip"));
        warmTipView = root.findViewById(CommonUtil.getResourceId(getActivity(),"tv_warm_tip"));
        detailView = root.findViewById(CommonUtil.getResourceId(getActivity(),"tv_detail"));
        negativeButton = root.findViewById(CommonUtil.getResourceId(getActivity(),"dlg_btn_negative"));
        positiveButton = root.findViewById(CommonUtil.getResourceId(getActivity(),"dlg_btn_positive"));
        buttonLine = root.findViewById(CommonUtil.getResourceId(getActivity(),"view_btn_line"));
    }

    @Override
    public void setListeners() {
        detailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link opens only when detail exists and its url passes isHttpUrl; otherwise
                // the tap does nothing.
                if (timeConfig == null) {
                    return;
                }
                if (timeConfig.detail == null) {
                    return;
                }

                if (CommonUtil.isHttpUrl(timeConfig.detail.url)) {
                    // An ACTION_VIEW intent with the URL lets the system choose an app to open it.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(timeConfig.detail.url);
                    intent.setData(uri);
                    startActivity(intent);
                }
            }
        });

        // Button 0 always drives the negative button and button 1 the positive one, the same
        // mapping fillContent uses for their labels.
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both button handlers read timeConfig at click time, so they act on whatever
                // updateView last parsed.
                if (timeConfig.buttons != null && timeConfig.buttons.size() > 0) {
                    handleAction(timeConfig.buttons.get(0).action);
                }
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timeConfig.buttons != null && timeConfig.buttons.size() > 1) {
                    handleAction(timeConfig.buttons.get(1).action);
                }
            }
        });

        // Switching account is offered only in mode 1, matching the visibility rule in
        // fillContent.
        switchAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timeConfig.policy != null && timeConfig.policy.enabled) {
                    if (ApiConfig.mode == 1) {
                        FcmSession.InstanceHolder.instance.switchAccount();
                    }
                }
            }
        });
    }

    @Override
    public void readArguments() {
        uid = getArguments().getString("uid");
        nick = getArguments().getString("nick");
        platform = getArguments().getString("platform");
        // parseConfigs must come after these reads, since it walks configList.
        configList = getArguments().getParcelableArrayList("config");
        parseConfigs();
    }

    @Override
    public void fillContent() {
        // Without a type-1 item the views keep their layout defaults or earlier content.
        if (timeConfig == null) {
            return;
        }
        Logger.log("anti_dialog",timeConfig.toString());
        if (!TextUtils.isEmpty(timeConfig.publicPolicyText)) {
            // The two-argument Html.fromHtml exists from API 24 (N); older devices use the
            // one-argument form, and the same split repeats below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                publicPolicyView.setText(Html.fromHtml(timeConfig.publicPolicyText, Html.FROM_HTML_MODE_LEGACY));
            } else {
                publicPolicyView.setText(Html.fromHtml(timeConfig.publicPolicyText));
            }
        }
        // The countdown template wins: buildCountdownText merges it into the warm tip template.
        // The warm tip template alone is shown only when there is no countdown template, and with
        // neither the tip line is hidden.
        if (!TextUtils.isEmpty(timeConfig.countdownTemplate)) {
            publicPolicyTipView.setVisibility(View.VISIBLE);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                publicPolicyTipView.setText(Html.fromHtml(buildCountdownText()));
            }else {
                publicPolicyTipView.setText(Html.fromHtml(buildCountdownText(),Html.FROM_HTML_MODE_LEGACY ));
            }
        } else if (!TextUtils.isEmpty(timeConfig.warmTipTemplate)) {
            publicPolicyTipView.setVisibility(View.VISIBLE);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                publicPolicyTipView.setText(Html.fromHtml(timeConfig.warmTipTemplate));
            }else {
                publicPolicyTipView.setText(Html.fromHtml(timeConfig.warmTipTemplate,Html.FROM_HTML_MODE_LEGACY ));
            }
        } else {
            publicPolicyTipView.setVisibility(View.GONE);
        }

        // A null or empty warm tip list hides the view rather than showing blank text.
        if (timeConfig.warmTips == null || timeConfig.warmTips.size() == 0) {
            warmTipView.setVisibility(View.GONE);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                warmTipView.setText(Html.fromHtml(joinLines(timeConfig.warmTips), Html.FROM_HTML_MODE_LEGACY));
            } else {
                warmTipView.setText(Html.fromHtml(joinLines(timeConfig.warmTips)));
            }
            warmTipView.setVisibility(View.VISIBLE);
        }

        // The detail link is shown only when it has both a title and a url.
        if (timeConfig.detail == null || TextUtils.isEmpty(timeConfig.detail.title)
                || TextUtils.isEmpty(timeConfig.detail.url)) {
            detailView.setVisibility(View.GONE);
        } else {
            detailView.setText(timeConfig.detail.title);
            detailView.setVisibility(View.VISIBLE);
        }

        // With one button or none, the positive button and divider are hidden and the negative
        // button takes the single-button background. With two or more buttons, the third and later
        // ones are ignored.
        if (timeConfig.buttons != null && timeConfig.buttons.size() > 0) {
            negativeButton.setText(timeConfig.buttons.get(0).text);
        }

        if (timeConfig.buttons == null || timeConfig.buttons.size() <= 1) {
            positiveButton.setVisibility(View.GONE);
            buttonLine.setVisibility(View.GONE);
            negativeButton.setBackgroundResource(CommonUtil.getDrawableId(getActivity(),
                    "hykb_bg_default_dialog_single_btn"));
        } else {
            positiveButton.setText(timeConfig.buttons.get(1).text);
            positiveButton.setVisibility(View.VISIBLE);
            buttonLine.setVisibility(View.VISIBLE);
            negativeButton.setBackgroundResource(CommonUtil.getDrawableId(getActivity(),
                    "hykb_bg_default_dialog_left_btn"));
        }

        if (timeConfig.policy != null && timeConfig.policy.enabled
                && ApiConfig.mode == 1) {
            switchAccountView.setVisibility(View.VISIBLE);
            switchAccountView.setText(timeConfig.policy.text);
        } else {
            switchAccountView.setVisibility(View.GONE);
        }
    }

    /**
     * A null list gives an empty string, and items are joined in order with nothing between them,
     * so any breaks must be HTML inside the items.
     */
    public final String joinLines(List<String> lines) {
        if (lines == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            builder.append(lines.get(i));
        }
        return builder.toString();
    }

    public final void handleAction(String action) {
        // Unrecognized actions fall to default and do nothing; action must not be null, since a
        // String switch calls hashCode.
        switch (action) {
            case "wssfxx":
                if (CommonUtil.isFastClick()) {
                    return;
                }
                String appVersion;
                try {
                    // The host version name is read only for the log, and a failed lookup leaves
                    // it empty; the gate below uses isAppVersionAtLeast instead.
                    PackageInfo info = getActivity().getPackageManager().getPackageInfo(CommonUtil.HOST_APP_PACKAGE, 0);
                    appVersion = info.versionName;
                } catch (Exception e) {
                    appVersion = "";
                }
                Logger.log("union_sdk", "hostAppVersion = " + appVersion);
                // When isAppVersionAtLeast fails for 237, the manager's auth dialog is shown and
                // no activity is started.
                if (!CommonUtil.isAppVersionAtLeast(getActivity(), 237L)) {
                    ZenvaRioManager.SingletonHolder.instance.showAuthDialog(getActivity());
                    return;
                }
                // The explicit component targets an activity in the host app package and passes
                // the user and game identity; its answer comes back in onActivityResult under
                // request code 1002.
                Intent authIntent = new Intent(Intent.ACTION_VIEW);
                authIntent.putExtra("uid", uid);
                authIntent.putExtra("nick", nick);
                authIntent.putExtra("platform", platform);
                authIntent.putExtra("app_id", ApiConfig.gameId);
                authIntent.putExtra("key", "loginsdk");
                authIntent.setComponent(new ComponentName(CommonUtil.HOST_APP_PACKAGE, "com.xmcy.hykb.app.ui.idcard.IdCardActivity"));
                startActivityForResult(authIntent, 1002);
                break;
            case "exit_game":
                // The dialog is dismissed first. Then the stored user and last account are
                // cleared, the manager's report data is reset, 2005 is reported to FcmSession, and
                // the app exits.
                dismissAllowingStateLoss();
                LoginManager instance = LoginManager.SingletonHolder.INSTANCE;
                instance.userInfo = null;
                instance.lastAccount = null;
                ReportInfo responseData = ZenvaRioManager.SingletonHolder.instance.responseData;
                if (responseData != null) {
                    responseData.reset();
                }
                FcmSession.InstanceHolder.instance.dispatchResult(2005, "退出游戏或者注销账号");
                CommonUtil.exitApp(getActivity());
                break;
            case "exit_popup":
                // Without a type-2 item no floating tip appears, and only 2008 is reported before
                // closing.
                if (exitConfig != null) {
                    ZenvaRioManager.SingletonHolder.instance.showFloatTip(exitConfig.publicPolicyText, exitConfig.detail);
                }
                FcmSession.InstanceHolder.instance.dispatchResult(2008, "防沉迷弹窗的关闭");
                dismissAllowingStateLoss();
                break;
            default:
                break;
        }
    }

    /**
     * Splits remainingSeconds into minutes and seconds, fills %min% and %sec% in the countdown
     * template, then places that result at %before_start% in the warm tip template. For example,
     * 125 gives 2 and 5, and 45 gives 0 and 45. Without a warm tip template the countdown stands alone.
     */
    public String buildCountdownText() {
        // A negative count gives 0 minutes and the negative seconds, so -3 gives 0 and -3.
        int minutes = remainingSeconds >= 60 ? remainingSeconds / 60 : 0;
        int seconds = remainingSeconds >= 60 ? remainingSeconds % 60 : remainingSeconds;
        // fillContent calls this only when countdownTemplate is non-empty, so the replace never
        // meets a null template from there.
        String countdown = timeConfig.countdownTemplate.replace("%min%", String.valueOf(minutes))
                .replace("%sec%", String.valueOf(seconds));
        return TextUtils.isEmpty(timeConfig.warmTipTemplate) ? countdown
                : timeConfig.warmTipTemplate.replace("%before_start%", countdown);
    }

    public final void parseConfigs() {
        // A null list counts as empty and leaves timeConfig, exitConfig and remainingSeconds as
        // they were.
        int size = configList != null ? configList.size() : 0;
        ConfigItem configItem;
        for (int i = 0; i < size; i++) {
            configItem = configList.get(i);
            if (configItem == null) {
                continue;
            }
            // Types other than 1 and 2 are skipped, and for a repeated type the later item
            // overwrites the earlier one.
            if (configItem.type == 1) {
                timeConfig = configItem;
                remainingSeconds = configItem.seconds;
            } else if (configItem.type == 2) {
                exitConfig = configItem;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the verification request is handled here, and a result without data is ignored.
        if (requestCode == 1002 && data != null) {
            boolean result = data.getBooleanExtra("status", false);
            String msg = data.getStringExtra("msg");
            Logger.log("union_sdk", "status = " + result + ", msg = " + msg);
            // On failure the message is toasted if there is one and the dialog stays open. On
            // success the report data is reset, onBeat gets PlayTimeTracker's elapsed seconds, and
            // the dialog closes.
            if (!result) {
                if (!TextUtils.isEmpty(msg)) {
                    CommonUtil.showToast(getActivity(), msg);
                }
            } else {
                ReportInfo responseData = ZenvaRioManager.SingletonHolder.instance.responseData;
                if (responseData != null) {
                    responseData.reset();
                }
                ZenvaRioManager.SingletonHolder.instance.onBeat(PlayTimeTracker.getInstance().elapsedSeconds);
                dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here lets the manager reach this dialog until onDestroy clears its weak
        // reference.
        ZenvaRioManager.SingletonHolder.instance.setMainDialog(this);
    }

    @Override
    public void onDestroy() {
        ZenvaRioManager manager = ZenvaRioManager.SingletonHolder.instance;
        WeakReference<DialogFragment> mainDialogRef = manager.mainDialogRef;
        // The manager's reference is cleared and dropped without checking which dialog it holds.
        if (mainDialogRef != null) {
            mainDialogRef.clear();
            manager.mainDialogRef = null;
        }
        super.onDestroy();
    }
}
