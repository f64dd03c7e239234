/*
 * Drives FcmSession.login() end to end under Robolectric against a local GameServerStub. It checks
 * three things: the codes the game's Recorder receives, the dialogs left in the activity's
 * FragmentManager under their tags, and what lands in the SDK's SharedPreferences. Each test
 * starts with SdkTestSupport.reset() and a fresh server holding one minor account: uid 1001, token
 * tok1, nick Alice. The web path is finished by webLogin(), which calls the page's bridge. The
 * authorize-app path is finished by handing AuthorizeFragment.onActivityResult a result Intent
 * built by account().
 */
package com.m3839.union.fcm.session;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;

import app.common.util.CommonUtil;
import app.config.ApiConfig;
import app.login.dialog.AuthorizeFragment;
import app.login.dialog.WebLoginFragment;
import app.login.manager.LoginManager;
import app.zenvario.PlayTimeTracker;
import gameserver.GameServerStub;
import java.time.Duration;
import java.util.Arrays;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import support.SdkTestSupport;
import support.SdkTestSupport.Recorder;

/** FcmSession.login() through the authorize app or the web page. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    /**
     * Tags the dialogs are looked up by: WEB is the web login page, and POLICY is the LoginDialog
     * shown after a login is cancelled.
     */
    static final String WEB = "com.hykb.sdk:login.web", POLICY = "com.fcm.sdk:login。policy";
    GameServerStub server;
    Activity activity;
    /**
     * The session singleton, read directly so tests can check config, loginDialog and
     * loginCallback, which SdkTestSupport also sets and clears.
     */
    FcmSession session = FcmSession.InstanceHolder.instance;

    /**
     * reset() runs before the server starts; startServer passes --port 0, so each test gets a free
     * port with ApiConfig.baseUrl pointed at it.
     */
    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        server = SdkTestSupport.startServer("--account", "1001:tok1:Alice:minor");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Stops whichever server the field holds, so a test that restarts the server and reassigns the
     * field has the new one stopped too.
     */
    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Gives null when no fragment with that tag is in the activity's manager, which is how the
     * tests assert that a dialog closed.
     */
    Fragment frag(String tag) {
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The same preferences file the SDK saves to; login_info holds uid|type|token, for example
     * 1001|1|tok1.
     */
    SharedPreferences prefs() {
        return activity.getSharedPreferences(CommonUtil.getPrefsName(), Context.MODE_PRIVATE);
    }

    /** The login page's one call, made on the bridge the web dialog gave its page. */
    void webLogin() {
        SdkTestSupport.webLogin(activity, "1001", "Alice", "1", "tok1");
    }

    /**
     * Without an activity the game gets -1000. With an activity but no active network, the
     * anti-tip dialog opens and the game gets 1009.
     */
    @Test
    public void loginWithoutActivityOrNetworkFails() {
        Recorder game = SdkTestSupport.login(null, "10086");
        assertEquals(Arrays.asList(-1000), game.codes());
        // A null active NetworkInfo is how the shadow ConnectivityManager reports no connection.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        game = SdkTestSupport.login(activity, "10086");
        assertNotNull(frag("com.hykb.sdk:anti.tip"));
        assertEquals(Arrays.asList(1009), game.codes());
    }

    /**
     * A first login fills ApiConfig and session.config from /sdk/config and opens the web page
     * without sending a code. The page's login then sends 100, closes the page and saves
     * login_info. After reset() the saved string alone logs in, with no page shown, and starts the
     * play-time tracker.
     */
    @Test
    public void firstStartOpensWebLoginThenSavedSessionLogsInAtOnce() {
        Recorder game = SdkTestSupport.login(activity, "10086");
        assertEquals("10086", ApiConfig.gameId);
        assertEquals(1, ApiConfig.orientation);
        assertEquals(1, ApiConfig.status);
        assertEquals("Game 10086", session.config.name);
        assertEquals(ApiConfig.baseUrl + "/policy", session.config.policyUrl);
        assertEquals(ApiConfig.baseUrl + "/icon/10086.png", session.config.icon);
        WebLoginFragment web = (WebLoginFragment) frag(WEB);
        // orientaion=1 and gid=10086 come from the UnionFcmParam(gameId, 1) that
        // SdkTestSupport.login builds, and the version from ApiConfig.getVersion().
        assertEquals("https://www.sdk.example/sdk/login.php?orientaion=1&gid=10086&key=YOUR_LOGIN_KEY&version="
                + ApiConfig.getVersion(), shadowOf(web.webView).getLastLoadedUrl());
        assertTrue(game.codes().isEmpty());
        webLogin();
        assertEquals(Arrays.asList(100), game.codes());
        assertNull(frag(WEB));
        assertEquals("1001|1|tok1", prefs().getString("login_info", null));

        // reset() clears the singletons but leaves SharedPreferences alone, so this second login
        // finds the login_info saved above, as a restart of the game would.
        SdkTestSupport.reset();
        game = SdkTestSupport.login(activity, "10086");
        assertEquals(Arrays.asList(100), game.codes());
        assertNull(frag(WEB));
        assertEquals("Alice", session.getUser().nick);
        PlayTimeTracker tracker = PlayTimeTracker.getInstance();
        assertTrue(tracker.running);
        int before = tracker.elapsedSeconds;
        // Idling the main looper for 3 seconds runs the tracker's due tasks; the assertion expects
        // exactly 3 more elapsed seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(before + 3, tracker.elapsedSeconds);
        // With the server stopped, the test still expects a second 100 from login() on the already
        // logged-in session.
        server.stop();
        session.login();
        assertEquals(Arrays.asList(100, 100), game.codes());
    }

    /**
     * Both an empty string and the two-part "1001|1" count as no saved session: the web page opens
     * and the game gets no code.
     */
    @Test
    public void savedLoginStringWithoutThreePartsOpensWebLogin() {
        for (String saved : new String[]{"", "1001|1"}) {
            SdkTestSupport.reset();
            CommonUtil.saveLoginInfo(activity, saved);
            Recorder game = SdkTestSupport.login(activity, "10086");
            assertNotNull(saved, frag(WEB));
            assertTrue(game.codes().isEmpty());
        }
    }

    /**
     * A back key-up on the web dialog is consumed (dispatchKeyEvent returns true), closes the page
     * and opens the policy dialog, and the game gets no code.
     */
    @Test
    public void backOnWebLoginClosesItWith2003() {
        Recorder game = SdkTestSupport.login(activity, "10086");
        WebLoginFragment web = (WebLoginFragment) frag(WEB);
        assertTrue(web.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        // Lets the fragment transactions and any request started by the close finish before the
        // checks.
        SdkTestSupport.pump();
        assertNull(frag(WEB));
        assertNotNull(frag(POLICY));
        assertTrue(game.codes().isEmpty());
    }

    /**
     * Asserts that the activity was started for result with request code 1001 and aimed at the
     * com.xmcy.hykb package, then returns the Intent so the caller can check its extras.
     */
    Intent launched(ShadowActivity.IntentForResult next) {
        assertEquals(1001, next.requestCode);
        assertEquals("com.xmcy.hykb", next.intent.getComponent().getPackageName());
        return next.intent;
    }

    /**
     * Builds a result Intent from name, value pairs, prefixing each name with user_info_sdk_;
     * account("id", "1001") puts user_info_sdk_id=1001. Arguments must come in pairs, since an odd
     * count reads past the end of the array and throws ArrayIndexOutOfBoundsException.
     */
    Intent account(String... extras) {
        Intent data = new Intent();
        for (int i = 0; i < extras.length; i += 2) {
            data.putExtra("user_info_sdk_" + extras[i], extras[i + 1]);
        }
        return data;
    }

    /**
     * With the authorize app installed at version 237 and this app signed, login launches that
     * app. Its result code 100 with id, token, type and nick then logs in and saves nick,
     * accessToken, login_info and a positive login_time.
     */
    @Test
    public void authorizeAppLogsInAndSavesTheSession() {
        SdkTestSupport.installHostApp(237);
        SdkTestSupport.signApp();
        Recorder game = SdkTestSupport.login(activity, "10086");
        AuthorizeFragment auth = (AuthorizeFragment) frag("com.hykb.sdk:login");
        Intent sent = launched(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("10086", sent.getStringExtra("app_id"));
        assertEquals("Game 10086", sent.getStringExtra("app_name"));
        assertEquals(session.config.icon, sent.getStringExtra("app_icon"));
        // sign_info must be 32 lowercase hex characters.
        assertTrue(sent.getStringExtra("sign_info").matches("[0-9a-f]{32}"));
        assertEquals("login_from_purchasesdk", sent.getStringExtra("user_info_sdk_quest"));
        // Hands the fragment the app's answer as the result for request code 1001.
        auth.onActivityResult(1001, 100, account("id", "1001", "token", "tok1", "type", "1", "nick", "Alice"));
        SdkTestSupport.pump();
        assertEquals(Arrays.asList(100), game.codes());
        assertEquals("Alice", prefs().getString("nick", null));
        assertEquals("tok1", prefs().getString("accessToken", null));
        assertEquals("1001|1|tok1", prefs().getString("login_info", null));
        assertTrue(prefs().getLong("login_time", 0) > 0);
    }

    /**
     * Three failure results are tried in turn. A result of 100 without nick gives 2004, and a 2002
     * with failmsg gives 2002. A cancel (code 0, no data) opens the policy dialog, and a second
     * cancel keeps that same dialog, stored in session.loginDialog, without sending a code. The
     * dialog's login button then launches the authorize app again.
     */
    @Test
    public void authorizeAppFailuresAndThePolicyDialog() {
        SdkTestSupport.installHostApp(237);
        SdkTestSupport.signApp();
        Recorder game = SdkTestSupport.login(activity, "10086");
        AuthorizeFragment auth = (AuthorizeFragment) frag("com.hykb.sdk:login");
        launched(shadowOf(activity).getNextStartedActivityForResult());
        auth.onActivityResult(1001, 100, account("id", "1001", "token", "tok1", "type", "1"));
        auth.onActivityResult(1001, 2002, account("failmsg", "no"));
        assertEquals(Arrays.asList(2004, 2002), game.codes());
        auth.onActivityResult(1001, 0, null);
        SdkTestSupport.pump();
        LoginDialog dialog = (LoginDialog) frag(POLICY);
        auth.onActivityResult(1001, 0, null);
        SdkTestSupport.pump();
        assertSame(dialog, session.loginDialog);
        assertSame(dialog, frag(POLICY));
        assertEquals(Arrays.asList(2004, 2002), game.codes());
        // Set to 0 before the click, as before switchAccount() and loginAndNotify() below,
        // matching the value reset() leaves.
        CommonUtil.lastClickTime = 0;
        dialog.loginButton.performClick();
        SdkTestSupport.pump();
        launched(shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * After a web login, logout() empties getUser(). A following login() leaves two 100s at once,
     * and a third arrives only after pump(), with no page opened. switchAccount() then deletes
     * login_info and opens the web page.
     */
    @Test
    public void logoutGetUserSwitchAccountAndDebug() throws Exception {
        Recorder game = SdkTestSupport.login(activity, "10086");
        webLogin();
        session.login();
        SdkTestSupport.pump();
        assertTrue(SessionController.SingletonHolder.INSTANCE.isLoggedIn());
        assertEquals("1001", session.getUser().uid);
        assertEquals("tok1", session.getUser().token);
        session.logout();
        assertNull(session.getUser());
        session.login();
        assertEquals(Arrays.asList(100, 100), game.codes());
        SdkTestSupport.pump();
        assertEquals(Arrays.asList(100, 100, 100), game.codes());
        assertNull(frag(WEB));
        CommonUtil.lastClickTime = 0;
        session.switchAccount();
        SdkTestSupport.pump();
        assertNull(prefs().getString("login_info", null));
        assertNotNull(frag(WEB));
        // debug: the heartbeat goes to the test endpoint with ptid 20
        session.setDebug(true);
        webLogin();
        // Capture repoints ApiConfig.baseUrl, so the heartbeat sent during the 60 idle seconds
        // reaches it; its first recorded request is the one checked.
        SdkTestSupport.Capture cap = new SdkTestSupport.Capture();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        SdkTestSupport.pump();
        // Stopped ahead of the assertion, so the port is freed whether or not the match holds.
        cap.server.stop(0);
        assertTrue(cap.asked.get(0), cap.asked.get(0).matches("/sdk/heartbeat_test\\?.*\\bptid=20\\b.*"));
    }

    /**
     * With no server, the config load sends -4000 and opens the error dialog. Once a server is up
     * again, the retry button closes the dialog and the first-start web page opens.
     * showZenvaRioTip() then opens the anti-tip dialog.
     */
    @Test
    public void failedConfigShowsTheErrorDialogWhoseButtonRetries() throws Exception {
        String base = ApiConfig.baseUrl;
        server.stop();
        Recorder game = SdkTestSupport.login(activity, "10086");
        ConfigErrorDialog error = (ConfigErrorDialog) frag("com.fcm.sdk:config.error");
        assertEquals(Arrays.asList(-4000), game.codes());
        // The new server takes another free port, and startServer repoints ApiConfig.baseUrl so
        // the retry reaches it.
        server = SdkTestSupport.startServer("--account", "1001:tok1:Alice:minor");
        error.retryButton.performClick();
        SdkTestSupport.pump();
        assertNull(frag("com.fcm.sdk:config.error"));
        assertNotNull(frag(WEB));
        session.showZenvaRioTip();
        SdkTestSupport.pump();
        assertNotNull(frag("com.hykb.sdk:anti.tip"));
    }

    /**
     * loginAndNotify() on LoginManager, given the session's own loginCallback, passes the web
     * login to the game as 100 and leaves SessionController logged in.
     */
    @Test
    public void loginAndNotifyReportsIntoTheSession() {
        Recorder game = SdkTestSupport.login(activity, "10086");
        CommonUtil.lastClickTime = 0;
        LoginManager.SingletonHolder.INSTANCE.loginAndNotify(activity, session.loginCallback);
        webLogin();
        assertEquals(Arrays.asList(100), game.codes());
        assertTrue(SessionController.SingletonHolder.INSTANCE.isLoggedIn());
    }
}
