/*
 * Runs one step of a multi-step digit-password flow and chooses the next step from the action
 * extra it was started with. Each step is a new instance of this activity: startPasswordActivity
 * packs action, texts and the earlier entry into the intent, and onCreate reads them back and
 * builds the matching layout. DigitKeyboard and PasswordEditText call back into this activity,
 * which enables or disables confirm and, in landscape, mirrors every change into a second dialog
 * field. verifyPassword then either launches the next step, compares the entry with the stored
 * password or with the one carried forward, or stores the new password and leaves the flow. The
 * orientation read from Preferences in onCreate decides which layout loads and whether the
 * landscape-only views exist at all.
 */
package com.m3839.fcm.sdk.internal.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import b.a.a.a.ResourceViewLocator;
import b.b.a.a.c.c.ActivityNavigator;
import b.b.a.a.c.c.Preferences;
import app.common.util.CommonUtil;
import app.login.manager.LoginManager;
import app.zenvario.ZenvaRioManager;
import com.m3839.union.fcm.session.FcmSession;
import b.b.a.a.c.f.ConfirmClickListener;
import b.b.a.a.c.f.CloseClickListener;
import b.b.a.a.c.f.ExitClickListener;
import b.b.a.a.c.f.ForgotPasswordClickListener;
import b.b.a.a.c.f.PasswordClickListener;

import com.m3839.fcm.sdk.internal.widget.DigitKeyboard;
import com.m3839.fcm.sdk.internal.widget.PasswordEditText;

/**
 * 密码验证页面（统一入口）。
 *
 * <p>支持以下场景，通过 {@code key_action} 区分：</p>
 * <ul>
 *   <li>{@code set_password} — 设置青少年模式密码（第一次输入）</li>
 *   <li>{@code confirm_password} — 确认密码（第二次输入）</li>
 *   <li>{@code modify_password} — 校验原密码（修改密码流程第一步）</li>
 *   <li>{@code set_new_password} — 输入新密码（修改密码流程第二步）</li>
 *   <li>{@code confirm_new_password} — 确认新密码（修改密码流程第三步）</li>
 *   <li>{@code close_fcm} — 校验密码后关闭青少年模式</li>
 *   <li>{@code continue_fcm} — 跳转到关闭青少年模式的密码校验</li>
 * </ul>
 *
 * <p>横屏时另有对话框密码框与键盘容器，与 {@link com.m3839.fcm.sdk.internal.widget.PasswordEditText} 同步。</p>
 */
