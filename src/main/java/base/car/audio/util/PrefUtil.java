package base.car.audio.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in a named SharedPreferences file. get returns a value of the default's type
 * (Integer, String, Boolean, Float or Long).
 */
public class PrefUtil {

    public static Object get(Context context, String file, String key, Object def) {
        SharedPreferences sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        if (def instanceof Integer) return sp.getInt(key, (Integer) def);
        if (def instanceof String) return sp.getString(key, (String) def);
        if (def instanceof Boolean) return sp.getBoolean(key, (Boolean) def);
        if (def instanceof Float) return sp.getFloat(key, (Float) def);
        return sp.getLong(key, (Long) def);
    }

    public static void put(Context context, String file, String key, Object value) {
        SharedPreferences.Editor e = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        if (value instanceof Integer) e.putInt(key, (Integer) value);
        else if (value instanceof String) e.putString(key, (String) value);
        else if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else if (value instanceof Float) e.putFloat(key, (Float) value);
        else e.putLong(key, (Long) value);
        e.apply();
    }
}
