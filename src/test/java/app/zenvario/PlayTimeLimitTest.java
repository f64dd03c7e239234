/*
 * Drives the play-time limit end to end. Each test logs account 1001 in against a local
 * GameServerStub started with command-line style options. It then moves the main looper forward
 * one second at a time with tick() and checks PlayTimeTracker's state, the floating tip popup and
 * the dialogs ZenvaRioManager shows. The manager and the tracker are singletons that every test
 * shares, so setUp calls SdkTestSupport.reset() first, and the tests read and overwrite their
 * fields directly. Some tests script the server's answers with an SdkTestSupport.Capture, which
 * records each request URL and answers with the bodies queued on it.
 */
package app.zenvario;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static support.SdkTestSupport.pump;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.common.util.CommonUtil;
import app.common.widget.popup.FloatPopup;
import app.config.ApiConfig;
import app.login.manager.LoginManager;
import app.login.manager.js.JsBridge;
import app.zenvario.model.ConfigItem;
import gameserver.GameServerStub;
import support.SdkTestSupport;

import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Play-time limit: a real login against the stand-in server, the looper driven by the test. */
@RunWith(RobolectricTestRunner.class)
public class PlayTimeLimitTest {
    /**
     * Fragment tag under which the limit dialog, a ZenvaRioDialog, is looked up in the activity's
     * fragment manager.
     */
    static final String ANTI = "com.hykb.sdk:anti";
    /**
     * Shared singletons; the tests set fields such as uid, popup, status and remainingSeconds on
     * them directly.
     */
    final ZenvaRioManager zm = ZenvaRioManager.SingletonHolder.instance;
    final PlayTimeTracker t = PlayTimeTracker.getInstance();
    GameServerStub server;
    /**
     * Set only by tests that script the server's answers; tearDown stops its server as well.
     */
    SdkTestSupport.Capture cap;
    ActivityController<Activity> ctl;
    Activity act;
    SdkTestSupport.Recorder rec;

    @Before
    public void setUp() {
        SdkTestSupport.reset();
    }

    @After
    public void tearDown() {
        // Either field may still be null when a test never created it, hence the null checks.
        if (server != null) server.stop();
        if (cap != null) cap.server.stop(0);
    }

    /** Logs in with the saved session 1001 (kind: minor or verified) against the stand-in server. */
    void login(String kind, String... opts) throws Exception {
        // The first two arguments register account 1001 with token tok1, nick Ann and the given
        // kind, and opts follow. For example, login("minor", "--allowance", "10") passes four
        // arguments in all.
        List<String> a = new ArrayList<>(List.of("--account", "1001:tok1:Ann:" + kind));
        Collections.addAll(a, opts);
        server = SdkTestSupport.startServer(a.toArray(new String[0]));
        ctl = Robolectric.buildActivity(Activity.class).setup();
        act = ctl.get();
        // The saved session and nick match the account the server was started with, so the login
        // runs with a saved session for 1001.
        CommonUtil.saveLoginInfo(act, "1001|1|tok1");
        CommonUtil.saveNick(act, "Ann");
        rec = SdkTestSupport.login(act, "10086");
        // Every later check assumes the session is live, so the game's first message must be the
        // login success.
        assertEquals("100 Login Success", rec.received.get(0));
    }

