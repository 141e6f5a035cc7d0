package logging;

import android.util.Log;

/** Debug trace of the app-open ad flow, written to logcat under one tag. */
public final class DebugLog {
    private static final String TAG = "DebugLog";

    private DebugLog() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
