/*
 * Walks through the teen-mode password screens. Each test opens HykbPasswordActivity with an
 * action string and types on its on-screen keypad or presses its buttons. It then follows the next
 * started activity and checks the toasts, the saved preferences, the codes the game recorder
 * received and which activities are finishing. Actions chain one screen into the next, such as set
 * then confirm, or modify then set new then confirm new; next() turns each started intent into a
 * live activity. setUp wires this test's host activity and recorder into the shared singletons.
 */
package com.m3839.fcm.sdk.internal.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.common.util.CommonUtil;
import app.config.ApiConfig;
import app.login.manager.LoginManager;
import app.login.manager.model.LoginInfo;
import app.zenvario.PlayTimeTracker;
import app.zenvario.ZenvaRioManager;
import b.b.a.a.c.c.ActivityNavigator;
import com.m3839.union.fcm.session.FcmSession;
import gameserver.GameServerStub;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import support.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
public class PasswordScreensTest {
    /**
     * Toast texts expected for a confirmation that does not match and for a wrong password.
     */
    static final String MISMATCH = "与第一次输入密码不一致";
    static final String WRONG = "密码输入错误，请重试";
    Activity host;
    SdkTestSupport.Recorder game = new SdkTestSupport.Recorder();
    GameServerStub server;

    @Before
    public void setUp() {
        SdkTestSupport.reset();
        ActivityNavigator.getInstance().finishAll();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The manager and the session are singletons, so each test sets its own host and recorder
        // on them.
        ZenvaRioManager.SingletonHolder.instance.activity = host;
        FcmSession.InstanceHolder.instance.listener = game;
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    HykbPasswordActivity open(String action, String password) {
        // Only the action and the last argument vary in these tests. The started intent must
        // target the password screen, and the screen is built from it.
        HykbPasswordActivity.startPasswordActivity(host, action, "t", "c", "b", password);
        return next(host);
    }

    static HykbPasswordActivity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(HykbPasswordActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the create, start and resume steps, so the returned screen is ready for
        // clicks.
        return Robolectric.buildActivity(HykbPasswordActivity.class, intent).setup().get();
    }

    static View v(Activity a, String name) {
        return a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
    }

    static String text(Activity a, String name) {
        return ((TextView) v(a, name)).getText().toString();
    }

    /**
     * Depth-first search for the first TextView whose text equals label; returns null when no view
     * matches.
     */
    static View key(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = key(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    static void type(Activity a, String... keys) {
        // performClick returns true only when a click listener ran, so each key must be wired. The
        // key's label serves as the failure message.
        for (String k : keys) assertTrue(k, key(v(a, "custom_key_board"), k).performClick());
    }

    static void typeDigits(Activity a, String digits) {
        for (char c : digits.toCharArray()) type(a, String.valueOf(c));
    }

    static void press(Activity a, String name) {
        // Zeroed before every press so the click state left by the previous press does not affect
        // this one.
        CommonUtil.lastClickTime = 0;
        assertTrue(name, v(a, name).performClick());
    }

    static int bg(Activity a, String name) {
        // Resource id the view's background drawable was created from, to compare with
        // drawable(...).
        return shadowOf(v(a, name).getBackground()).getCreatedFromResId();
    }

    static int drawable(Activity a, String name) {
        return a.getResources().getIdentifier(name, "drawable", a.getPackageName());
    }

    @Test
    public void setThenConfirmOpensTeenMode() throws Exception {
        // Only this test needs a server: confirming a first password sends a heartbeat, which is
        // checked after pump().
        server = SdkTestSupport.startServer("--account", "1001:tok1:Alice:minor");
        ZenvaRioManager zm = ZenvaRioManager.SingletonHolder.instance;
        zm.gameId = "10086";
        zm.uid = "1001";
        ApiConfig.setup(host, "10086", 0);
        HykbPasswordActivity set = open("set_password", "");
        typeDigits(set, "1234");
        press(set, "btn_sure");
        HykbPasswordActivity confirm = next(set);
        // A different second entry is mirrored in the dialog field too. On submit both fields
        // clear and no screen starts.
        typeDigits(confirm, "1235");
        assertEquals("1235", text(confirm, "et_dialog_password"));
        press(confirm, "btn_sure");
        assertEquals(MISMATCH, ShadowToast.getTextOfLatestToast());
        assertEquals("", text(confirm, "et_password"));
        assertEquals("", text(confirm, "et_dialog_password"));
        assertNull(shadowOf(confirm).getNextStartedActivity());

        typeDigits(confirm, "1234");
        press(confirm, "btn_sure");
        // The matching confirmation stores 1234 under hykb_password before the heartbeat is
        // pumped.
        assertEquals("1234", CommonUtil.getPrefs(host).getString("hykb_password", null));
        SdkTestSupport.pump();
        assertEquals(200, PlayTimeTracker.getInstance().status);
        assertEquals(3600, zm.responseData.totalSeconds);

        // Building the next screen, HykbFcmNewModeActivity, is what leaves hykb_fcm_enabled set.
        // By then the set and confirm screens are both finishing.
        Intent intent = shadowOf(confirm).getNextStartedActivity();
        assertEquals(HykbFcmNewModeActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(HykbFcmNewModeActivity.class, intent).setup();
        assertTrue(CommonUtil.getPrefs(host).getBoolean("hykb_fcm_enabled", false));
        assertTrue(set.isFinishing());
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void modifyPasswordSavesNewOne() {
        // The mode screen opened before the chain must survive it, while all three password
        // screens finish.
        HykbFcmModeActivity mode = Robolectric.buildActivity(HykbFcmModeActivity.class).setup().get();
        HykbPasswordActivity check = open("modify_password", "");
        typeDigits(check, "1111");
        press(check, "btn_sure");
        assertEquals(WRONG, ShadowToast.getTextOfLatestToast());
        assertEquals("", text(check, "et_password"));
        assertNull(shadowOf(check).getNextStartedActivity());
        // With no password of its own saved, 3839 is accepted.
        typeDigits(check, "3839");
        press(check, "btn_sure");
        HykbPasswordActivity setNew = next(check);
        typeDigits(setNew, "5678");
        press(setNew, "btn_sure");
        HykbPasswordActivity confirmNew = next(setNew);
        typeDigits(confirmNew, "5678");
        press(confirmNew, "btn_sure");
        assertEquals("5678", CommonUtil.getPrefs(host).getString("hykb_password", null));
        assertTrue(check.isFinishing() && setNew.isFinishing() && confirmNew.isFinishing());
        assertFalse(mode.isFinishing());

        // with a password of its own set, the built-in 3839 no longer opens it
        HykbPasswordActivity again = open("modify_password", "");
        typeDigits(again, "3839");
        press(again, "btn_sure");
        assertEquals(WRONG, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(again).getNextStartedActivity());
        typeDigits(again, "5678");
        press(again, "btn_sure");
        assertNotNull(next(again));
    }

    @Test
    public void closeFcmEndsTeenModeAndSession() {
        ZenvaRioManager zm = ZenvaRioManager.SingletonHolder.instance;
        Application app = host.getApplication();
        // Registers the lifecycle callbacks, starts tracking and sets a user, so the close can be
        // seen undoing each of them.
        app.registerActivityLifecycleCallbacks(zm.lifecycleCallbacks);
        PlayTimeTracker.getInstance().start(60);
        LoginManager lm = LoginManager.SingletonHolder.INSTANCE;
        lm.userInfo = new LoginInfo("1001", "Alice", "1", "tok1");
        lm.lastAccount = "1001";
        ApiConfig.setup(host, "10086", 1);
        // With 2468 saved, 1357 is wrong and only 2468 opens the screen.
        CommonUtil.getPrefs(host).edit().putString("hykb_password", "2468").commit();
        HykbFcmModeActivity mode = Robolectric.buildActivity(HykbFcmModeActivity.class).setup().get();
        HykbPasswordActivity close = open("close_fcm", "");
        typeDigits(close, "1357");
        press(close, "btn_sure");
        assertEquals(WRONG, ShadowToast.getTextOfLatestToast());
        assertEquals("", text(close, "et_password"));
        // A wrong password sends nothing to the game.
        assertTrue(game.received.isEmpty());

        typeDigits(close, "2468");
        press(close, "btn_sure");
        assertFalse(PlayTimeTracker.getInstance().running);
        // The right password stops tracking and sends 1001 to the game. It also turns teen mode
        // off, keeps the uid under hykb_session_id and clears the user.
        assertEquals(List.of(1001), game.codes());
        assertFalse(CommonUtil.getPrefs(host).getBoolean("hykb_fcm_enabled", true));
        assertEquals("1001", CommonUtil.getPrefs(host).getString("hykb_session_id", null));
        assertNull(lm.userInfo);
        // The application's private callback list is read by reflection to show the callbacks were
        // unregistered.
        List<?> callbacks = ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks");
        assertFalse(callbacks.contains(zm.lifecycleCallbacks));
        // The default of 5 differs from -1, so the result shows that -1 was written.
        assertEquals(-1, CommonUtil.getPrefs(host).getInt("hykb_orientation", 5));
        assertTrue(mode.isFinishing() && close.isFinishing());
    }

    @Test
    public void continueFcmExitAndCloseButtons() {
        HykbPasswordActivity cont = open("continue_fcm", "");
        assertEquals(View.VISIBLE, v(cont, "tv_exit_game").getVisibility());
        assertEquals(View.GONE, v(cont, "custom_key_board").getVisibility());
        assertEquals(View.GONE, v(cont, "et_password").getVisibility());
        assertEquals(View.GONE, v(cont, "btn_close").getVisibility());
        // On continue_fcm the confirm button opens close_fcm instead of checking a password. With
        // no password saved, 3839 works there.
        press(cont, "btn_sure");
        HykbPasswordActivity close = next(cont);
        assertEquals("close_fcm", close.getIntent().getStringExtra("key_action"));
        typeDigits(close, "3839");
        press(close, "btn_sure");
        assertEquals(List.of(1001), game.codes());

        // The continue screen's exit link then adds 2005 and finishes that screen.
        press(cont, "tv_exit_game");
        assertEquals(List.of(1001, 2005), game.codes());
        assertTrue(cont.isFinishing());

        // night_mode also hides the close button; set_password has a close button but no exit
        // link, and pressing close finishes it.
        assertEquals(View.GONE, v(open("night_mode", ""), "btn_close").getVisibility());
        HykbPasswordActivity set = open("set_password", "");
        assertEquals(View.GONE, v(set, "tv_exit_game").getVisibility());
        press(set, "btn_close");
        assertTrue(set.isFinishing());
    }

    @Test
    public void keypadAndHardwareKeysFillField() {
        HykbPasswordActivity a = open("modify_password", "");
        // Three digits keep confirm disabled. The hardware 4 then fills the field to four, so the
        // keypad 5 is dropped and the field reads 1234.
        type(a, "1", "2", "3");
        assertEquals("123", text(a, "et_password"));
        assertFalse(v(a, "btn_sure").isEnabled());
        a.onKeyDown(KeyEvent.KEYCODE_4, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4));
        type(a, "5");
        assertEquals("1234", text(a, "et_password"));
        assertTrue(v(a, "btn_sure").isEnabled());
        assertEquals(drawable(a, "hykb_bg_open_button"), bg(a, "btn_sure"));
        // 删除 removes the last digit, and the button returns to its disabled state and background.
        type(a, "删除");
        assertEquals("123", text(a, "et_password"));
        assertFalse(v(a, "btn_sure").isEnabled());
        assertEquals(drawable(a, "hykb_bg_disable_button"), bg(a, "btn_sure"));
    }

    @Test
    public void landscapeMirrorsFieldAndTogglesKeyboard() {
        // After ApiConfig.setup with 0, this layout has the ll_keyboard panel, and the dialog
        // field mirrors the typed digits.
        ApiConfig.setup(host, "10086", 0);
        HykbPasswordActivity a = open("close_fcm", "");
        View keyboard = v(a, "ll_keyboard");
        assertNotNull(keyboard);
        typeDigits(a, "9876");
        assertEquals("9876", text(a, "et_dialog_password"));
        // The keyboard's confirm key shows its press background at four digits and its normal
        // background at three.
        assertEquals(drawable(a, "hykb_bg_keyboard_confirm_button_press"), bg(a, "tv_confirm"));
        type(a, "删除");
        assertEquals("987", text(a, "et_dialog_password"));
        assertEquals(drawable(a, "hykb_bg_keyboard_confirm_button_normal"), bg(a, "tv_confirm"));
        // tv_confirm and the 收起 key hide the panel with INVISIBLE, and tapping the field shows it
        // again.
        press(a, "tv_confirm");
        assertEquals(View.INVISIBLE, keyboard.getVisibility());
        press(a, "et_password");
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        type(a, "收起");
        assertEquals(View.INVISIBLE, keyboard.getVisibility());
    }

    @Test
    public void forgotPasswordLink() {
        // The four screens that create a password hide the forgot-password link.
        for (String action : new String[]{"set_password", "confirm_password", "set_new_password", "confirm_new_password"}) {
            assertEquals(action, View.GONE, v(open(action, ""), "tv_get_password").getVisibility());
        }
        for (String action : new String[]{"modify_password", "continue_fcm", "close_fcm"}) {
            HykbPasswordActivity a = open(action, "");
            TextView link = (TextView) v(a, "tv_get_password");
            assertEquals(action, View.VISIBLE, link.getVisibility());
            // Toasts are reset so the assert reads the toast from this link; the link's first
            // clickable span is clicked directly.
            ShadowToast.reset();
            ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
            assertEquals("请联系客服并提供游戏账号以找回密码",
                    ShadowToast.getTextOfLatestToast());
        }
    }
}
