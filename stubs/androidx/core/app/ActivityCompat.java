// Stand-in for androidx.core's ActivityCompat, which is not served here: only the member that the
// app calls, handing on to the platform's Activity.requestPermissions.
package androidx.core.app;

import android.app.Activity;

public final class ActivityCompat {
    private ActivityCompat() {}

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
