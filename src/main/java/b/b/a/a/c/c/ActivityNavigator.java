package b.b.a.a.c.c;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the live SDK screens in the order they were created (last = top).
 */
public class ActivityNavigator {

    private static final ActivityNavigator INSTANCE = new ActivityNavigator();

    /**
     * Registration order, with the newest at the end; add and remove keep it in step.
     */
    private final List<Activity> activities = new ArrayList<>();

    public static ActivityNavigator getInstance() {
        return INSTANCE;
    }

    public void add(Activity activity) {
        activities.add(activity);
    }

    public void remove(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Brings the screen of that class back to the top by finishing every screen above it;
     * starts it from the top screen when none is alive.
     */
    public void open(Class<? extends Activity> clazz) {
        // Searches from the top, so the topmost live screen of that class is the one kept.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (activity.getClass() == clazz && !activity.isFinishing()) {
                while (activities.size() > i + 1) {
                    // Removing before finish keeps the list in step when the finished screen calls
                    // remove later.
                    activities.remove(activities.size() - 1).finish();
                }
                return;
            }
        }
        // At least one screen must be registered to start from.
        Activity top = activities.get(activities.size() - 1);
        top.startActivity(new Intent(top, clazz));
    }

    /**
     * Finishes every registered screen.
     */
    public void finishAll() {
        // Iterates a copy, so remove() during a finish cannot change the list being looped over.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }
}
