package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import app.common.util.CommonUtil;
import app.common.util.HttpExecutor;
import app.common.util.Logger;
import app.config.ApiConfig;
import app.config.env.EnvConfig;
import app.login.dialog.WebLoginFragment;
import app.login.manager.js.JsBridge;
import app.login.manager.LoginManager;
import app.zenvario.HeartbeatTimer;
import app.zenvario.PlayTimeTracker;
import app.zenvario.ZenvaRioManager;
import com.m3839.union.fcm.UnionFcmListener;
import com.m3839.union.fcm.session.FcmSession;
import com.m3839.union.fcm.session.SessionController;
import com.sun.net.httpserver.HttpServer;
import gameserver.GameServerStub;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests and the example share: the SDK's singletons put back to a first start, the game's
 * listener, the stand-in server and the external app, and a pump for the background requests.
 */
public final class SdkTestSupport {

    /** The game's listener: every code and message it got, as "code message". */
    public static class Recorder implements UnionFcmListener {
        /**
         * Each entry is "code message"; the message may itself contain spaces.
         */
        public final List<String> received = new ArrayList<>();

        @Override
        public void onFcm(int code, String message) {
            received.add(code + " " + message);
        }

        public List<Integer> codes() {
            List<Integer> codes = new ArrayList<>();
            for (String r : received) {
                // Only the text before the first space is parsed as the code.
                codes.add(Integer.parseInt(r.split(" ")[0]));
            }
            return codes;
        }
    }

    /** Runs queued requests and the main looper's due tasks until both are quiet. */
    public static void pump() {
        try {
            // Ten rounds, because a finished request can post to the looper, which can queue
            // another request.
            for (int i = 0; i < 10; i++) {
                // Waiting on this empty task lets the requests queued ahead of it run first, as
                // long as the executor takes tasks in order.
                HttpExecutor.EXECUTOR.submit(new Runnable() {
                    @Override
                    public void run() {
                    }
                }).get();
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception e) {
            // A failure or an interrupt while waiting fails the test.
            throw new AssertionError(e);
        }
    }

    /** Starts the stand-in server on a free port and points the SDK at it. */
    public static GameServerStub startServer(String... args) throws Exception {
        String[] all = new String[args.length + 2];
        // The caller's own --port, if given, comes later in the array and wins, since start()
        // keeps the last value.
        all[0] = "--port";
        all[1] = "0";
        System.arraycopy(args, 0, all, 2, args.length);
        GameServerStub server = GameServerStub.start(all);
        // Every later request goes here until another startServer or Capture moves baseUrl.
        ApiConfig.baseUrl = "http://127.0.0.1:" + server.port();
        return server;
    }

    /** A server in place of the game's that records each request's path and query and answers the queued bodies, then empty ones. */
    public static class Capture {
        public final List<String> asked = new CopyOnWriteArrayList<>();
        public final List<String> bodies = new CopyOnWriteArrayList<>();
        public final HttpServer server;

        /** Starts on a free port and points the SDK at it. */
        public Capture() throws Exception {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                asked.add(ex.getRequestURI().toString());
                // The queued bodies are served in order, then empty ones.
                byte[] b = (bodies.isEmpty() ? "" : bodies.remove(0)).getBytes("UTF-8");
                // -1 tells HttpServer there is no body; 0 would mean a chunked body.
                ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
                ex.getResponseBody().write(b);
                ex.close();
            });
            server.start();
            ApiConfig.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        }
    }

    /** Installs the external authorize app with this version code, and signs this app. */
    public static void installHostApp(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = CommonUtil.HOST_APP_PACKAGE;
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    public static void signApp() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .signatures = new Signature[]{new Signature("3082016a")};
    }

    /** Sets up the session as a game does and calls login(). */
    public static Recorder login(Activity activity, String gameId) {
        Recorder recorder = new Recorder();
        FcmSession session = FcmSession.InstanceHolder.instance;
        session.activity = activity;
        session.listener = recorder;
        session.param = new com.m3839.union.fcm.UnionFcmParam(gameId, 1);
        session.login();
        // The pump lets the config request and whatever it opens finish before the recorder is
        // returned.
        pump();
        return recorder;
    }

    /** The web login page's one call, made on the bridge the login dialog gave its page. */
    public static void webLogin(Activity activity, String uid, String nick, String type, String token) {
        WebLoginFragment page = (WebLoginFragment) activity.getFragmentManager()
                .findFragmentByTag("com.hykb.sdk:login.web");
        ((JsBridge) shadowOf(page.webView).getJavascriptInterface("HykbJsInterface")).login(uid, nick, type, token);
        pump();
    }

    /** Puts every singleton of the SDK back as on a first start. */
    public static void reset() {
        // Shared preferences and ApiConfig.baseUrl are left as they are; tests rely on the saved
        // session lasting across a reset, and the server helpers set baseUrl.
        FcmSession session = FcmSession.InstanceHolder.instance;
        session.activity = null;
        session.listener = null;
        session.param = null;
        session.config = null;
        session.loginDialog = null;
        session.loginCallback = null;
        session.initialized.set(false);
        SessionController controller = SessionController.SingletonHolder.INSTANCE;
        controller.loggedIn.set(false);
        controller.activity = null;
        controller.callback = null;
        LoginManager lm = LoginManager.SingletonHolder.INSTANCE;
        lm.clear();
        lm.activity = null;
        lm.loginListener = null;
        lm.loginDialogRef = null;
        lm.webLoginDialogRef = null;
        lm.loginDialog = null;
        lm.bannedDialog = null;
        ZenvaRioManager zm = ZenvaRioManager.SingletonHolder.instance;
        zm.responseData.reset();
        zm.reset();
        zm.activity = null;
        zm.gameId = null;
        zm.popup = null;
        zm.antiDialog = null;
        zm.authDialog = null;
        zm.tipDialog = null;
        zm.mainDialogRef = null;
        zm.authDialogRef = null;
        zm.tipDialogRef = null;
        zm.resumePending = false;
        zm.tipShowCount = 0;
        PlayTimeTracker tracker = PlayTimeTracker.getInstance();
        // onStop runs before the fields are cleared, so the tracker stops from its current state.
        tracker.onStop();
        tracker.finished = false;
        tracker.status = 0;
        tracker.interval = 0;
        HeartbeatTimer.getInstance().stop();
        HeartbeatTimer.getInstance().listener = null;
        ApiConfig.gameId = null;
        ApiConfig.orientation = 0;
        ApiConfig.mode = 0;
        ApiConfig.status = 0;
        ApiConfig.policyText = null;
        ApiConfig.warmTipText = null;
        EnvConfig.isTest = false;
        Logger.debug = false;
        CommonUtil.lastClickTime = 0;
    }
}
