package com.bravevel.nakamichi_application;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravevel.nakamichi_application.activity.MainActivity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import base.car.audio.util.PrefUtil;
import host.Host;
import host.StandInAmplifier;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts MainActivity through the host with the stand-in amplifier, as the start does, and drives
 * it through its views.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    final Context app = RuntimeEnvironment.getApplication();
    StandInAmplifier amp;
    Host host;

    /** Three folders, 13 tracks: more than the 10 the list cache needs. */
    static Map<String, List<String>> stick() {
        Map<String, List<String>> m = new LinkedHashMap<>();
        m.put("Rock", List.of("Stone", "Road", "Fire", "Wheel"));
        m.put("Jazz", List.of("Blue", "Night", "Smoke", "Rain", "Brass"));
        m.put("Pop", List.of("Sun", "Dance", "Glow", "Wave"));
        return m;
    }

    MainActivity start(int model, Map<String, List<String>> stick) {
        PrefUtil.put(app, "app_data", "model", model);
        amp = new StandInAmplifier(ADDRESS, model, 4048, stick);
        host = new Host(amp);
        return host.activity();
    }

    @After
    public void close() throws Exception {
        if (host != null) host.close();
    }

    /** Bluetooth on in the title bar with the amplifier saved; waits for the synced state. */
    void connect() {
        PrefUtil.put(app, "app_data", "bt_address", ADDRESS);
        click(R.id.title_bt);
        // The model, the sync's last answer, closes the progress dialog: later dialogs stay.
        assertTrue(host.until(() -> connected() && find(R.id.loading_bar) == null, 30000));
    }

    /** The title bar's Bluetooth button shows the link. */
    boolean connected() {
        return this.<ToggleButton>find(R.id.title_bt).isChecked();
    }

    /** The view with this id in the activity or a showing dialog. */
    @SuppressWarnings("unchecked")
    <T extends View> T find(int id) {
        View v = host.activity().findViewById(id);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (v == null && d.isShowing()) v = d.findViewById(id);
        }
        return (T) v;
    }

    void click(int id) {
        find(id).performClick();
        host.run(100);
    }

    /** The hardware back key. */
    void back() {
        host.activity().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.run(100);
    }

    /** The page in this container of activity_main (e.g. R.id.layout_eq). */
    View page(int container) {
        return host.activity().findViewById(container);
    }

    /** The first view under root whose text is text, or null. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = withText(((ViewGroup) root).getChildAt(i), text);
            if (v != null) return v;
        }
        return null;
    }

    void clickText(View root, String text) {
        withText(root, text).performClick();
        host.run(100);
    }

    /** A person moving the slider to p. */
    void slide(SeekBar bar, int p) {
        bar.setProgress(p);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, p, true);
        host.run(100);
    }

    /** Waits until the stand-in holds value at addr. */
    void awaitParam(int addr, int value) {
        assertTrue("address " + addr, host.until(() -> amp.getParam(addr) == value, 10000));
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String str(int id) {
        return app.getString(id);
    }
}
