/*
 * Builds the settings page and maps each control to a SettingListener call: preset buttons, the
 * factory button, radio groups for local effect, call mode and the five sync groups, and the tone
 * level rows. Sync positions and call mode are held in fields, so the host can set them before the
 * view exists; onViewCreated checks them once the groups exist. refresh reads the effect and tone
 * levels from the service, and picked tells the groups apart by identity to choose the callback.
 */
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
    /**
     * SYNC_IDS[g] and SYNC_ITEMS[g] pair by index with syncGroups[g] and syncPositions[g]; index 3
     * is B and index 4 is all.
     */
    private static final int[] SYNC_IDS = {R.id.sync_front, R.id.sync_rear, R.id.sync_sw, R.id.sync_b,
            R.id.sync_all};
    private static final int[] SYNC_ITEMS = {R.array.page_sync_front, R.array.page_sync_rear,
            R.array.page_sync_sw, R.array.page_sync_b, R.array.page_sync_all};
    /** The tables of the high, mid and low tone level rows. */
    private static final int[][] TONE_LEVELS = {DspAddress.toneLevelHigh, DspAddress.toneLevelMid,
            DspAddress.toneLevelLow};
    private SettingListener listener;
    private int callMode = 1;
    /**
     * Only front, rear, SW and B keep a position; the all group starts unchecked at item 0.
     */
    private final int[] syncPositions = new int[4];
    private final RadioGroup[] syncGroups = new RadioGroup[5];
    private RadioGroup efxGroup;
    private RadioGroup callModeGroup;
    private View syncBTitle;

    public SettingFragment() {
        super(R.layout.fragment_setting);
    }

    public void setListener(SettingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ViewGroup restoreButtons = view.findViewById(R.id.setting_restore);
        ViewGroup saveButtons = view.findViewById(R.id.setting_save);
        for (int i = 1; i <= 3; i++) {
            final int preset = i;
            button(restoreButtons, getString(R.string.page_restore, preset), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRestorePreset(preset);
                }
            });
            button(saveButtons, getString(R.string.page_save, preset), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The data is the UTF-8 bytes of the text Preset followed by the preset
                    // number.
                    listener.onSavePreset(preset, ("Preset " + preset).getBytes(StandardCharsets.UTF_8));
                }
            });
        }
        view.findViewById(R.id.setting_factory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFactoryReset();
            }
        });
        efxGroup = view.findViewById(R.id.setting_efx);
        radios(efxGroup, getResources().getStringArray(R.array.local_efx));
        callModeGroup = view.findViewById(R.id.setting_call);
        radios(callModeGroup, getResources().getStringArray(R.array.page_call_modes));
        ViewGroup toneRows = view.findViewById(R.id.setting_tone);
        String[] toneNames = getResources().getStringArray(R.array.page_tone_levels);
        // Row i is read and written through TONE_LEVELS[i], so the names must come in high, mid,
        // low order.
        for (int i = 0; i < toneNames.length; i++) {
            row(toneRows, toneNames[i], 48);
        }
        for (int group = 0; group < syncGroups.length; group++) {
            syncGroups[group] = view.findViewById(SYNC_IDS[group]);
            radios(syncGroups[group], getResources().getStringArray(SYNC_ITEMS[group]));
            check(syncGroups[group], group < 4 ? item(group, syncPositions[group]) : 0);
        }
        // Set after syncGroups, so the null check in updateDevice also covers syncGroups[3].
        syncBTitle = view.findViewById(R.id.sync_b_title);
        setCallMode(callMode);
        updateDevice();
        refresh();
    }

    private static int item(int group, int pos) {
        // Inverse of the mapping in picked: rear (group 1) position 4 gives item 2, and position 0
        // stays item 0.
        return pos == 0 ? 0 : pos - 2 * group;
    }

    private void setSync(int group, int pos) {
        syncPositions[group] = pos;
        check(syncGroups[group], item(group, pos));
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

    /** Shows call mode (1..6). */
    public void setCallMode(int mode) {
        callMode = mode;
        check(callModeGroup, mode - 1);
    }

    /** Shows the B sync group only with 8 channels. */
    public void updateDevice() {
        if (syncBTitle == null) return;
        int visibility = DeviceConfig.channelCount == 8 ? View.VISIBLE : View.GONE;
        syncBTitle.setVisibility(visibility);
        syncGroups[3].setVisibility(visibility);
    }

    /** Shows the local effect stored at address 65 and the first entry of each tone level table. */
    public void refresh() {
        if (!ready()) return;
        // The raw value at address 65 is used directly as the item index.
        check(efxGroup, service.getParam(65));
        for (int i = 0; i < bars.size(); i++) {
            double level = DspMath.rawToLevel(service.getParam(TONE_LEVELS[i][0]));
            // Example: a level of -3.5 dB gives round(-7) + 24 = progress 17, which valueText
            // shows as -3.5 dB.
            bars.get(i).setProgress((int) Math.round(level * 2) + 24);
        }
    }

    @Override
    String valueText(int row, int progress) {
        // Progress 0..48 maps to -12..+12 dB in 0.5 dB steps; progress 24 is 0 dB.
        return (progress - 24) / 2.0 + " dB";
    }

    /** Writes the level to the four entries of the row's table. */
    @Override
    void moved(int row, int progress) {
        for (int addr : TONE_LEVELS[row]) {
            // Each address gets the same converted value, so the table's entries stay equal.
            listener.onControl(addr, DspMath.levelToRaw((progress - 24) / 2.0));
        }
    }

    @Override
    void picked(RadioGroup group, int item) {
        // indexOf gives -1 for the effect and call mode groups, so pos only has meaning for the
        // sync groups.
        int syncGroup = Arrays.asList(syncGroups).indexOf(group);
        // Example: SW group 2 with item 1 gives 1 + 4 = 5; item 0 always gives 0, which is off.
        int pos = item == 0 ? 0 : item + 2 * syncGroup;
        if (group == efxGroup) {
            listener.onLocalEfx(item);
        } else if (group == callModeGroup) {
            listener.onCallModeSelected(item + 1);
        } else if (syncGroup == 0) {
            listener.onSoundFrontChange(pos);
        } else if (syncGroup == 1) {
            listener.onSoundRearChange(pos);
        } else if (syncGroup == 2) {
            listener.onSoundSwChange(pos);
        } else if (syncGroup == 3) {
            listener.onSoundBChange(pos);
        } else {
            // The all group reports its item as is (0..4), and a non-zero item also fires
            // onSoundAllSelected.
            listener.onSoundAllChange(item);
            if (item != 0) {
                listener.onSoundAllSelected();
            }
        }
    }
}