public class HykbPasswordActivity extends HykbBaseActivity
        implements DigitKeyboard.DigitKeyboardListener,
        PasswordEditText.PasswordFullListener {

    /**
     * Extra keys shared by startPasswordActivity, which writes them, and onCreate, which reads
     * them back, so a step receives exactly what the previous step passed.
     */
    private static final String KEY_ACTION = "key_action";
    private static final String KEY_TITLE = "key_title";
    private static final String KEY_CONTENT = "key_content";
    private static final String KEY_BUTTON_TEXT = "key_button_text";
    private static final String KEY_PASSWORD = "key_password";

    /**
     * All of these views are looked up by resource-id name in onCreate and are used afterwards
     * without null checks, so both layouts must contain these ids.
     */
    public ImageView closeButton;
    public TextView titleView;
    public TextView contentView;
    public TextView confirmButton;
    public TextView exitButton;
    public TextView forgetPasswordView;
    /** 密码输入控件。 */
    public PasswordEditText passwordInput;
    public DigitKeyboard digitKeyboard;

    /** 横屏专属控件，非横屏时为 {@code null}。 */
    public LinearLayout keyboardLayout;
    /**
     * Landscape mirror of passwordInput. It is only looked up when orientation is 0, so every
     * write to it is guarded by the orientation check or a null check.
     */
    public EditText dialogPasswordInput;
    /**
     * May stay null even in landscape, which is why setConfirmTextEnabled and bindConfirmTextClick
     * check it first.
     */
    public TextView confirmTextView;

    /** 屏幕方向：0=横屏，1=竖屏（由 {@link Preferences} 持久化）。 */
    public int orientation;
    /**
     * Copied from the intent extras in onCreate. action selects the branch in verifyPassword, and
     * password holds the previous step's entry; the confirm steps compare against it, and steps
     * that do no comparison receive an empty string.
     */
    public String action;
    public String title;
    public String content;
    public String buttonText;
    public String password;

    /**
     * 启动密码验证页面，并携带预设密码（用于跨步骤传递第一次输入的密码）。
     *
     * @param action     密码验证场景常量，见类文档。
     * @param title      标题文字。
     * @param content    说明文字。
     * @param buttonText 确认按钮文字。
     * @param password   第一次输入的密码，供确认步骤比对。
     */
    public static void startPasswordActivity(Activity context,
                                             String action,
                                             String title,
                                             String content,
                                             String buttonText,
                                             String password) {
        // The calling activity is not finished here, so each step is stacked on top of the one
        // that launched it.
        Intent intent = new Intent(context, HykbPasswordActivity.class);
        intent.putExtra(KEY_ACTION, action);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_CONTENT, content);
        intent.putExtra(KEY_BUTTON_TEXT, buttonText);
        intent.putExtra(KEY_PASSWORD, password);
        context.startActivity(intent);
    }

    /**
     * INVISIBLE rather than GONE keeps the container's space in the layout. keyboardLayout only
     * exists in landscape, hence the orientation check.
     */
    @Override
    public void hideKeyboardLayout() {
        // 横屏布局：收起键盘容器
        if (orientation == 0) {
            keyboardLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Deletes in both fields so they stay in step. The dialog copy is trimmed before the last
     * character is cut: for example "123" becomes "12". An empty dialog field is left unchanged.
     */
    @Override
    public void onDeleteKey() {
        passwordInput.deleteLastChar();
        if (orientation == 0) {
            String text = dialogPasswordInput.getText().toString().trim();
            if (!TextUtils.isEmpty(text)) {
                dialogPasswordInput.setText(text.substring(0, text.length() - 1));
            }
        }
    }

    /**
     * Turns the confirm button on; in landscape the keyboard's confirm area is switched as well,
     * so both stay in the same state.
     */
    @Override
    public void onPasswordTyped(String password) {
        setConfirmButtonEnabled(true);
        // 横屏也同步确认按钮状态
        if (orientation == 0) {
            setConfirmTextEnabled(true);
        }
    }

    /**
     * The opposite of onPasswordTyped: both confirm controls are disabled together.
     */
    @Override
    public void onPasswordIncomplete(String password) {
        setConfirmButtonEnabled(false);
        // 横屏也同步确认按钮状态
        if (orientation == 0) {
            setConfirmTextEnabled(false);
        }
    }

    /**
     * The given text is appended to passwordInput, and then the whole field is copied over the
     * dialog copy. The dialog is replaced rather than appended to, so the two cannot drift apart.
     */
    @Override
    public void onPasswordFull(String password) {
        passwordInput.appendText(password);
        copyPasswordToDialog();
    }

    /**
     * 启用/禁用确认按钮并切换背景。
     */
    public void setConfirmButtonEnabled(boolean enabled) {
        // Drawables are resolved by name at runtime. getIdentifier returns 0 when a name is
        // missing, and setBackgroundResource(0) then clears the background.
        confirmButton.setEnabled(enabled);
        confirmButton.setBackgroundResource(enabled
                ? getResources().getIdentifier("hykb_bg_open_button", "drawable", getPackageName())
                : getResources().getIdentifier("hykb_bg_disable_button", "drawable", getPackageName()));
    }

    /**
     * 启用/禁用横屏键盘确认文字区域并切换背景。
     */
    public void setConfirmTextEnabled(boolean enabled) {
        // Silently does nothing when the landscape confirm view was not found.
        if (confirmTextView == null) return;
        confirmTextView.setEnabled(enabled);
        confirmTextView.setBackgroundResource(enabled
                ? getResources().getIdentifier("hykb_bg_keyboard_confirm_button_press", "drawable", getPackageName())
                : getResources().getIdentifier("hykb_bg_keyboard_confirm_button_normal", "drawable", getPackageName()));
    }

    /**
     * 将密码控件的值同步到横屏对话框密码框。
     */
    public void copyPasswordToDialog() {
        // Copies the full untrimmed text, so the dialog shows exactly what passwordInput holds.
        if (dialogPasswordInput != null && orientation == 0) {
            String password = passwordInput.getText().toString();
            dialogPasswordInput.setText(password);
        }
    }

    /**
     * 清空横屏对话框密码框。
     */
    public void clearDialogPassword() {
        if (dialogPasswordInput != null && orientation == 0) {
            dialogPasswordInput.setText("");
        }
    }

    /**
     * 根据 action 跳转到下一步：
     * <ul>
     *   <li>{@code set_password} → 确认密码</li>
     *   <li>{@code confirm_password} → 保存密码 → 开启青少年模式</li>
     *   <li>{@code modify_password} / {@code set_new_password} → 下一步</li>
     *   <li>{@code close_fcm} → 关闭青少年模式</li>
     *   <li>{@code continue_fcm} → 关闭青少年模式的密码校验</li>
     * </ul>
     */
    public void verifyPassword() {
        // The typed value is checked against the stored password, or against the stored default
        // entry while no password has been saved. Example: with nothing stored under
        // "hykb_password", the entry must equal the "hykb_default_password" value; once "1234" is
        // stored, only "1234" matches. The result is computed once but only the modify_password
        // and close_fcm branches read it.
        String currentPassword = passwordInput.getText().toString();
        String cachedPassword = Preferences.PreferencesHolder.INSTANCE.getString(
                this, "hykb_password", "");
        String defaultPassword = Preferences.PreferencesHolder.INSTANCE.getString(
                this, "hykb_default_password", "3839");
        // 修改密码/关闭青少年模式需要校验原密码
        // (the built-in code stands only while no password of the player's own is set)
        boolean passwordMatched = currentPassword.equals(TextUtils.isEmpty(cachedPassword) ? defaultPassword : cachedPassword);

        // An action not listed here, such as "night_mode", reaches no case and confirm does
        // nothing.
        switch (action) {
            case "set_password": {
                // Nothing is stored yet; the first entry only travels forward as the extra
                // password for the confirm step.
                startPasswordActivity(this,
                        "confirm_password",
                        "\u786e\u8ba4\u5bc6\u7801",
                        "\u542f\u52a8\u9752\u5c11\u5e74\u6a21\u5f0f\uff0c\u9700\u5148\u8bbe\u7f6e\u72ec\u7acb\u5bc6\u7801",
                        "\u4e0b\u4e00\u6b65",
                        currentPassword);
                break;
            }

            case "confirm_password": {
                // The entry is compared with the value carried from set_password. On a mismatch
                // only this step's fields are cleared, so the user retypes the second entry while
                // the first stays in the extra.
                if (currentPassword.equals(password)) {
                    // The password is saved before the manager is notified and the mode screen
                    // opens, so the new mode screen already finds the password stored.
                    Preferences.PreferencesHolder.INSTANCE.putString(this, "hykb_password", currentPassword);
                    ZenvaRioManager.SingletonHolder.instance.onStateChange(true, 0);
                    Intent intent = new Intent(this, HykbFcmNewModeActivity.class);
                    intent.putExtra("key_fcm_new", true);
                    intent.putExtra("key_fcm_is_open", true);
                    intent.putExtra("key_fcm_close_all_pre", true);
                    startActivity(intent);
                } else {
                    CommonUtil.showToast(this, "\u4e0e\u7b2c\u4e00\u6b21\u8f93\u5165\u5bc6\u7801\u4e0d\u4e00\u81f4");
                    passwordInput.setText("");
                    clearDialogPassword();
                }
                break;
            }

            case "modify_password": {
                if (passwordMatched) {
                    // The new-password step compares nothing, so an empty password extra is
                    // passed.
                    startPasswordActivity(this,
                            "set_new_password",
                            "\u8bf7\u8f93\u5165\u65b0\u5bc6\u7801",
                            "",
                            "\u4e0b\u4e00\u6b65",
                            "");
                } else {
                    CommonUtil.showToast(this, "\u5bc6\u7801\u8f93\u5165\u9519\u8bef\uff0c\u8bf7\u91cd\u8bd5");
                    passwordInput.setText("");
                    clearDialogPassword();
                }
                break;
            }

            case "confirm_new_password": {
                // Same check as confirm_password, but on success the stored password is replaced
                // and the flow returns through ActivityNavigator instead of turning the mode on.
                if (currentPassword.equals(password)) {
                    Preferences.PreferencesHolder.INSTANCE.putString(this, "hykb_password", currentPassword);
                    ActivityNavigator.getInstance().open(HykbFcmModeActivity.class);
                } else {
                    CommonUtil.showToast(this, "\u4e0e\u7b2c\u4e00\u6b21\u8f93\u5165\u5bc6\u7801\u4e0d\u4e00\u81f4");
                    passwordInput.setText("");
                    clearDialogPassword();
                }
                break;
            }

            case "set_new_password": {
                // The first new entry is carried forward for confirm_new_password to compare
                // against.
                startPasswordActivity(this,
                        "confirm_new_password",
                        "\u518d\u6b21\u8f93\u5165\u65b0\u5bc6\u7801",
                        "",
                        "\u4e0b\u4e00\u6b65",
                        currentPassword);
                break;
            }

            case "close_fcm": {
                // Teardown order on a correct password: stop the manager, dispatch result 1001,
                // clear the enabled flag and session id through the manager's activity, clear
                // login, unregister lifecycle callbacks, reset orientation, then finish every
                // tracked activity. lastAccount is read before LoginManager.clear() runs, so the
                // value saved is the one held at that moment.
                if (passwordMatched) {
                    // 密码正确 → 关闭青少年模式
                    ZenvaRioManager manager = ZenvaRioManager.SingletonHolder.instance;
                    manager.stop();
                    FcmSession.InstanceHolder.instance.dispatchResult(1001, "close fcm");
                    Preferences.PreferencesHolder.INSTANCE.setFcmEnabled(manager.activity, false);
                    String sessionId = LoginManager.SingletonHolder.INSTANCE.lastAccount;
                    Preferences.PreferencesHolder.INSTANCE.saveSessionId(manager.activity, sessionId, 0L);
                    LoginManager.SingletonHolder.INSTANCE.clear();
                    Activity fcmActivity = manager.activity;
                    if (fcmActivity != null) {
                        fcmActivity.getApplication().unregisterActivityLifecycleCallbacks(manager.lifecycleCallbacks);
                    }
                    // Storing -1 makes the next onCreate request an unspecified orientation and
                    // load the portrait layout, since only 0 selects landscape.
                    Preferences.PreferencesHolder.INSTANCE.setOrientation(this, -1);
                    ActivityNavigator.getInstance().finishAll();
                } else {
                    CommonUtil.showToast(this, "\u5bc6\u7801\u8f93\u5165\u9519\u8bef\uff0c\u8bf7\u91cd\u8bd5");
                    passwordInput.setText("");
                    clearDialogPassword();
                }
                break;
            }

            case "continue_fcm": {
                // Hands off to a close_fcm step, which is where the password is actually checked.
                startPasswordActivity(this,
                        "close_fcm",
                        "\u5173\u95ed\u9752\u5c11\u5e74\u6a21\u5f0f",
                        "\u8bf7\u8f93\u5165\u5bc6\u7801\u786e\u8ba4",
                        "\u4e0b\u4e00\u6b65",
                        "");
                break;
            }
        }
    }

    /**
     * 密码相关场景下调整确认按钮布局。
     */
    public void adjustButtonsForMode() {
        // Covers every password-entry action except continue_fcm, which shows no input. It only
        // changes anything in landscape.
        if ("set_password".equals(action) ||
                "confirm_password".equals(action) ||
                "modify_password".equals(action) ||
                "set_new_password".equals(action) ||
                "confirm_new_password".equals(action) ||
                "close_fcm".equals(action)) {
            adjustConfirmButtonLayout();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Orientation must be read and requested before super.onCreate and setContentView, because
        // it picks the layout. The default -1 is the platform's unspecified orientation; 0 and 1
        // are landscape and portrait.
        orientation = Preferences.PreferencesHolder.INSTANCE.getSavedOrientation(this, -1);
        setRequestedOrientation(orientation);
        super.onCreate(savedInstanceState);

        // 根据方向加载不同布局
        int layoutRes = orientation == 0
                ? getResources().getIdentifier("hykb_activity_password_land", "layout", getPackageName())
                : getResources().getIdentifier("hykb_activity_password", "layout", getPackageName());
        setContentView(layoutRes);

        // Extras that are missing read as null; views later receive these values through setText.
        Intent intent = getIntent();
        action = intent.getStringExtra(KEY_ACTION);
        title = intent.getStringExtra(KEY_TITLE);
        content = intent.getStringExtra(KEY_CONTENT);
        buttonText = intent.getStringExtra(KEY_BUTTON_TEXT);
        password = intent.getStringExtra(KEY_PASSWORD);

        // The casts assume each id names a view of the given type in both layouts.
        closeButton = (ImageView) ResourceViewLocator.locate(this, getResources(), "btn_close", "id");
        titleView = (TextView) ResourceViewLocator.locate(this, getResources(), "tv_title", "id");
        contentView = (TextView) ResourceViewLocator.locate(this, getResources(), "tv_content", "id");
        confirmButton = (TextView) ResourceViewLocator.locate(this, getResources(), "btn_sure", "id");
        exitButton = (TextView) ResourceViewLocator.locate(this, getResources(), "tv_exit_game", "id");
        forgetPasswordView = (TextView) ResourceViewLocator.locate(this, getResources(), "tv_get_password", "id");
        passwordInput = (PasswordEditText) ResourceViewLocator.locate(this, getResources(), "et_password", "id");
        digitKeyboard = (DigitKeyboard) ResourceViewLocator.locate(this, getResources(), "custom_key_board", "id");

        // 横屏专属控件初始化
        if (orientation == 0) {
            // Landscape-only views; in portrait these fields stay null.
            keyboardLayout = (LinearLayout) ResourceViewLocator.locate(this, getResources(), "ll_keyboard", "id");
            dialogPasswordInput = (EditText) ResourceViewLocator.locate(this, getResources(), "et_dialog_password", "id");
            confirmTextView = (TextView) ResourceViewLocator.locate(this, getResources(), "tv_confirm", "id");
            if (confirmTextView != null) {
                confirmTextView.setText("\u786e\u8ba4");
            }
        }

        titleView.setText(title);
        contentView.setText(content);
        confirmButton.setText(buttonText);
        exitButton.setText("\u9000\u51fa\u6e38\u620f");

        // continue_fcm 模式下显示退出游戏，隐藏密码输入与键盘
        if ("continue_fcm".equals(action)) {
            // continue_fcm takes no typed input, so the keyboard, field and container are hidden
            // and exit is offered instead.
            exitButton.setVisibility(View.VISIBLE);
            // no password is typed here, so confirm is usable at once
            setConfirmButtonEnabled(true);
            if (keyboardLayout != null) keyboardLayout.setVisibility(View.GONE);
            if (passwordInput != null) passwordInput.setVisibility(View.GONE);
            if (digitKeyboard != null) digitKeyboard.setVisibility(View.GONE);

            // 横屏：找回密码靠右
            if (orientation == 0) {
                // Replaces the forgot-password link's layout params with full width, right gravity
                // and a 14dp top margin, for landscape only.
                LinearLayout.LayoutParams pw = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                pw.gravity = Gravity.RIGHT;
                pw.topMargin = CommonUtil.dp(this, 14);
                forgetPasswordView.setLayoutParams(pw);
                forgetPasswordView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }

        } else {
            // 其它场景：先全部显示
            exitButton.setVisibility(View.GONE);
            // Null checks let the same code serve portrait, where keyboardLayout was never looked
            // up.
            if (keyboardLayout != null) keyboardLayout.setVisibility(View.VISIBLE);
            if (passwordInput != null) passwordInput.setVisibility(View.VISIBLE);
            if (digitKeyboard != null) digitKeyboard.setVisibility(View.VISIBLE);
        }

        // Runs after the visibility setup; in landscape it fixes the confirm button's size.
        adjustButtonsForMode();

        // 非设置/确认密码场景显示找回密码提示
        if (!"set_password".equals(action) &&
                !"confirm_password".equals(action) &&
                !"set_new_password".equals(action) &&
                !"confirm_new_password".equals(action)) {

            // Shown for every action except the four set/confirm steps, so it also appears for
            // modify_password, close_fcm and continue_fcm.
            forgetPasswordView.setVisibility(View.VISIBLE);

            SpannableString spannableString = new SpannableString("\u5fd8\u8bb0\u4e86\uff1f\u627e\u56de\u5bc6\u7801");

            // The eight-character text is spanned over indices 4 to 7, so only its last four
            // characters are clickable.
            int start = 4;
            int end = 8;
            // ListenerClickableSpan forwards the tap to the listener and draws the link without an
            // underline.
            ClickableSpan clickableSpan = new ListenerClickableSpan(new ForgotPasswordClickListener(this));
            spannableString.setSpan(clickableSpan, start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            forgetPasswordView.setText(spannableString);
            // Clickable spans in a TextView only receive taps when a LinkMovementMethod is set.
            forgetPasswordView.setMovementMethod(LinkMovementMethod.getInstance());

        } else {
            forgetPasswordView.setVisibility(View.GONE);
        }


        // 绑定数字键盘与密码框回调
        digitKeyboard.setOnDigitKeyboardClickListener(this);
        // The keyboard reports deletes and typing states to this activity, and the field reports
        // full input to onPasswordFull.
        passwordInput.setOnPasswordFullListener(this);

        // 关闭按钮
        if ("continue_fcm".equals(action) || "night_mode".equals(action)) {
            // Both this and onKeyDown treat continue_fcm and night_mode alike: the close button is
            // hidden and back is not passed on.
            closeButton.setVisibility(View.GONE);
        } else {
            closeButton.setVisibility(View.VISIBLE);
        }
        // Each listener receives this activity, so it can act on the current screen.
        closeButton.setOnClickListener(new CloseClickListener(this));
        confirmButton.setOnClickListener(new ConfirmClickListener(this));

        // 退出游戏（仅 continue_fcm 模式可见）
        exitButton.setOnClickListener(new ExitClickListener(this));

        // 密码控件可点击但不获取焦点，并禁用软键盘
        passwordInput.setEnabled(true);
        // The field is clickable but never focusable, and input is disabled, so the system soft
        // keyboard does not open; text arrives only through appendText and deleteLastChar.
        passwordInput.setFocusable(false);
        passwordInput.setFocusableInTouchMode(false);
        passwordInput.setClickable(true);
        passwordInput.setOnClickListener(new PasswordClickListener(this));
        CommonUtil.disableInput(passwordInput);

        // 横屏对话框输入框：完全禁用软键盘
        if (orientation == 0) {
            // Same input lockdown for the landscape mirror, which exists only when orientation is
            // 0.
            dialogPasswordInput.setEnabled(true);
            dialogPasswordInput.setFocusable(false);
            dialogPasswordInput.setFocusableInTouchMode(false);
            CommonUtil.disableInput(dialogPasswordInput);
        }

        // 绑定横屏专属键盘确认按钮点击
        bindConfirmTextClick();
    }

    @Override
    public void onDestroy() {
        // Clears the shared static click timestamp so the value left by this screen does not carry
        // over to the next one.
        CommonUtil.lastClickTime = 0L;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The digit keyboard sees each key first. If it handles the key, super is skipped.
        boolean handled = digitKeyboard.handleKeyEvent(event);

        boolean continueFcm = "continue_fcm".equals(action) || "night_mode".equals(action);
        // Back is only swallowed for continue_fcm and night_mode.
        boolean backConsumed = continueFcm && event.getKeyCode() == KeyEvent.KEYCODE_BACK;

        // When the key is swallowed, super is not called, so the activity's default back handling
        // does not start from this key, and onKeyDown returns the keyboard's result.
        if (!handled && !backConsumed) {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * 绑定横屏键盘确认按钮：点击后收起键盘容器。
     */
    public void bindConfirmTextClick() {
        // Landscape only. A click that isFastClick rejects is ignored; otherwise the timestamp is
        // reset and the keyboard container hidden, which leaves the entered text as it is.
        if (orientation == 0 && confirmTextView != null) {
            confirmTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CommonUtil.isFastClick()) {
                        return;
                    }
                    CommonUtil.lastClickTime = 0;
                    keyboardLayout.setVisibility(View.INVISIBLE);
                }
            });
        }
    }


    /**
     * 横屏模式下将确认按钮固定为 240dp × 40dp，居中显示并取消权重均分。
     */
    public void adjustConfirmButtonLayout() {
        // Converts 240 by 40 dp to pixels for the current density. Setting weight to 0 keeps the
        // fixed width from being overridden by weight sharing, and the new params replace any
        // margins from the layout file.
        if (orientation == 0) {
            int width = CommonUtil.dp(this, 240.0F);
            int height = CommonUtil.dp(this, 40.0F);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
            lp.gravity = Gravity.CENTER;
            lp.weight = 0f;
            confirmButton.setLayoutParams(lp);
        }
    }


    /**
     * Lets a plain View.OnClickListener serve as the click target of a text span.
     */
    static class ListenerClickableSpan extends ClickableSpan {
        public final View.OnClickListener listener;

        public ListenerClickableSpan(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View widget) {
            listener.onClick(widget);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super applies the default link styling first, then the underline is removed and the
            // colour set to a fixed value.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(Color.parseColor("#23c268"));
        }
    }


}
