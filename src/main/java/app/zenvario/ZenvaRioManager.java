/*
 * Singleton that drives play-time control for the logged-in user. start stores the user and, on a
 * worker thread, sends a heartbeat with duration 0 and registers lifecycle callbacks.
 * handleResponse parses the reply and acts on its code: it configures and starts PlayTimeTracker,
 * shows dialogs or float tips, or shuts everything down. onBeat sends a heartbeat carrying the
 * beat's total, and onStateChange either asks the server again or refreshes the open dialog's
 * countdown. Dialogs are held both as strong fields and as weak references that the dialogs set
 * and clear themselves.
 */
package app.zenvario;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.zenvario.model.ConfigDetail;
import app.zenvario.model.ConfigItem;
import app.zenvario.model.ReportInfo;
import app.common.dialog.BaseDialogFragment;
import app.common.util.HttpExecutor;
import app.common.util.Logger;
import app.common.util.ThreadUtil;
import app.common.widget.popup.FloatPopup;
import app.common.widget.popup.FloatPopupListener;
import app.common.widget.popup.FloatPopupTimer;
import app.config.ApiConfig;
import app.config.env.EnvConfig;
import app.login.manager.model.LoginInfo;
import app.common.util.CommonUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ZenvaRioManager implements PlayTimeTracker.Listener, HeartbeatTimer.TimerListener {
    public Activity activity;
    /**
     * Created in the constructor and filled in place by handleResponse; its token goes out with
     * every heartbeat.
     */
    public ReportInfo responseData;
    public String gameId;
    public String uid;
    public String nick;
    public String platform;
    /**
     * getMainDialog and dismissDialogs read these weak references, so a dialog that has been
     * collected simply reads as absent.
     */
    public WeakReference<DialogFragment> mainDialogRef;
    public WeakReference<DialogFragment> authDialogRef;
    public WeakReference<DialogFragment> tipDialogRef;
    public BaseDialogFragment dialogHelper;
    public FloatPopup popup;
    public ZenvaRioDialog antiDialog;
    public IdCardDialog authDialog;
    public AntiTipDialog tipDialog;
    /**
     * Set when the app is found to be in the background; the next onActivityStarted consumes it
     * and resumes the tracker once.
     */
    public boolean resumePending;
    /**
     * Counts how many times TipDialogTask has stopped tracking for the current reply.
     */
    public int tipShowCount = 0;

    /**
     * Holder idiom: the JVM creates the instance the first time SingletonHolder is used, and class
     * initialization makes that thread-safe.
     */
    public static class SingletonHolder {
        public static final ZenvaRioManager instance = new ZenvaRioManager();
    }

    public Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // empty
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (resumePending) {
                PlayTimeTracker.getInstance().onResume();
                resumePending = false;
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Tracks the currently resumed activity so that later dialogs and popups attach to it.
            // activity is already set because the callbacks are registered only after start
            // assigns it.
            if (SingletonHolder.instance.activity.equals(activity)) {
                return;
            }
            SingletonHolder.instance.activity = activity;

        }

        @Override
        public void onActivityPaused(Activity activity) {
            // empty
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // On Lollipop and later, the app counts as backgrounded unless some foreground process
            // lists this package. On older versions, it counts as backgrounded when the top task's
            // activity belongs to another package.
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

            boolean isApplicationBroughtToBackground = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                isApplicationBroughtToBackground = true;
                List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        for (String pkg : process.pkgList) {
                            if (pkg.equals(activity.getPackageName())) {
                                isApplicationBroughtToBackground = false;
                            }
                        }
                    }
                }
            } else {
                List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
                if (!tasks.get(0).topActivity.getPackageName().equals(activity.getPackageName())) {
                    isApplicationBroughtToBackground = true;
                }
            }

            if (isApplicationBroughtToBackground) {
                // The tracker is paused here, and onActivityStarted resumes it on the next start.
                resumePending = true;
                PlayTimeTracker.getInstance().onPause();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // empty
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // empty
        }
    };

    /**
     * Only SingletonHolder can build the manager, so it registers as the tracker's listener
     * exactly once.
     */
    private ZenvaRioManager() {
        responseData = new ReportInfo();
        PlayTimeTracker.getInstance().setListener(this);
    }

    /**
     * The dialog is dismissed only when it is visible; one that is added but not visible keeps its
     * reference.
     */
    public void dismissDialog() {
        if (antiDialog != null && antiDialog.isVisible()) {
            antiDialog.dismissAllowingStateLoss();
            antiDialog = null;
        }
    }

    @Override
    public void onBeat(int total) {
        Logger.debug("fcm", "onBeat");
        sendHeartbeat(gameId, uid, total);
    }

    /**
     * Debug mode talks to the test environment.
     */
    public void setDebugMode(boolean debug) {
        EnvConfig.isTest = debug;
    }

    /**
     * Forgets the user, and the tracker's counters and records.
     */
    public void reset() {
        // Unlike stop, this leaves activity, gameId and responseData alone and does not unregister
        // callbacks.
        uid = null;
        nick = null;
        platform = null;
        PlayTimeTracker tracker = PlayTimeTracker.getInstance();
        tracker.elapsedSeconds = 0;
        tracker.remainingSeconds = -1;
        tracker.records.clear();
    }

    public void showAuthDialog(Activity activity) {
        // Each call creates a fresh dialog and replaces the field.
        authDialog = new IdCardDialog();
        authDialog.show(activity.getFragmentManager(), "com.hykb.sdk:auth.web");
    }

    public void start(Activity activity, LoginInfo user) {
        Logger.debug("fcm", "checkFcm");
        this.activity = activity;
        gameId = ApiConfig.gameId;
        uid = user.uid;
        nick = user.nick;
        platform = user.platform;
        // The first heartbeat and the lifecycle registration both run through ThreadUtil rather
        // than on the caller's thread.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                sendHeartbeat(gameId, uid, 0);

                if (ZenvaRioManager.this.activity != null) {
                    ZenvaRioManager.this.activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
                }
            }
        });
    }

    public void setMainDialog(DialogFragment dialog) {
        mainDialogRef = new WeakReference<>(dialog);
    }

    public void handleEvent(ConfigItem bean) {
        // Type 2 items become float tips at once. Any other type is wrapped in a one-item list for
        // showBeans, which acts only on types 1 and 2.
        if (bean.type == 2) {
            showFloatTip(bean.tip, bean.detail);
            return;
        }

        List<ConfigItem> beans = new ArrayList<>();
        beans.add(bean);
        showBeans(beans);
    }

    public void handleResponse(String response) throws JSONException {
        // optInt, optString and optJSONObject return 0, an empty string and null for missing keys,
        // so a reply without a code lands in the default branch.
        JSONObject jo = new JSONObject(response);
        int code = jo.optInt("code");
        String message = jo.optString("message");
        JSONObject result = jo.optJSONObject("result");

        responseData.parse(result);
        // The reply's tip count is stored with the uid as its key, and commit writes it
        // synchronously.
        SharedPreferences.Editor editor = activity.getSharedPreferences(CommonUtil.getPrefsName(), Context.MODE_PRIVATE).edit();
        editor.putInt(uid, responseData.tipCount);
        editor.commit();
        tipShowCount = 0;

        // The tracker receives the raw code before any branch runs.
        PlayTimeTracker.getInstance().setStatus(code);

        // 100 stops tracking and closes everything, 200 to 203 restart or change tracking, 401 to
        // 403 only log, and any other code returns. Only 100, 200, and 202 with nothing pending
        // reach dismissDialogs at the end.
        if (code != 100) {
            switch (code) {
                case 200:
                    clearState();
                    PlayTimeTracker.getInstance().configure(responseData.totalSeconds, sortedBeans());
                    PlayTimeTracker.getInstance().start(responseData.interval);

                    if (getMainDialog() != null) {
                        getMainDialog().dismiss();
                    }
                    break;

                case 201: {
                    int totalSeconds = responseData.totalSeconds;
                    // A total that is not positive is replaced, so for example 0 or -3 becomes 5
                    // seconds before configure is called.
                    if (totalSeconds <= 0) totalSeconds = 5;

                    clearState();
                    PlayTimeTracker.getInstance().configure(totalSeconds, sortedBeans());
                    PlayTimeTracker.getInstance().start(responseData.interval);

                    showBeans(responseData.pending);
                    return;
                }

                case 202:
                    clearState();
                    PlayTimeTracker.getInstance().configure(responseData.totalSeconds, sortedBeans());
                    PlayTimeTracker.getInstance().start(responseData.interval);
                    // When there are no pending items and no configured beans, the reply's
                    // fallback item is shown alone.
                    if (responseData.pending.size() == 0 && responseData.beans.size() == 0) {
                        List<ConfigItem> beans = new ArrayList<>();
                        beans.add(responseData.fallbackItem);
                        showBeans(beans);
                        return;
                    }
                    if (responseData.pending.size() == 0) {
                        if (getMainDialog() != null) {
                            getMainDialog().dismiss();
                        }
                        break;
                    }
                    showBeans(responseData.pending);
                    return;

                case 203:
                    showBeans(responseData.pending);
                    // Tracking stops, and the HeartbeatTimer takes over with a countdown taken
                    // from the first pending item's seconds, reporting back through onBeat.
                    PlayTimeTracker.getInstance().onStop();

                    if (responseData.pending.size() > 0) {
                        int seconds = responseData.pending.get(0).seconds;
                        HeartbeatTimer timer = HeartbeatTimer.getInstance();
                        timer.setRemainingSeconds(seconds);
                        timer.setListener(this);
                        timer.start();
                    }
                    // With the callbacks removed, going to the background no longer pauses or
                    // resumes the tracker in this state.
                    unregisterCallbacks();
                    return;

                case 401:
                case 402:
                case 403:
                    Logger.error("fcm", message);
                    return;

                default:
                    return;
            }
        } else {
            PlayTimeTracker.getInstance().onStop();
            clearState();
            unregisterCallbacks();
            dismissPopupAndDialog();
        }

        dismissDialogs();
    }

    public void showFloatTip(String tip, final ConfigDetail detail) {
        // a popup built for an earlier activity is not reused on the current one
        if (popup != null && popup.context == activity) {
            // A reused popup only has its texts replaced. tip is parsed as HTML, and a null detail
            // leaves the detail text empty.
            popup.setText(CommonUtil.getResourceId(activity, "tv_tip"), Html.fromHtml(tip));
            popup.setText(CommonUtil.getResourceId(activity, "tv_detail"), detail != null ? detail.text : "");
            popup.show();
        } else {
            FloatPopup newPopup = new FloatPopup(activity);
            newPopup.duration = 3000;
            if (newPopup.showing) {
                FloatPopup.HANDLER.removeCallbacksAndMessages(newPopup);
                newPopup.postDelayed(new FloatPopupTimer(newPopup), newPopup.duration);
            }
            // The layout is looked up by name at runtime through getIdentifier.
            int layoutId = activity.getResources().getIdentifier("hykb_anti_float_pop", "layout", activity.getPackageName());
            ViewGroup.LayoutParams layoutParams = (newPopup.contentView = LayoutInflater.from(newPopup.context)
                    .inflate(layoutId, new FrameLayout(newPopup.context), false)).getLayoutParams();
            if (layoutParams != null) {
                WindowManager.LayoutParams windowParams = newPopup.windowParams;
                // take the size of the inflated layout while the window still wraps its content
                if (windowParams.width == WindowManager.LayoutParams.WRAP_CONTENT
                        && windowParams.height == WindowManager.LayoutParams.WRAP_CONTENT) {
                    windowParams.width = layoutParams.width;
                    if (newPopup.showing) {
                        newPopup.update();
                    }
                    newPopup.windowParams.height = layoutParams.height;
                    if (newPopup.showing) {
                        newPopup.update();
                    }
                }
            }
            // A gravity is taken from the layout only when the window has none yet. Null or other
            // kinds of layout params fail both instanceof checks and give CENTER.
            if (newPopup.windowParams.gravity == 0) {
                newPopup.setGravity(layoutParams instanceof FrameLayout.LayoutParams
                        ? ((FrameLayout.LayoutParams) layoutParams).gravity
                        : layoutParams instanceof LinearLayout.LayoutParams
                        ? ((LinearLayout.LayoutParams) layoutParams).gravity : Gravity.CENTER);
            }
            if (newPopup.showing) {
                newPopup.update();
            }
            FloatPopup positioned = newPopup.setGravity(Gravity.TOP | Gravity.START);
            // 8dp is converted to pixels with rounding; for example, density 2.75 gives 8 × 2.75 +
            // 0.5 = 22.5, which truncates to 22 px.
            positioned.windowParams.y = (int) (activity.getResources().getDisplayMetrics().density * 8.0F + 0.5F);
            if (positioned.showing) {
                positioned.update();
            }
            popup = positioned
                    .setText(CommonUtil.getResourceId(activity, "tv_tip"), Html.fromHtml(tip))
                    .setText(CommonUtil.getResourceId(activity, "tv_detail"), detail != null ? detail.text : "")
                    .setOnClickListener(CommonUtil.getResourceId(activity, "iv_close"), new FloatPopupListener() {
                        @Override
                        public void onClick(FloatPopup popup, View view) {
                            popup.dismiss();
                            // Clearing the field makes the next showFloatTip build a new popup.
                            ZenvaRioManager.this.popup = null;
                        }
                    })
                    .setOnClickListener(CommonUtil.getResourceId(activity, "tv_detail"), new FloatPopupListener() {
                        @Override
                        public void onClick(FloatPopup popup, View view) {
                            // Tapping the detail does nothing without a URL; otherwise it opens
                            // the URL through an ACTION_VIEW intent on the current activity.
                            if (detail == null || TextUtils.isEmpty(detail.url)) {
                                return;
                            }
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            Uri url = Uri.parse(detail.url);
                            intent.setData(url);
                            activity.startActivity(intent);
                        }
                    });
            popup.show();
        }
    }

    public final void sendHeartbeat(final String gameId, final String uid, long duration) {
        try {
            // The token comes from the last parsed reply, so it changes after each handleResponse.
            String token = responseData.token;
            Map<String, Object> data = new HashMap<>();
            data.put("gid", gameId);
            data.put("uid", uid);
            data.put("token", token);
            data.put("duration", duration);
            // The test and production environments use different ptid values and different
            // endpoint paths.
            data.put("ptid", EnvConfig.isTest ? "20" : "1020");

            String url = ApiConfig.baseUrl + "/sdk/heartbeat";
            if (EnvConfig.isTest) {
                url = ApiConfig.baseUrl + "/sdk/heartbeat_test";
            }

            // Any exception thrown while building or submitting the request is only printed, so a
            // heartbeat can be lost without notice.
            HttpExecutor.execute(new HttpGetTask(url, data));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void showBeans(final List<ConfigItem> beans) {
        Logger.debug("sdk", "beans.size = " + beans.size());
        // Only a single item of type 1 or 2, or a pair where at least one item is type 1, is acted
        // on. Every other list, empty lists included, is logged and ignored.
        if (beans.size() == 1) {
            final ConfigItem bean = beans.get(0);
            ThreadUtil.execute(new Runnable() {
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
                @Override
                public void run() {
                    if (bean != null && bean.type == 1) {
                        ZenvaRioManager.showDialog(ZenvaRioManager.this, beans);
                    } else if (bean != null && bean.type == 2) {
                        showFloatTip(bean.tip, bean.detail);
                        if (getMainDialog() != null) {
                            getMainDialog().dismiss();
                        }
                    }
                }
            });
        } else if (beans.size() == 2 && (beans.get(0).type == 1 || beans.get(1).type == 1)) {
            ThreadUtil.execute(new Runnable() {
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
                @Override
                public void run() {
                    ZenvaRioManager.showDialog(ZenvaRioManager.this, beans);
                }
            });
        }
    }

    public static void showDialog(ZenvaRioManager manager, List<ConfigItem> beans) {
        if (manager.popup != null) {
            manager.popup.dismiss();
        }

        // On API 17 and later, a destroyed activity also aborts; older versions check only for
        // null and finishing, because isDestroyed is unavailable there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && (manager.activity == null || manager.activity.isFinishing() || manager.activity.isDestroyed())) {
            return;
        } else if (manager.activity == null || manager.activity.isFinishing()) {
            return;
        }

        // A dialog that is already visible is updated in place rather than stacking a second one
        // on top of it.
        if (manager.antiDialog != null && manager.antiDialog.isVisible()) {
            manager.antiDialog.updateView(beans, manager.nick, manager.uid, manager.platform);
            return;
        }

        // The main dialog is closed before the anti dialog opens so that the two are never shown
        // together.
        if (manager.getMainDialog() != null) {
            manager.getMainDialog().dismiss();
        }
        ZenvaRioDialog dialog = ZenvaRioDialog.newInstance(beans, manager.nick, manager.uid, manager.platform);
        manager.antiDialog = dialog;

        if (!dialog.isVisible()) {
            dialog.show(manager.activity.getFragmentManager(), "com.hykb.sdk:anti");
        }
    }

    public void onStateChange(boolean isMain, int remainingSeconds) {
        // When isMain is true, the reply is cleared and the server is asked again with duration 0.
        // Otherwise the countdown goes into the visible dialog, which rebuilds its content and
        // listeners.
        if (isMain) {
            responseData.reset();
            sendHeartbeat(gameId, uid, 0);
        } else {
            if (antiDialog != null && antiDialog.isVisible()) {
                antiDialog.setRemainingSeconds(remainingSeconds);
                antiDialog.fillContent();
                antiDialog.setListeners();
            }
        }
    }

    public void clearState() {
        // Stops the heartbeat countdown and closes the anti dialog; handleResponse calls this
        // before restarting the tracker for codes 100, 200, 201 and 202.
        HeartbeatTimer.getInstance().stop();
        dismissDialog();
    }

    /**
     * Full shutdown: clears the reply, stops tracking, removes the lifecycle callbacks and closes
     * the popup and every dialog. The user fields stay set.
     */
    public void stop() {
        if (responseData != null) {
            responseData.reset();
        }

        PlayTimeTracker.getInstance().onStop();
        unregisterCallbacks();
        dismissPopupAndDialog();
        dismissDialogs();
    }

    public final void unregisterCallbacks() {
        if (activity != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    public final void dismissPopupAndDialog() {
        if (popup != null) {
            popup.dismiss();
        }

        // The popup is dismissed even without an activity, but the main dialog only when an
        // activity is set.
        if (activity == null) {
            return;
        }

        if (getMainDialog() != null) {
            getMainDialog().dismiss();
        }
    }

    public void setAuthDialog(DialogFragment dialog) {
        authDialogRef = new WeakReference<>(dialog);
    }

    public void dismissDialogs() {
        // Both the field set by showAuthDialog and the weak reference set in IdCardDialog.onCreate
        // are checked, because they may point to the same dialog or to different ones.
        if (authDialog != null && authDialog.isVisible()) {
            authDialog.dismissAllowingStateLoss();
        }

        if (authDialogRef != null && authDialogRef.get() != null) {
            authDialogRef.get().dismiss();
        }
    }

    public void setTipDialog(DialogFragment dialog) {
        tipDialogRef = new WeakReference<>(dialog);
    }

    public DialogFragment getMainDialog() {
        // Returns null both when no main dialog was ever set and when it has been collected.
        if (mainDialogRef != null && mainDialogRef.get() != null) {
            return mainDialogRef.get();
        }
        return null;
    }

    public final List<ConfigItem> sortedBeans() {
        List<ConfigItem> beans = responseData.beans;
        if (beans == null) {
            return new ArrayList<>();
        }
        // Sorts responseData.beans in place by descending sortOrder; for example, orders 1, 5 and
        // 3 become 5, 3 and 1.
        Collections.sort(beans, new Comparator<ConfigItem>() {
            @Override
            public int compare(ConfigItem o1, ConfigItem o2) {
                return o2.sortOrder - o1.sortOrder;
            }
        });
        return beans;
    }

    public void scheduleTipTask() {
        // Runs TipDialogTask through ThreadUtil; the task reads and updates this manager's tip
        // dialog and counters.
        ThreadUtil.execute(new TipDialogTask(this));
    }
}
