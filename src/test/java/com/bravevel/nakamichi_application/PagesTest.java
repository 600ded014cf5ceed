package com.bravevel.nakamichi_application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import base.car.audio.config.DspAddress;
import base.car.audio.util.DspMath;
import base.car.audio.util.PrefUtil;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The pages: switching, their controls on the stand-in, sound and link sync, Settings. */
public class PagesTest extends AppTest {

    private boolean shown(int container) {
        // isShown is also false when any ancestor is hidden, so this reflects which container is
        // visible.
        return ((ViewGroup) page(container)).getChildAt(0).isShown();
    }

    /** A home page button: 0 General, 1 EQ, 2 Settings, 3 Mixer, 4 Music. */
    private void open(int p) {
        // Matches the button by its label at index p of page_names, so that array's order must
        // match the numbering above.
        clickText(page(R.id.layout_main), app.getResources().getStringArray(R.array.page_names)[p]);
    }

    private static View row(View list, int i) {
        return ((ViewGroup) list).getChildAt(i);
    }

    /** Channel c's row on General. */
    private View general(int c) {
        // Rows are offset by one: channel 0 is the second child of the page's first child.
        return row(((ViewGroup) page(R.id.layout_general)).getChildAt(0), c + 1);
    }

    private void gains(int... g) {
        // Sets channels 0 to g.length - 1 only; gains(70) touches just channel 0. Called before
        // connect() so the sync reads these values.
        for (int c = 0; c < g.length; c++) {
            amp.setParam(DspAddress.channelGain[c], DspMath.gainToRaw(false, g[c]));
        }
    }

    private void awaitGain(int c, int g) {
        awaitParam(DspAddress.channelGain[c], DspMath.gainToRaw(false, g));
    }

    private int checked(int group) {
        return this.<RadioGroup>find(group).getCheckedRadioButtonId();
    }

    @Test
    public void homeButtonsOpenEachPageAndBothBacksReturnHome() {
        start(0, stick());
        // Indexed like open(); index 3 is 0 because the Mixer asks for a password and is not in
        // the loop.
        int[] pages = {R.id.layout_general, R.id.layout_eq, R.id.layout_setting, 0, R.id.layout_musicplayer};
        for (int p : new int[] {0, 1, 2, 4}) {
            open(p);
            assertTrue(shown(pages[p]));
            assertFalse(shown(R.id.layout_main));
            // Pages 0, 2 and 4 leave by the title back button and page 1 by the hardware back key,
            // so both ways home are covered.
            if (p % 2 == 0) {
                click(R.id.title_back);
            } else {
                back();
            }
            assertTrue(shown(R.id.layout_main));
            assertFalse(shown(pages[p]));
        }
    }

    @Test
    public void eqBandChannelGainAndToneLevelsReachTheirAddresses() {
        start(0, stick());
        // Set before connecting so the sync has to bring it in; the Settings tone slider is later
        // expected at progress 12.
        amp.setParam(DspAddress.toneLevelHigh[0], DspMath.levelToRaw(-6.0));
        connect();
        open(1);
        clickText(find(R.id.eq_channels), "CH3");
        // Band 5 of CH3 (index 2) slid to 30 must give +3.0 dB at efxGain[2] + 4 * 5: a channel's
        // band addresses are 4 apart.
        slide(row(find(R.id.eq_bands), 5).findViewById(R.id.row_seek), 30);
        awaitParam(DspAddress.efxGain[2] + 4 * 5, DspMath.levelToRaw(3.0));
        click(R.id.eq_back);
        open(0);
        slide(general(4).findViewById(R.id.row_seek), 80);
        awaitGain(4, 80);
        click(R.id.title_back);
        open(2);
        View tone = find(R.id.setting_tone);
        assertEquals(12, ((SeekBar) row(tone, 0).findViewById(R.id.row_seek)).getProgress());
        slide(row(tone, 1).findViewById(R.id.row_seek), 30);
        // The mid tone slider writes one level to every address in toneLevelMid.
        for (int addr : DspAddress.toneLevelMid) awaitParam(addr, DspMath.levelToRaw(3.0));
    }

