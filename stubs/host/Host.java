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
    private final StandInAmplifier amp;
    private final ActivityController<MainActivity> controller;
    private final List<ServiceController<?>> services = new ArrayList<>();

    public Host(StandInAmplifier amp) {
        this.amp = amp;
        Application app = RuntimeEnvironment.getApplication();
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        adapter.setBondedDevices(Set.of(amp.device));
        shadowOf(amp.device).setBondState(BluetoothDevice.BOND_BONDED);
        adapter.setProfileProxy(BluetoothProfile.A2DP, amp.a2dp);
        bind(app, BTService.class);
        bind(app, AudioPlayService.class);
        PhoneMedia.install(app);
        amp.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private void bind(Application app, Class<? extends Service> c) {
        Intent i = new Intent(app, c);
        ServiceController<?> s = Robolectric.buildService(c, i).create();
        services.add(s);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(app, c),
                s.get().onBind(i));
    }

    public MainActivity activity() {
        return controller.get();
    }

    /** Advances the main looper by ms, in 50 ms steps, letting the other threads run between. */
    public void run(long ms) {
        until(() -> false, ms);
    }

    /** Like run, but stops as soon as cond holds; returns whether it did. */
    public boolean until(BooleanSupplier cond, long maxMs) {
        for (long t = 0; !cond.getAsBoolean(); t += 50) {
            if (t >= maxMs) return false;
            LockSupport.parkNanos(5_000_000);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
        return true;
    }

    /** Visible views of the activity and of the showing dialogs, one per line, indented. */
    public String viewTree() {
        StringBuilder b = new StringBuilder();
        tree(activity().getWindow().getDecorView(), "", b);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) tree(d.getWindow().getDecorView(), "", b);
        }
        return b.toString();
    }

    private static void tree(View v, String indent, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        b.append(indent).append(v.getClass().getSimpleName());
        if (v.getId() > 0xFFFFFF) b.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
        if (v instanceof TextView) b.append(" \"").append(((TextView) v).getText()).append('"');
        b.append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                tree(((ViewGroup) v).getChildAt(i), indent + "  ", b);
            }
        }
    }

    /** Draws the activity's window into a PNG (the test class needs @GraphicsMode(NATIVE)). */
    public void savePng(File f) throws IOException {
        View v = activity().getWindow().getDecorView();
        Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bm));
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Destroys the activity and, as the system does once nothing is bound, the services; stops the amplifier. */
    public void close() throws InterruptedException {
        controller.pause().stop().destroy();
        services.forEach(s -> s.get().onDestroy());
        amp.stop();
    }
}
