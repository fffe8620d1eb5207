// Replacement for support-v13's ActivityCompat, written for this project from its call site
// (ImageSlideShowActivity); it delegates to support-v4's ActivityCompat.
package android.support.v13.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        android.support.v4.app.ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
