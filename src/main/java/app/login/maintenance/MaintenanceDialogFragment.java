/*
 * Shows a maintenance notice whose HTML body comes from the "maintenance_content" argument, with
 * one handled button that closes the game. The hooks depend on each other's order: readArguments
 * stores the string that fillContent renders, and bindViews finds the views that setListeners and
 * fillContent use. Links in the body are recolored, and tapping an http link opens a browser. The
 * negative button dismisses the dialog, reports code 1102 to the session's login callback when one
 * is set, and then exits the app.
 */
package app.login.maintenance;

import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.common.dialog.BaseDialogFragment;
import sdk.game.core.common.widget.text.ClickableMovementMethod;
import sdk.game.core.common.widget.text.HtmlTagHandler;
import app.login.callback.LoginCallback;
import app.common.util.CommonUtil;

import com.m3839.sdk.common.widget.richtext.LineSpaceExtraTextView;
import com.m3839.union.fcm.session.FcmSession;
import com.m3839.union.fcm.session.SessionController;

/**
 * 维护弹窗
 */
public class MaintenanceDialogFragment extends BaseDialogFragment {

    /**
     * HTML body from the arguments; when it is null or empty, fillContent leaves the content view
     * untouched.
     */
    public String maintenanceContent;

    public LineSpaceExtraTextView contentView;
    public Button negativeButton;

    @Override
    public String getLayoutName() {
        return "hykb_init_maintenance_dialog_fragment";
    }

    @Override
    public void bindViews(View root) {
        // Ids are resolved from these string names through CommonUtil.getResourceId, so the layout
        // must use exactly these names.
        contentView = root.findViewById(CommonUtil.getResourceId(getActivity(), "tv_maintenance_content"));
        negativeButton = root.findViewById(CommonUtil.getResourceId(getActivity(), "dlg_btn_negative"));
        // A transparent highlight keeps a colored background from showing over a link while it is
        // pressed.
        contentView.setHighlightColor(Color.TRANSPARENT);
    }

    @Override
    public void setListeners() {
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Allowing state loss lets the click still dismiss the dialog after the activity
                // has saved its state.
                dismissAllowingStateLoss();
                // The callback is read from the shared FcmSession instance and may be unset; the
                // cast assumes it is a SessionController.SessionCallback.
                LoginCallback loginCallback = FcmSession.InstanceHolder.instance.loginCallback;
                if (loginCallback != null) {
                    ((SessionController.SessionCallback) loginCallback).notifyResult(1102, "退出游戏");
                }
                // The app exits whether or not a callback was notified.
                CommonUtil.exitApp(getActivity());
            }
        });
    }

    @Override
    public void readArguments() {
        // If the fragment was created without arguments, getArguments() returns null and this line
        // throws.
        maintenanceContent = getArguments().getString("maintenance_content");
    }

    @Override
    public void fillContent() {
        if (!TextUtils.isEmpty(maintenanceContent)){
            // The one-element loop just gives the content view the link-aware movement method.
            TextView[] tvs = {contentView};
            ClickableMovementMethod linkMm = new ClickableMovementMethod();
            for (TextView tv : tvs) {
                tv.setMovementMethod(linkMm);
            }
            ClickableMovementMethod.OnUrlClickListener urlClickListener = new ClickableMovementMethod.OnUrlClickListener() {
                @Override
                public boolean onUrlClick(TextView tv, String url) {
                    // A link that CommonUtil.isHttpUrl rejects is still consumed by returning
                    // true, so nothing else handles the tap and no browser opens.
                    if (!CommonUtil.isHttpUrl(url)) return true;

                    //打开浏览器
                    CommonUtil.openUrl(tv.getContext(), url);
                    return true;
                }
            };
            if (linkMm == ClickableMovementMethod.instance) {
                throw new UnsupportedOperationException("Setting a click listener on the instance returned by getInstance() is not supported to avoid memory leaks. Please use newInstance() or any of the linkify() methods instead.");
            }
            linkMm.urlClickListener = urlClickListener;
            linkMm.bindTo(contentView);
            Html.TagHandler customTagHandler = new HtmlTagHandler();

            // HtmlTagHandler receives the tags that Html.fromHtml does not handle itself.
            Spanned htmlText = Html.fromHtml(maintenanceContent, null, customTagHandler);

            // Copied into a mutable builder because color spans are added below.
            SpannableStringBuilder builder = new SpannableStringBuilder(htmlText);

            URLSpan[] spans = builder.getSpans(0, htmlText.length(), URLSpan.class);
            int underlineColor = Color.parseColor("#23c268");

            for (URLSpan urlSpan : spans) {
                int start = builder.getSpanStart(urlSpan);
                int end = builder.getSpanEnd(urlSpan);
                // Each link range, for example characters 10 to 15, gets a green color span over
                // the same range while its URLSpan stays for clicks; SPAN_EXCLUSIVE_INCLUSIVE
                // makes text inserted at the end of the range take the color too.
                builder.setSpan(new NoUnderlineColorSpan(MaintenanceDialogFragment.this, underlineColor),
                        start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }

            contentView.setCustomText(builder);

            contentView.setMovementMethod(linkMm);
        }
    }
}
