/*
 * Checks how login reacts when the server refuses a saved session, bans the account or is in
 * maintenance. relogAgainst first saves a real session for 1001 through a web login. It then
 * restarts the server with another account record and logs in again with the saved prefs, so the
 * second answer decides the outcome. Results are read from fragments looked up by tag and from the
 * codes the game's Recorder received.
 */
package com.m3839.union.fcm.session;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;

import app.common.util.CommonUtil;
import app.login.dialog.TipDialogFragment;
import app.login.maintenance.MaintenanceDialogFragment;
import app.login.maintenance.NoUnderlineColorSpan;
import app.login.manager.LoginManager;
import gameserver.GameServerStub;
import java.util.Arrays;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import sdk.game.core.common.widget.text.ClickableMovementMethod;
import sdk.game.core.login.bean.BannedInfo;
import support.SdkTestSupport;
import support.SdkTestSupport.Recorder;

/** Saved sessions the server refuses or bans, and maintenance. */
@RunWith(RobolectricTestRunner.class)
public class BanAndMaintenanceTest {
    /**
     * Tag of the login page fragment.
     */
    static final String WEB = "com.hykb.sdk:login.web";
    GameServerStub server;
    Activity activity;
    FcmSession session = FcmSession.InstanceHolder.instance;

    @Before
    public void setUp() {
        SdkTestSupport.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Every test starts a server, so it is always stopped here.
        server.stop();
    }

    Fragment frag(String tag) {
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** Logs 1001 in through the web page, then starts over (saved prefs kept) on a server with this account. */
    Recorder relogAgainst(String account) throws Exception {
        server = SdkTestSupport.startServer("--account", "1001:tok1:Alice:minor");
        SdkTestSupport.login(activity, "10086");
        SdkTestSupport.webLogin(activity, "1001", "Alice", "1", "tok1");
        assertEquals("1001|1|tok1", CommonUtil.getSavedLoginInfo(activity));
        server.stop();
        SdkTestSupport.reset();
        // The new server knows 1001 only as this record describes it, so its answer to the saved
        // tok1 is what each test checks.
        server = SdkTestSupport.startServer("--account", account);
        return SdkTestSupport.login(activity, "10086");
    }

    @Test
    public void refusedSavedSessionOpensTheLoginUi() throws Exception {
        // tok2 no longer matches the saved tok1, so login falls back to the web page and the game
        // gets no code.
        Recorder game = relogAgainst("1001:tok2:Alice:minor");
        assertNotNull(frag(WEB));
        assertTrue(game.codes().isEmpty());
    }

    @Test
    public void bannedSavedSessionShowsTheBanAndEachAction() throws Exception {
        Recorder game = relogAgainst("1001:tok1:Alice:banned");
        // A ban clears the saved session to three empty fields joined by |.
        assertEquals("||", CommonUtil.getSavedLoginInfo(activity));
        TipDialogFragment tip = (TipDialogFragment) frag("com.hykb.sdk:tip.banned");
        assertTrue(tip.tipText.getText().toString().contains("账号 1001 已被封禁"));
        assertEquals("退出游戏", tip.negativeButton.getText().toString());
        assertEquals("联系客服", tip.positiveButton.getText().toString());
        assertTrue(game.codes().isEmpty());

        BannedInfo second = new BannedInfo();
        second.content = "again";
        second.negativeText = "OK";
        second.positiveText = "";
        // A second notice reuses the same fragment and replaces its texts; the empty positiveText
        // hides the positive button.
        LoginManager.SingletonHolder.INSTANCE.showBanned(activity, second);
        SdkTestSupport.pump();
        assertSame(tip, frag("com.hykb.sdk:tip.banned"));
        assertEquals("again", tip.tipText.getText().toString());
        assertEquals("OK", tip.negativeButton.getText().toString());
        assertEquals(View.GONE, tip.positiveButton.getVisibility());

        CommonUtil.lastClickTime = 0;
        // handleAction is called directly with each action code. 20002 opens a page, and 20001
        // followed by 20006 closes the notice and sends 2009 then 2007.
        tip.handleAction(20002);
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("https://m.sdk.example/qd-pay.html", pay.getDataString());
        tip.handleAction(20001);
        tip.handleAction(20006);
        SdkTestSupport.pump();
        assertNull(frag("com.hykb.sdk:tip.banned"));
        assertEquals(Arrays.asList(2009, 2007), game.codes());

        // 20005 opens the login page, which dismissDialog closes again. 20004, run with the config
        // cleared, loads a new config and then opens the page.
        CommonUtil.lastClickTime = 0;
        tip.handleAction(20005);
        SdkTestSupport.pump();
        assertNotNull(frag(WEB));
        LoginManager.SingletonHolder.INSTANCE.dismissDialog();
        SdkTestSupport.pump();
        assertNull(frag(WEB));
        session.config = null;
        CommonUtil.lastClickTime = 0;
        tip.handleAction(20004);
        SdkTestSupport.pump();
        assertNotNull(session.config);
        assertNotNull(frag(WEB));

        // The notice is shown again because the earlier actions closed it. 20003 then sends 2005
        // and finishes the activity.
        LoginManager.SingletonHolder.INSTANCE.showBanned(activity, second);
        SdkTestSupport.pump();
        CommonUtil.lastClickTime = 0;
        ((TipDialogFragment) frag("com.hykb.sdk:tip.banned")).handleAction(20003);
        assertEquals(Arrays.asList(2009, 2007, 2005), game.codes());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void maintenanceShowsColouredLinksAndItsButtonExits() throws Exception {
        // Maintenance for game 10086 stops login before the login page opens.
        server = SdkTestSupport.startServer("--maintenance", "10086");
        Recorder game = SdkTestSupport.login(activity, "10086");
        assertNull(frag(WEB));
        MaintenanceDialogFragment dialog = (MaintenanceDialogFragment) frag("com.hykb.sdk:maintenance");
        Spanned text = (Spanned) dialog.contentView.getText();
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        NoUnderlineColorSpan[] colours = text.getSpans(0, text.length(), NoUnderlineColorSpan.class);
        assertEquals(2, links.length);
        assertEquals(2, colours.length);
        // Each link has a colour span over exactly the same range, with colour 0xff23c268.
        for (int i = 0; i < 2; i++) {
            assertEquals(0xff23c268, colours[i].getForegroundColor());
            assertEquals(text.getSpanStart(links[i]), text.getSpanStart(colours[i]));
            assertEquals(text.getSpanEnd(links[i]), text.getSpanEnd(colours[i]));
        }
        ClickableMovementMethod links2 = (ClickableMovementMethod) dialog.contentView.getMovementMethod();
        // Both clicks are reported as handled, but only the first starts an activity, and that
        // activity carries its URL.
        assertTrue(links2.urlClickListener.onUrlClick(dialog.contentView, links[0].getURL()));
        assertEquals(links[0].getURL(), shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(links2.urlClickListener.onUrlClick(dialog.contentView, links[1].getURL()));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The dialog's button sends 2005 and finishes the activity.
        dialog.negativeButton.performClick();
        assertEquals(Arrays.asList(2005), game.codes());
        assertTrue(activity.isFinishing());
    }
}
