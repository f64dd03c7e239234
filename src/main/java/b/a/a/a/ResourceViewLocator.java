package b.a.a.a;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

/**
 * Finds an activity's view by the resource name of its id.
 */
public class ResourceViewLocator {

    /**
     * Returns the view whose id is the resource {@code name} of {@code type} in the activity's package.
     */
    public static View locate(Activity activity, Resources res, String name, String type) {
        // A name that is not found gives id 0. res must resolve names in the activity's package.
        return activity.findViewById(res.getIdentifier(name, type, activity.getPackageName()));
    }
}
