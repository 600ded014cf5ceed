package base.car.audio.util;

import android.util.Log;

/**
 * Debug logging.
 */
public class LogUtil {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
