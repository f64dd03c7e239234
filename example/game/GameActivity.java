package game;

import android.app.Activity;
import android.os.Bundle;

import com.m3839.union.fcm.UnionFcmListener;
import com.m3839.union.fcm.UnionFcmParam;
import com.m3839.union.fcm.session.FcmSession;

/**
 * A game's one Activity, using the SDK as a game does: it hands the session its activity, listener
 * and game id, logs in, and prints every code its listener receives.
 */
public class GameActivity extends Activity {

    /**
     * Passed to UnionFcmParam as the game id when the session is set up in onCreate.
     */
    public static final String GAME_ID = "10086";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity, listener and param are all set before login() is called, so the session has
        // them when the login starts.
        FcmSession session = FcmSession.InstanceHolder.instance;
        session.activity = this;
        session.listener = new UnionFcmListener() {
            @Override
            public void onFcm(int code, String message) {
                // Every code the SDK sends back is printed, so the run's output shows the whole
                // sequence.
                System.out.println("game received: " + code + " " + message);
            }
        };
        session.param = new UnionFcmParam(GAME_ID, 1);
        session.login();
    }
}
