package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravevel.nakamichi_application.activity.MainActivity;
import com.bravevel.nakamichi_application.music.AudioPlayService;
import com.bravevel.nakamichi_application.service.BTService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part: the phone's Bluetooth on, the stand-in amplifier bonded, in range and started,
 * its A2DP profile offered, MainActivity's two services bound to the real ones, the phone's media
 * installed, and MainActivity started. Drives the main looper for the caller.
 */
public class Host {
    private final StandInAmplifier amplifier;
    private final ActivityController<MainActivity> controller;
    private final List<ServiceController<?>> services = new ArrayList<>();

    public Host(StandInAmplifier amplifier) {
        this.amplifier = amplifier;
        Application application = RuntimeEnvironment.getApplication();
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        adapter.setBondedDevices(Set.of(amplifier.device));
        shadowOf(amplifier.device).setBondState(BluetoothDevice.BOND_BONDED);
        adapter.setProfileProxy(BluetoothProfile.A2DP, amplifier.a2dp);
        bind(application, BTService.class);
        bind(application, AudioPlayService.class);
        PhoneMedia.install(application);
        amplifier.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private void bind(Application application, Class<? extends Service> serviceClass) {
        Intent intent = new Intent(application, serviceClass);
        ServiceController<?> service = Robolectric.buildService(serviceClass, intent).create();
        services.add(service);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(application, serviceClass), service.get().onBind(intent));
    }

    public MainActivity activity() {
        return controller.get();
    }

    /** Advances the main looper by durationMs, in 50 ms steps, letting the other threads run between. */
    public void run(long durationMs) {
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return false;
            }
        }, durationMs);
    }

    /** Like run, but stops as soon as condition holds; returns whether it did. */
    public boolean until(BooleanSupplier condition, long timeoutMs) {
        for (long elapsedMs = 0; !condition.getAsBoolean(); elapsedMs += 50) {
            if (elapsedMs >= timeoutMs) {
                return false;
            }
            LockSupport.parkNanos(5_000_000);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
        return true;
    }

    /** Visible views of the activity and of the showing dialogs, one per line, indented. */
    public String viewTree() {
        StringBuilder builder = new StringBuilder();
        tree(activity().getWindow().getDecorView(), "", builder);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                tree(dialog.getWindow().getDecorView(), "", builder);
            }
        }
        return builder.toString();
    }

    private static void tree(View view, String indent, StringBuilder builder) {
        if (view.getVisibility() != View.VISIBLE) return;
        builder.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() > 0xFFFFFF) {
            builder.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView) {
            builder.append(" \"").append(((TextView) view).getText()).append('"');
        }
        builder.append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tree(((ViewGroup) view).getChildAt(i), indent + "  ", builder);
            }
        }
    }

    /** Draws the activity's window into a PNG (the test class needs @GraphicsMode(NATIVE)). */
    public void savePng(File file) throws IOException {
        View decorView = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
        decorView.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Destroys the activity and, as the system does once nothing is bound, the services; stops the amplifier. */
    public void close() throws InterruptedException {
        controller.pause().stop().destroy();
        for (ServiceController<?> service : services) {
            service.get().onDestroy();
        }
        amplifier.stop();
    }
}