    @Test
    public void frontSyncCopiesChannelOneToTwoAndFollowsEdits() {
        start(0, stick());
        gains(70);
        // Levels run -2, -1, 0, 1, 2 repeating, so a band copied to the wrong slot would fail.
        for (int b = 0; b < 15; b++) amp.setParam(DspAddress.efxGain[0] + 4 * b, DspMath.levelToRaw(b % 5 - 2));
        connect();
        open(2);
        // Entry 1 of page_sync_front turns the front sync on and is saved as sync_front = 1.
        clickText(find(R.id.sync_front), app.getResources().getStringArray(R.array.page_sync_front)[1]);
        awaitGain(1, 70);
        for (int b = 0; b < 15; b++) awaitParam(DspAddress.efxGain[1] + 4 * b, DspMath.levelToRaw(b % 5 - 2));
        assertEquals(1, PrefUtil.get(app, "app_data", "sync_front", 0));
        click(R.id.title_back);
        open(0);
        assertEquals(70, ((SeekBar) general(1).findViewById(R.id.row_seek)).getProgress());
        // After syncing, an edit to channel 0 must follow to channel 1.
        slide(general(0).findViewById(R.id.row_seek), 90);
        awaitGain(1, 90);
    }

    @Test
    public void linkSyncCopiesLinkedChannelsInTheChosenDirection() {
        start(0, stick());
        gains(0, 0, 30, 40, 50, 60);
        connect();
        open(0);
        // Checking channel 2 links it with 3 (2 ^ 1); sync_to copies 2 to 3, giving 30. Channel 4
        // links with 5 and sync_from copies 5 to 4, giving 60, while the sources keep their gains.
        general(2).findViewById(R.id.row_check).performClick();
        click(R.id.general_sync_to);
        awaitGain(3, 30);
        general(4).findViewById(R.id.row_check).performClick();
        click(R.id.general_sync_from);
        awaitGain(4, 60);
        assertEquals(DspMath.gainToRaw(false, 60), amp.getParam(DspAddress.channelGain[5]));
        assertEquals(DspMath.gainToRaw(false, 30), amp.getParam(DspAddress.channelGain[2]));
    }

    private boolean effectSet(int e) {
        for (int c = 0; c < 4; c++) {
            for (int b = 0; b < 15; b++) {
                // Effect e's tables sit at rows e * 8 + c; effect 1 uses rows 8 to 11 for channels
                // 0 to 3.
                if (amp.getParam(DspAddress.efxGain[c] + 4 * b) != DspMath.efxGains15[e * 8 + c][b]) return false;
            }
        }
        return true;
    }

    @Test
    public void localEffectSetsTheEqOfChannelsOneToFour() {
        start(0, stick());
        connect();
        // Effect 1 must not be set yet, so the later wait shows a real change.
        assertFalse(effectSet(1));
        open(2);
        clickText(find(R.id.setting_efx), app.getResources().getStringArray(R.array.local_efx)[1]);
        // Address 65 holds the chosen effect index, 1 here.
        awaitParam(65, 1);
        assertTrue(host.until(() -> effectSet(1), 10000));
    }

    private void password(String pw) {
        open(3);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(pw);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(100);
    }

    @Test
    public void onlyTheRightPasswordOpensTheMixer() {
        start(0, stick());
        password("1234");
        assertEquals(str(R.string.password_incorrect), toast());
        assertTrue(shown(R.id.layout_main));
        assertFalse(shown(R.id.layout_mixer));
        password("0000");
        assertTrue(shown(R.id.layout_mixer));
        assertFalse(shown(R.id.layout_main));
    }

    @Test
    public void settingsCallModeReachesTheDeviceAndBothPages() {
        start(0, stick());
        connect();
        open(2);
        clickText(find(R.id.setting_call), "3");
        // Choosing "3" must reach address 1563 and check id 3 in both the main and the Settings
        // call groups.
        awaitParam(1563, 3);
        assertTrue(host.until(() -> checked(R.id.main_call) == 3 && checked(R.id.setting_call) == 3, 10000));
    }

    @Test
    public void aSavedPresetIsRestoredAfterTheReload() {
        start(0, stick());
        gains(70);
        connect();
        open(2);
        // Save 1 stores gain 70; after sliding to 20, Restore 1 must return the device and the
        // General slider to 70.
        clickText(page(R.id.layout_setting), "Save 1");
        assertTrue(host.until(() -> str(R.string.save_ok).equals(toast()), 10000));
        click(R.id.title_back);
        open(0);
        SeekBar gain = general(0).findViewById(R.id.row_seek);
        slide(gain, 20);
        awaitGain(0, 20);
        click(R.id.title_back);
        open(2);
        clickText(page(R.id.layout_setting), "Restore 1");
        awaitGain(0, 70);
        assertTrue(host.until(() -> gain.getProgress() == 70, 20000));
    }
}
