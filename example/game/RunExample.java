package game;

import app.zenvario.PlayTimeTracker;
import gameserver.GameServerStub;
import support.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs GameActivity under Robolectric against the stand-in server on a free port. The web login
 * page is not served here, so the run makes the page's one call on the SDK's JsBridge.
 * mvn -q test -Dtest=RunExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        // Cleared first so nothing left over from an earlier test carries into this run.
        SdkTestSupport.reset();
        // The account given here has uid 1001, token tok1 and nick Alice; the webLogin call below
        // passes the same values.
        GameServerStub server = SdkTestSupport.startServer("--account", "1001:tok1:Alice:minor",
                "--allowance", "1800", "--interval", "60");
        try {
            // setup() drives the activity through onCreate, which starts the login.
            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            SdkTestSupport.pump();

            // The login page is a fragment under this tag, so a non-null lookup means login opened
            // it.
            System.out.println("login page open: "
                    + (game.getFragmentManager().findFragmentByTag("com.hykb.sdk:login.web") != null));
            // Arguments are in JsBridge.login order: uid, nick, type, token.
            SdkTestSupport.webLogin(game, "1001", "Alice", "1", "tok1");

            PlayTimeTracker tracker = PlayTimeTracker.getInstance();
            System.out.println("first heartbeat: code " + tracker.status + ", " + tracker.remainingSeconds
                    + " s of play left, a beat every " + tracker.interval + " s");
        } finally {
            // In finally, so the server port is released even when the run throws.
            server.stop();
        }
    }
}