    void tick(int seconds) {
        // Advances one second per step and pumps after each step, so work scheduled a second apart
        // runs in order. For example, tick(3) is three one-second steps, not one three-second
        // jump.
        while (seconds-- > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            pump();
        }
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    View pop(String id) {
        // Precondition: zm.popup is non-null. Ids are resolved by name through
        // CommonUtil.getResourceId.
        return zm.popup.contentView.findViewById(CommonUtil.getResourceId(act, id));
    }

    void assertButtons(ZenvaRioDialog d, String negative, String positive) {
        assertEquals(negative, text(d.negativeButton));
        // A null positive means a single-button dialog: the positive button must be GONE, and its
        // text is not checked.
        assertEquals(positive == null ? View.GONE : View.VISIBLE, d.positiveButton.getVisibility());
        if (positive != null) assertEquals(positive, text(d.positiveButton));
    }

    void toBackground() {
        // Reporting the only running process as cached makes the app look backgrounded. The
        // activity is then paused and stopped as on a real move to the background.
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) act.getSystemService(Activity.ACTIVITY_SERVICE)).setProcesses(List.of(p));
        ctl.pause().stop();
    }

    String viewed() {
        // Consumes the next started activity, so successive calls check successive intents. The
        // intent must be an ACTION_VIEW, and its data URI is returned.
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    @Test
    public void minorIsTrackedTippedAndStoppedWhenTimeRunsOut() throws Exception {
        login("minor", "--allowance", "10", "--interval", "3", "--tip-before", "5");
        // 200: 10 s left (one tick already ran), a beat every 3 s, records by descending sort
        assertEquals(200, t.status);
        assertEquals(3, t.interval);
        assertEquals(9, t.remainingSeconds);
        assertEquals(2, t.records.get(0).sortOrder);
        assertEquals(1, t.records.get(1).sortOrder);

        // second 5: the server counted the beat at 3 (5 s left) and the type 2 bean shows its tip
        tick(4);
        assertEquals(200, t.status);
        assertTrue(zm.popup.showing);
        assertEquals("今日游戏时间还剩 1 分钟", text(pop("tv_tip")).trim());
        assertEquals("查看防沉迷规定", text(pop("tv_detail")));
        pop("tv_detail").performClick();
        assertTrue(viewed().endsWith("/rules"));
        // The tip appeared at second 5 and lasts 3 s: it is still up after second 7 and gone after
        // second 8.
        tick(2);
        assertTrue(zm.popup.showing);
        tick(1);
        assertFalse("the tip goes after 3 s", zm.popup.showing);

        // second 10: 0 s left, the type 1 bean shows its dialog
        tick(1);
        // At second 9 the count has not yet reached 0, so no dialog is shown; the next tick
        // reaches second 10.
        assertNull(act.getFragmentManager().findFragmentByTag(ANTI));
        tick(1);
        ZenvaRioDialog d = (ZenvaRioDialog) act.getFragmentManager().findFragmentByTag(ANTI);
        assertButtons(d, "实名认证", "退出游戏");

        // second 12: the beat finds the day's time used up: 201 shows the pending items, 5 s left
        tick(2);
        assertEquals(201, t.status);
        assertEquals(5, t.remainingSeconds);
        d = zm.antiDialog;
        assertEquals("今日游戏时间已用完，请注意休息", text(d.warmTipView).trim());
        assertButtons(d, "知道了", "退出游戏");

        // exit_popup: the exit tip floats, the game gets 2008; the tip's close button removes it
        d.negativeButton.performClick();
        pump();
        assertTrue(rec.received.contains("2008 防沉迷弹窗的关闭"));
        // The dialog is gone, and zm.popup now holds the exit tip.
        assertFalse(d.isAdded());
        assertEquals("游戏时间已用完，即将退出", text(pop("tv_tip")).trim());
        FloatPopup p = zm.popup;
        assertTrue(p.showing);
        pop("iv_close").performClick();
        assertFalse(p.showing);
        // Closing the tip clears the manager's reference as well as hiding the popup.
        assertNull(zm.popup);
    }

    @Test
    public void noTimeLeftAtStartShowsFallbackWhoseExitEndsTheGame() throws Exception {
        // With 0 s allowed and interval 0, the login answer is 202, whose fallback dialog has only
        // an exit button.
        login("minor", "--allowance", "0", "--interval", "0");
        assertEquals(202, t.status);
        ZenvaRioDialog d = zm.antiDialog;
        assertEquals("今日游戏时间已用完，明天再来吧", text(d.warmTipView).trim());
        assertButtons(d, "退出游戏", null);
        // Exit sends 2005 to the game and finishes the activity.
        d.negativeButton.performClick();
        assertTrue(rec.received.contains("2005 退出游戏或者注销账号"));
        assertTrue(act.isFinishing());
    }

    @Test
    public void curfewCountsDownInTheDialogThenAsksAgain() throws Exception {
        // a curfew all day but the two minutes from end: play resumes in 2 to 3 minutes, at any time of day
        LocalTime end = LocalTime.now().plusMinutes(3);
        // substring(0, 5) keeps HH:mm. Dropping the seconds puts end 2 to 3 minutes away, and the
        // curfew runs from end plus 2 minutes round to end.
        login("minor", "--curfew", end.plusMinutes(2).toString().substring(0, 5) + "-" + end.toString().substring(0, 5));
        assertEquals(203, t.status);
        assertFalse(t.running);
        // The first pending item's seconds value is the wait until play resumes. It is over 60
        // because end is at least 2 minutes away.
        int s = zm.responseData.pending.get(0).seconds;
        assertTrue(s > 60);
        ZenvaRioDialog d = zm.antiDialog;
        assertButtons(d, "退出游戏", null);
        tick(1);
        // After one tick the dialog counts down from s - 1, split into minutes and seconds. With s
        // = 150 it reads 149 / 60 = 2 and 149 % 60 = 29, giving 2分29秒.
        assertEquals("距离可玩时间还有" + (s - 1) / 60 + "分" + (s - 1) % 60 + "秒", text(d.publicPolicyTipView));
        assertEquals(1, zm.responseData.tipCount);
        // When the wait reaches 0 the server is asked again, which shows as tipCount going from 1
        // to 2.
        tick(s - 1);
        assertEquals("the server was asked again", 2, zm.responseData.tipCount);

        // a countdown template without a warm tip template shows the countdown alone
        zm.handleEvent(ConfigItem.parse(new JSONObject("{\"type\":1,\"seconds\":125,\"countdown_template\":\"%min%分%sec%秒\"}")));
        pump();
        assertEquals("2分5秒", text(zm.antiDialog.publicPolicyTipView));
    }

    @Test
    public void verifiedAccountEndsTrackingUnknownUidIsOnlyLogged() throws Exception {
        login("verified");
        assertEquals(100, t.status);
        // with tracking, a tip, a dialog and the lifecycle callbacks in place, 100 takes all down
        t.remainingSeconds = 100;
        t.start(5);
        zm.showFloatTip("tip", null);
        zm.handleEvent(ConfigItem.parse(new JSONObject("{\"type\":1,\"buttons\":[{\"text\":\"x\"}]}")));
        act.getApplication().registerActivityLifecycleCallbacks(zm.lifecycleCallbacks);
        pump();
        assertNotNull(act.getFragmentManager().findFragmentByTag(ANTI));
        // A heartbeat for the verified account is answered with 100.
        zm.sendHeartbeat("10086", "1001", 0);
        pump();
        assertFalse(t.running);
        // The count stays the same over two more ticks, showing that the tracker's per-second loop
        // stopped, not just its running flag.
        int elapsed = t.elapsedSeconds;
        tick(2);
        assertEquals(elapsed, t.elapsedSeconds);
        assertFalse(zm.popup.showing);
        assertNull(act.getFragmentManager().findFragmentByTag(ANTI));
        toBackground();
        assertFalse("callbacks removed", zm.resumePending);

        // a uid the server does not know: 401, only logged
        ctl.start().resume();
        zm.popup = null;
        zm.uid = "999";
        zm.onBeat(5);
        pump();
        assertEquals(401, t.status);
        assertNull(zm.popup);
        assertNull(act.getFragmentManager().findFragmentByTag(ANTI));
    }

    @Test
    public void backgroundHoldsTheCount() throws Exception {
        login("minor");
        // Two ticks first, so the count is known to be running before the move to the background.
        tick(2);
        int e = t.elapsedSeconds;
        toBackground();
        // Three seconds in the background add nothing; after resuming, two ticks add exactly two.
        tick(3);
        assertEquals(e, t.elapsedSeconds);
        ctl.start().resume();
        tick(2);
        assertEquals(e + 2, t.elapsedSeconds);

        // an answer with interval 0 ends the loop; the next answer's interval starts it again
        cap = new SdkTestSupport.Capture();
        // The bodies are served in order: the first onBeat gets interval 0 and the second gets
        // interval 600.
        cap.bodies.add("{\"code\":200,\"result\":{\"interval\":0,\"total_seconds\":50}}");
        cap.bodies.add("{\"code\":200,\"result\":{\"interval\":600,\"total_seconds\":50}}");
        zm.onBeat(0);
        pump();
        // One tick lets the stop take effect before e is read, so the two ticks after it must add
        // nothing.
        tick(1);
        e = t.elapsedSeconds;
        tick(2);
        assertEquals(e, t.elapsedSeconds);
        zm.onBeat(0);
        pump();
        tick(2);
        assertEquals("a tick at the restart, then one a second", e + 3, t.elapsedSeconds);
    }

    @Test
    public void tipAfterAnotherActivityResumedShowsOnThatActivity() throws Exception {
        login("minor");
        zm.showFloatTip("a", null);
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        // The first activity is destroyed after the second one has resumed, so the next tip must
        // attach to the second activity's context.
        ctl.pause().stop().destroy();
        zm.showFloatTip("b", null);
        assertSame(second, zm.popup.context);
        assertTrue(zm.popup.showing);
        assertEquals("b", text(pop("tv_tip")));
    }

    @Test
    public void failedHeartbeatShowsTipAndAsksAgainAtMostTwice() throws Exception {
        login("minor");
        cap = new SdkTestSupport.Capture();
        List<String> asked = cap.asked, bodies = cap.bodies;
        // Token of the current session; the start heartbeat must carry it unchanged.
        String token = zm.responseData.token;

        // start: the first heartbeat carries gid, uid, token, ptid; 200 sorts beans by descending sort
        String ok = "{\"code\":200,\"result\":{\"tip_count\":%d,\"interval\":5,\"total_seconds\":50,"
                + "\"beans\":[{\"type\":2,\"sort\":1},{\"type\":2,\"sort\":3}]}}";
        bodies.add(String.format(ok, 0));
        // reset followed by start issues a fresh start heartbeat, which the Capture records as
        // asked.get(0).
        zm.reset();
        zm.start(act, LoginManager.SingletonHolder.INSTANCE.userInfo);
        pump();
        // Turning ? into & and appending & puts an & on both sides of every parameter, so a check
        // such as "&uid=1001&" cannot match a longer value. For example,
        // "/beat?gid=10086&uid=1001" becomes "/beat&gid=10086&uid=1001&".
        String q = asked.get(0).replace('?', '&') + "&";
        for (String p : new String[]{"gid=10086", "uid=1001", "token=" + token, "ptid=1020", "duration=0"}) {
            assertTrue(q, q.contains("&" + p + "&"));
        }
        // total_seconds 50 sets the remaining time to 50, and the beans with sort 1 and 3 are kept
        // as 3 then 1.
        assertEquals(50, t.remainingSeconds);
        assertEquals(3, t.records.get(0).sortOrder);
        assertEquals(1, t.records.get(1).sortOrder);

        // empty body, status 1 (from the config): the tip dialog with the config's texts
        zm.onBeat(5);
        pump();
        AntiTipDialog tip = (AntiTipDialog) act.getFragmentManager().findFragmentByTag("com.hykb.sdk:anti.tip");
        assertEquals("请阅读《防沉迷规定》", text(tip.policyText));
        assertEquals("未成年人每日可玩 60 分钟", text(tip.warmTipText));
        // after an answer with tip_count 1, failures ask again twice, no more
        bodies.add(String.format(ok, 1));
        // The first beat gets the tip_count 1 answer, and the second finds no body. The six asks
        // are: the start, the earlier empty answer, this answer, the failure, and two re-asks.
        zm.onBeat(5);
        zm.onBeat(5);
        pump();
        assertEquals("start, failure, answer, failure and 2 asks", 6, asked.size());

        // status 0: bad JSON, then the server down: tracking goes on with status 200
        ApiConfig.status = 0;
        // On i = 0 the body is malformed JSON; on i = 1 the server is stopped first, so the
        // request itself fails.
        for (int i = 0; i < 2; i++) {
            bodies.add("{bad");
            if (i == 1) cap.server.stop(0);
            // Tracking is stopped and status zeroed first, so the asserts can only pass if this
            // beat itself restarts tracking with status 200.
            t.onStop();
            t.status = 0;
            zm.onBeat(5);
            pump();
            assertEquals(200, t.status);
            assertTrue(t.running);
        }

        // The tip dialog's negative button exits: the game gets 2005 and the activity finishes.
        tip.negativeButton.performClick();
        assertTrue(rec.received.contains("2005 退出游戏或者注销账号"));
        assertTrue(act.isFinishing());
    }

    /** With 1 s allowed, the first tick reaches 0 s and the type 1 bean's dialog shows. */
    ZenvaRioDialog limitDialog() throws Exception {
        login("minor", "--allowance", "1");
        return (ZenvaRioDialog) act.getFragmentManager().findFragmentByTag(ANTI);
    }

    IdCardDialog idCard() {
        // Pumps first so any pending fragment transaction is committed before the lookup by tag.
        pump();
        return (IdCardDialog) act.getFragmentManager().findFragmentByTag("com.hykb.sdk:auth.web");
    }

    @Test
    public void dialogShowsTheConfigAndVerifiesInTheHostApp() throws Exception {
        ZenvaRioDialog d = limitDialog();
        assertEquals("根据国家防沉迷规定，未成年人仅可在规定时段内游戏", text(d.publicPolicyView).trim());
        assertEquals("今日游戏时间已用完\n\n未成年人每日可玩 0 分钟", text(d.warmTipView).trim());
        assertEquals("详情", text(d.detailView));
        assertButtons(d, "实名认证", "退出游戏");
        d.detailView.performClick();
        assertTrue(viewed().endsWith("/rules"));

        // With the host app installed, the verify button starts it for a result with request code
        // 1002, passing the session's uid, nick, platform and app id as extras.
        SdkTestSupport.installHostApp(237);
        d.negativeButton.performClick();
        ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(1002, r.requestCode);
        Bundle x = r.intent.getExtras();
        assertEquals("1001 Ann 1 10086", x.getString("uid") + " " + x.getString("nick") + " "
                + x.getString("platform") + " " + x.getString("app_id"));
        // A failing result shows its msg as a toast and keeps the dialog. A passing one removes
        // the dialog and leads to the beat checked below.
        d.onActivityResult(1002, Activity.RESULT_OK, new Intent().putExtra("status", false).putExtra("msg", "未通过"));
        assertEquals("未通过", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isAdded());
        d.onActivityResult(1002, Activity.RESULT_OK, new Intent().putExtra("status", true));
        pump();
        assertFalse(d.isAdded());
        assertBeatAfterIdentityActedOn(d);
    }

    /** The beat after an identity result carried the played second, so the day's 1 s is used up: 201 and its dialog. */
    void assertBeatAfterIdentityActedOn(ZenvaRioDialog old) {
        assertEquals(201, t.status);
        // The dialog after the beat is a new instance, not the old one shown again.
        assertNotSame(old, zm.antiDialog);
        assertTrue(zm.antiDialog.isAdded());
        assertButtons(zm.antiDialog, "知道了", "退出游戏");
    }

    @Test
    public void withoutTheHostAppTheIdentityPageVerifies() throws Exception {
        ZenvaRioDialog d = limitDialog();
        d.negativeButton.performClick();
        IdCardDialog id = idCard();
        String url = shadowOf(id.webView).getLastLoadedUrl();
        // The identity page URL carries the saved session's uid and token, with type=1.
        assertTrue(url, url.contains("uid=1001&type=1&token=tok1"));
        // Pressing back on the identity page closes it and sends 2008 to the game.
        id.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        pump();
        assertFalse(id.isAdded());
        assertTrue(rec.received.contains("2008 防沉迷弹窗的关闭"));

        // Zeroed so that the second click on the same button is not taken as a repeat of the
        // first.
        CommonUtil.lastClickTime = 0;
        d.negativeButton.performClick();
        id = idCard();
        // The page's JavaScript interface is fetched by its registered name and called directly,
        // as the loaded page would call it.
        JsBridge page = (JsBridge) shadowOf(id.webView).getJavascriptInterface("HykbJsInterface");
        page.idCardResult(false, "未通过");
        pump();
        assertEquals("未通过", ShadowToast.getTextOfLatestToast());
        assertTrue(id.isAdded());
        page.idCardResult(true, "");
        pump();
        assertFalse(id.isAdded());
        assertBeatAfterIdentityActedOn(d);
    }

    @Test
    public void switchAccountOnlyInMode1() throws Exception {
        ZenvaRioDialog d = limitDialog();
        assertEquals(View.VISIBLE, d.switchAccountView.getVisibility());
        assertEquals("切换账号", text(d.switchAccountView));
        // fillContent re-reads ApiConfig.mode. In mode 0 the switch entry is hidden, and a click
        // leaves the saved login_info in place.
        ApiConfig.mode = 0;
        d.fillContent();
        assertEquals(View.GONE, d.switchAccountView.getVisibility());
        d.switchAccountView.performClick();
        assertTrue(CommonUtil.getPrefs(act).contains("login_info"));
        ApiConfig.mode = 1;
        // In mode 1 the click clears the saved login, closes the dialog and opens the login page.
        d.switchAccountView.performClick();
        pump();
        assertFalse(CommonUtil.getPrefs(act).contains("login_info"));
        assertFalse(d.isAdded());
        assertNotNull(act.getFragmentManager().findFragmentByTag("com.hykb.sdk:login.web"));
    }
}
