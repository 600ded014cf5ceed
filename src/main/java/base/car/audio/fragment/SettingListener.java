/*
 * Receives the settings page's actions: preset restore and save, factory reset, local effect, call
 * mode, raw parameter writes and the five sound sync choices.
 */
package base.car.audio.fragment;

/** Settings page events. Sound sync positions: front 0-2, rear 0/3/4, SW 0/5/6, B 0/7/8, all 0-4. */
public interface SettingListener {
    void onRestorePreset(int preset);

    void onSavePreset(int preset, byte[] data);

    void onFactoryReset();

    void onLocalEfx(int pos);

    void onSoundFrontChange(int pos);

    void onSoundRearChange(int pos);

    void onSoundSwChange(int pos);

    void onSoundBChange(int pos);

    void onSoundAllChange(int pos);

    void onSoundAllSelected();

    void onCallModeSelected(int item);

    void onControl(int addr, int value);
}
