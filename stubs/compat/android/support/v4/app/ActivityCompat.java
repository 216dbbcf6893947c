/*
 * Stand-in for the support library's ActivityCompat.requestPermissions, which
 * com.google.android:support-v4:r7 (the only release served) lacks. It takes the place of r7's
 * ActivityCompat, whose members the app doesn't call, and hands on to the platform.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Unlike the support library, which below Android 6.0 answers through the activity's
        // result callback, this stub always calls the platform method.
        activity.requestPermissions(permissions, requestCode);
    }
}
