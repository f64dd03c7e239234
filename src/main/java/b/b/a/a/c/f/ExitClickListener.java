/*
 * Click handler for the exit button. It first sends result code 2005 to the FcmSession singleton,
 * then exits the app through CommonUtil with the held activity.
 */
package b.b.a.a.c.f;

import android.view.View;

import com.m3839.fcm.sdk.internal.ui.HykbPasswordActivity;
import com.m3839.union.fcm.session.FcmSession;

import app.common.util.CommonUtil;

/**
 * Exit button: tells the game (2005) and exits it.
 */
public class ExitClickListener implements View.OnClickListener {

    private final HykbPasswordActivity activity;

    public ExitClickListener(HykbPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // "退出游戏" (exit game)
        FcmSession.InstanceHolder.instance.dispatchResult(2005, "\u9000\u51fa\u6e38\u620f");
        // This runs after the dispatch, so the session has reported 2005 before exitApp is called.
        CommonUtil.exitApp(activity);
    }
}
