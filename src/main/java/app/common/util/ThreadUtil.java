package app.common.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands work to the Android main thread.
 */
public class ThreadUtil {

    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Runs the task on the main thread: at once when already there, otherwise posted to it.
     */
    public static void execute(Runnable runnable) {
        // On the main thread the task has already run when execute returns; from any other thread
        // it runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }
}
