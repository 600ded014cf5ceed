/*
 * Reports ok when PermissionUtil.missing finds no missing permission, both to the callback and as
 * the return value.
 */
package base.car.audio.permission;

import android.app.Activity;
import android.content.Context;

import base.car.audio.util.PermissionUtil;

/**
 * Checks the location (and on API 31+ Bluetooth scan/connect) permissions and tells the callback.
 */
public class PermissionHelper {

    private Activity activity;
    private PermissionCallback callback;

    public PermissionHelper(Activity activity, PermissionCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public boolean check(Context context) {
        boolean ok = PermissionUtil.missing(context).isEmpty();
        if (callback != null) {
            callback.onResult(ok);
        }
        return ok;
    }

    /**
     * After release, check still returns the result but tells no callback.
     */
    public void release() {
        activity = null;
        callback = null;
    }
}
