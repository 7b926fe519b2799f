// Stand-in for androidx.core's ContextCompat, which is not served here: only the member that the
// app calls, handing on to the platform's Context.checkSelfPermission.
package androidx.core.content;

import android.content.Context;

public final class ContextCompat {
    private ContextCompat() {}

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
