package app.common.widget.popup;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * A small window over the activity that does not take focus or block touches outside it. Set
 * contentView before show(); with a duration it dismisses itself after that many milliseconds.
 */
public class FloatPopup {
    /**
     * Runs the auto-dismiss timers; each is posted with its popup as the token.
     */
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * The popup's window is added to and removed from this activity's WindowManager.
     */
    public final Activity context;
    public View contentView;
    public WindowManager.LayoutParams windowParams;
    public boolean showing;
    public long duration;

    public FloatPopup(Activity activity) {
        context = activity;
        windowParams = new WindowManager.LayoutParams();
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Gravity 0 until setGravity is called.
        windowParams.gravity = 0;
        windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        // Not focusable, so keys stay with the game; not touch-modal, so touches outside reach the
        // windows behind.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        windowParams.format = PixelFormat.TRANSLUCENT;
    }

    public FloatPopup setGravity(int gravity) {
        windowParams.gravity = gravity;
        // Before show() the gravity is only stored; the window is added with it later.
        if (showing) {
            update();
        }
        return this;
    }

    /**
     * Applies changed window parameters to a popup on screen.
     */
    public void update() {
        if (showing) {
            context.getWindowManager().updateViewLayout(contentView, windowParams);
        }
    }

    /**
     * Adds the window if it is not on screen, then (re)starts the auto-dismiss timer.
     */
    public void show() {
        // A second show() does not add the view again; it only restarts the timer.
        if (!showing) {
            context.getWindowManager().addView(contentView, windowParams);
            showing = true;
        }
        if (duration > 0) {
            // Drops the running timer. With 3000 ms, shows at 0 and 2000 dismiss it at 5000.
            HANDLER.removeCallbacksAndMessages(this);
            postDelayed(new FloatPopupTimer(this), duration);
        }
    }

    public void dismiss() {
        // Cancels a pending timer, so dismiss is safe to call twice or before the timer fires.
        HANDLER.removeCallbacksAndMessages(this);
        if (showing) {
            // a finished activity has already taken the window down with its own
            if (contentView.getParent() != null) {
                context.getWindowManager().removeView(contentView);
            }
            showing = false;
        }
    }

    public void postDelayed(Runnable r, long delay) {
        // postAtTime takes a token, so the timers can be removed with
        // removeCallbacksAndMessages(this) without touching other popups on the shared handler.
        HANDLER.postAtTime(r, this, SystemClock.uptimeMillis() + delay);
    }

    public FloatPopup setText(int viewId, CharSequence text) {
        ((TextView) contentView.findViewById(viewId)).setText(text);
        return this;
    }

    public FloatPopup setOnClickListener(int viewId, final FloatPopupListener listener) {
        // The click listener receives this popup, so it can dismiss it or update it.
        contentView.findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(FloatPopup.this, v);
            }
        });
        return this;
    }
}
