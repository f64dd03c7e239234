package b.b.a.a.c.f;

import android.view.View;

import com.m3839.fcm.sdk.internal.ui.HykbPasswordActivity;

import app.common.util.CommonUtil;

/**
 * "Forgot password" link: tells the player how to get the password back.
 */
public class ForgotPasswordClickListener implements View.OnClickListener {

    private final HykbPasswordActivity activity;

    public ForgotPasswordClickListener(HykbPasswordActivity activity) {
        this.activity = activity;
    }

    /**
     * Only a toast is shown; the screen stays open and nothing goes to the game.
     */
    @Override
    public void onClick(View v) {
        // "请联系客服并提供游戏账号以找回密码" (contact customer service with the game account to get the password back)
        CommonUtil.showToast(activity,
                "\u8bf7\u8054\u7cfb\u5ba2\u670d\u5e76\u63d0\u4f9b\u6e38\u620f\u8d26\u53f7\u4ee5\u627e\u56de\u5bc6\u7801");
    }
}
