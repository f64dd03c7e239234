/*
 * Runs one check of ApiConfig.status. When the status is 1, it shows the manager's tip dialog,
 * closes the anti dialog and may pause heartbeat and play-time tracking. For any other status, it
 * restarts the tracker with status 200 and the reply's interval.
 */
package app.zenvario;

import app.config.ApiConfig;

public class TipDialogTask implements Runnable {

    public final ZenvaRioManager manager;

    public TipDialogTask(ZenvaRioManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (ApiConfig.status == 1) {
            // The tip dialog is created once and then reused; show is called again only when it is
            // not already added, which avoids adding it twice.
            if (manager.tipDialog == null) {
                manager.tipDialog = AntiTipDialog.newInstance();
                manager.tipDialog.show(manager.activity.getFragmentManager(), "com.hykb.sdk:anti.tip");
            } else if (!manager.tipDialog.isAdded()) {
                manager.tipDialog.show(manager.activity.getFragmentManager(), "com.hykb.sdk:anti.tip");
            }
            manager.dismissDialog();

            // The tracking stop can happen at most twice per server reply, because handleResponse
            // resets tipShowCount to 0 each time.
            if (manager.responseData.tipCount > 0 && manager.tipShowCount < 2) {
                manager.sendHeartbeat(manager.gameId, manager.uid, 0);
                HeartbeatTimer.getInstance().stop();
                PlayTimeTracker.getInstance().onStop();
                manager.tipShowCount++;
            }
        } else {
            PlayTimeTracker.getInstance().status = 200;
            PlayTimeTracker.getInstance().start(manager.responseData.interval);
        }
    }
}
