package kmobile.library.utils;

/**
 * Writes the app's log lines to android.util.Log under one tag.
 */
public class Log {

    private static final String TAG = "kmobile";

    public static void i(Object message) {
        android.util.Log.i(TAG, String.valueOf(message));
    }

    public static void e(Throwable throwable) {
        android.util.Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
