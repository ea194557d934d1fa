package nextapp.af.util;

import android.os.Build;

/**
 * Facts about the Android platform the app runs on.
 */
public class AndroidEnvironment {

    /**
     * The platform's API level.
     */
    public static final int SDK = Build.VERSION.SDK_INT;
}
