package base.car.audio.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import base.car.audio.config.DeviceConfig;
import base.car.audio.config.DspAddress;
import base.car.audio.util.DspMath;

import com.bravevel.nakamichi_application.R;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Settings page: presets, factory reset, call mode, tone levels, local effect and the sound sync
 * groups (front, rear, SW, B, all). Pair group g reports position 0 (off) or i + 2 * g for its item i.
 * Tone level rows go -12..+12 dB in 0.5 dB steps (progress 0..48), as the EQ rows.
 */
public class SettingFragment extends PageFragment {
    private static final int[] SYNC_IDS = {R.id.sync_front, R.id.sync_rear, R.id.sync_sw, R.id.sync_b,
            R.id.sync_all};
    private static final int[] SYNC_ITEMS = {R.array.page_sync_front, R.array.page_sync_rear,
            R.array.page_sync_sw, R.array.page_sync_b, R.array.page_sync_all};
    /** The tables of the high, mid and low tone level rows. */
    private static final int[][] TONE_LEVELS = {DspAddress.toneLevelHigh, DspAddress.toneLevelMid,
            DspAddress.toneLevelLow};
    private SettingListener listener;
    private int callMode = 1;
    private final int[] sync = new int[4];
    private final RadioGroup[] syncs = new RadioGroup[5];
    private RadioGroup efx, calls;
    private View bTitle;

    public SettingFragment() {
        super(R.layout.fragment_setting);
    }

    public void setListener(SettingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewCreated(View v, Bundle state) {
        ViewGroup restore = v.findViewById(R.id.setting_restore), save = v.findViewById(R.id.setting_save);
        for (int n = 1; n <= 3; n++) {
            int k = n;
            button(restore, getString(R.string.page_restore, n), b -> listener.onRestorePreset(k));
            button(save, getString(R.string.page_save, n),
                    b -> listener.onSavePreset(k, ("Preset " + k).getBytes(StandardCharsets.UTF_8)));
        }
        v.findViewById(R.id.setting_factory).setOnClickListener(b -> listener.onFactoryReset());
        efx = v.findViewById(R.id.setting_efx);
        radios(efx, getResources().getStringArray(R.array.local_efx));
        calls = v.findViewById(R.id.setting_call);
        radios(calls, getResources().getStringArray(R.array.page_call_modes));
        ViewGroup toneRows = v.findViewById(R.id.setting_tone);
        String[] toneNames = getResources().getStringArray(R.array.page_tone_levels);
        for (int i = 0; i < toneNames.length; i++) {
            row(toneRows, toneNames[i], 48);
        }
        for (int g = 0; g < syncs.length; g++) {
            syncs[g] = v.findViewById(SYNC_IDS[g]);
            radios(syncs[g], getResources().getStringArray(SYNC_ITEMS[g]));
            check(syncs[g], g < 4 ? item(g, sync[g]) : 0);
        }
        bTitle = v.findViewById(R.id.sync_b_title);
        setCallMode(callMode);
        updateDevice();
        refresh();
    }

    private static int item(int g, int pos) {
        return pos == 0 ? 0 : pos - 2 * g;
    }

    private void setSync(int g, int pos) {
        sync[g] = pos;
        check(syncs[g], item(g, pos));
    }

    public void setSyncFront(int pos) {
        setSync(0, pos);
    }

    public void setSyncRear(int pos) {
        setSync(1, pos);
    }

    public void setSyncSw(int pos) {
        setSync(2, pos);
    }

    public void setSyncB(int pos) {
        setSync(3, pos);
    }

    /** Shows call mode n (1..6). */
    public void setCallMode(int n) {
        callMode = n;
        check(calls, n - 1);
    }

    /** Shows the B sync group only with 8 channels. */
    public void updateDevice() {
        if (bTitle == null) return;
        int vis = DeviceConfig.channelCount == 8 ? View.VISIBLE : View.GONE;
        bTitle.setVisibility(vis);
        syncs[3].setVisibility(vis);
    }

    /** Shows the local effect stored at address 65 and the first entry of each tone level table. */
    public void refresh() {
        if (!ready()) return;
        check(efx, service.getParam(65));
        for (int i = 0; i < bars.size(); i++) {
            double level = DspMath.rawToLevel(service.getParam(TONE_LEVELS[i][0]));
            bars.get(i).setProgress((int) Math.round(level * 2) + 24);
        }
    }

    @Override
    String valueText(int row, int progress) {
        return (progress - 24) / 2.0 + " dB";
    }

    /** Writes the level to the four entries of the row's table. */
    @Override
    void moved(int row, int progress) {
        for (int addr : TONE_LEVELS[row]) {
            listener.onControl(addr, DspMath.levelToRaw((progress - 24) / 2.0));
        }
    }

    @Override
    void picked(RadioGroup g, int i) {
        int s = Arrays.asList(syncs).indexOf(g), pos = i == 0 ? 0 : i + 2 * s;
        if (g == efx) {
            listener.onLocalEfx(i);
        } else if (g == calls) {
            listener.onCallModeSelected(i + 1);
        } else if (s == 0) {
            listener.onSoundFrontChange(pos);
        } else if (s == 1) {
            listener.onSoundRearChange(pos);
        } else if (s == 2) {
            listener.onSoundSwChange(pos);
        } else if (s == 3) {
            listener.onSoundBChange(pos);
        } else {
            listener.onSoundAllChange(i);
            if (i != 0) listener.onSoundAllSelected();
        }
    }
}
