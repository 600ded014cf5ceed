package base.car.audio.util;

import android.util.Log;

/**
 * Debug logging.
 */
public class LogUtil {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
