/*
 * Stand-in for GeckoView's ThreadUtils (GeckoView is a browser engine, not rebuilt here):
 * only the member the app calls. It posts the runnable to the UI thread.
 */
package org.mozilla.gecko.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {
    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
