package app.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs network requests one after another on a background thread.
 */
public class HttpExecutor {

    /**
     * A single thread, so requests run in the order they were submitted, and a slow one holds back
     * all the ones after it.
     */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }
}
