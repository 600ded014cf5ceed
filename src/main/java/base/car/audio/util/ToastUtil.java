package base.car.audio.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts; a new one replaces the one still showing.
 */
public class ToastUtil {

    private final Context context;
    private Toast toast;

    public ToastUtil(Context context) {
        this.context = context;
    }

    public void show(String message) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
    }
}
