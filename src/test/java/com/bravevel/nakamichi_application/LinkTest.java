package com.bravevel.nakamichi_application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import base.car.audio.config.DspAddress;
import base.car.audio.util.DspMath;
import base.car.audio.util.PrefUtil;
import host.StandInAmplifier;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/** The amplifier link: connect, sync, writes, model, the USB list cache, bad frames, failures. */
public class LinkTest extends AppTest {

    @Test
    public void connectSyncsTheDeviceAndPageWritesReachIt() throws Exception {
        start(0, stick());
        // Volume step 12 stored raw at the address the volume slider follows, so the synced slider
        // must show 12.
        amp.setParam(1909, DspMath.volumeToRaw(false, DspMath.volumeSteps[12]));
        amp.setParam(1569, 7);
        amp.setParam(1563, 4);
        // connect waits until the progress dialog closes, so the asserts below see the synced
        // pages.
        connect();
        assertEquals(12, this.<SeekBar>find(R.id.sb_volume).getProgress());
        assertEquals("USB", this.<Button>find(R.id.title_input).getText().toString());
        RadioGroup calls = find(R.id.main_call);
        assertEquals("4", ((RadioButton) calls.findViewById(calls.getCheckedRadioButtonId())).getText());
        // The reload corrected the tone frequencies and downloaded them.
        assertEquals(DspMath.freqToRaw(6300.0), amp.getParam(DspAddress.toneFreqHigh[0]));
        assertEquals(DspMath.freqToRaw(63.0), amp.getParam(DspAddress.toneFreqLow[3]));
        // The reported model shows on the home page and is kept for the next start.
        assertTrue(host.until(() -> "Model 0".contentEquals(this.<TextView>find(R.id.main_model).getText()), 3000));
        assertEquals(0, PrefUtil.get(app, "app_data", "model", -1));

        slide(page(R.id.layout_main).findViewById(R.id.row_seek), 80);
        awaitParam(DspAddress.masterVolume[0], DspMath.gainToRaw(false, 80));

        // Destroyed while connected: the polling timer ends with the activity.
        host.close();
        host = null;
        // java.util.Timer runs its tasks on a thread of class TimerThread; each one found must end
        // within 3 s of the close.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getSimpleName().equals("TimerThread")) {
                thread.join(3000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void aGarbledFrameIsDroppedAndTheLinkStaysUp() {
        start(0, stick());
        connect();
        // VALUE 1909 = 35 with a wrong sum, then the same frame with the right one.
        byte[] bad = {(byte) 0xA5, (byte) 0x81, 4, 0x07, 0x75, 0, 35, 0};
        byte[] good = bad.clone();
        // The sum of bytes 1 to 6 kept in one byte: 0x81 + 4 + 0x07 + 0x75 + 0 + 35 = 292, which
        // the byte cast wraps to 36; the bad frame has 0 there.
        good[7] = (byte) (0x81 + 4 + 0x07 + 0x75 + 35);
        amp.sendRaw(bad);
        host.run(500);
        // Still 0 after half a second, so the bad frame changed nothing.
        assertEquals(0, this.<SeekBar>find(R.id.sb_volume).getProgress());
        amp.sendRaw(good);
        // Raw 35 at 1909 maps to slider step 7.
        assertTrue(host.until(() -> this.<SeekBar>find(R.id.sb_volume).getProgress() == 7, 3000));
        assertTrue(connected());
    }

    @Test
    public void aFailedConnectAndADroppedLinkShowDisconnected() throws IOException {
        start(0, stick());
        // The amplifier out of reach: the socket only fails to connect once closed.
        BluetoothSocket socket = amp.device.createRfcommSocketToServiceRecord(StandInAmplifier.SPP);
        socket.close();
        shadowOf(socket).setConnectException(new IOException("out of range"));
        PrefUtil.put(app, "app_data", "bt_address", ADDRESS);
        click(R.id.title_bt);
        assertTrue(host.until(() -> str(R.string.dev_connect_fail).equals(toast()), 5000));
        assertFalse(connected());

        // Clears the shadow socket with its connect exception, so the next connect succeeds.
        ShadowBluetoothDevice.reset();
        connect();
        amp.drop();
        assertTrue(host.until(() -> !connected(), 5000));
        assertEquals(str(R.string.dev_disconnected), toast());
        assertTrue(this.<TextView>find(R.id.tv_state).getText().toString().contains("Not connected"));

        // Bluetooth off in the title bar: one toast.
        connect();
        // Lets the connect's own toasts pass, so the count below holds only the switch-off's.
        host.run(1500);
        ShadowToast.reset();
        click(R.id.title_bt);
        assertFalse(connected());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(str(R.string.dev_disconnected), toast());
        assertTrue(this.<TextView>find(R.id.tv_state).getText().toString().contains("Not connected"));
    }

    /** A wrong tone Q is corrected to MainActivity's code for 1.2; the next reload leaves it. */
    private void toneQCorrectedOnce(int model, int code) {
        start(model, stick());
        amp.setParam(DspAddress.toneQ[0], 50);
        connect();
        // Every toneQ address, not only the one set wrong, holds the model's code after the
        // reload.
        for (int addr : DspAddress.toneQ) assertEquals(code, amp.getParam(addr));
        click(R.id.title_bt);
        ShadowToast.reset();
        connect();
        assertTrue(ShadowToast.showedToast(str(R.string.reloading_ok)));
        // The second reload found nothing to correct, so no download followed.
        assertFalse(ShadowToast.showedToast(str(R.string.downloading_ok)));
        assertEquals(code, amp.getParam(DspAddress.toneQ[0]));
        // The sync's last answers (the model) arrive before the next start.
        host.run(1000);
    }

    @Test
    public void aWrongToneQIsCorrectedOnceOnBothBandCounts() throws Exception {
        // Model 0 expects code 12 and model 1 code 3 for the same 1.2.
        toneQCorrectedOnce(0, 12);
        // Closed between the two runs so that the second start gets its own host.
        host.close();
        toneQCorrectedOnce(1, 3);
    }

    @Test
    public void aScanWithoutTheSavedDeviceOffersTheDeviceList() {
        start(0, stick());
        // A saved address other than ADDRESS, so the scan cannot find it.
        PrefUtil.put(app, "app_data", "bt_address", "00:11:22:33:44:66");
        click(R.id.title_bt);
        assertTrue(host.until(() -> find(R.id.device_list) != null, 3000));
        assertEquals(str(R.string.no_match_device), toast());
        assertFalse(connected());
    }

    private void openMusic() {
        // The wait ends once the folder list shows the stick's last folder.
        clickText(page(R.id.layout_main), "Music");
        assertTrue(host.until(() -> withText(find(R.id.recyclerview_usb_play), "Pop") != null, 20000));
    }

    @Test
    public void theUsbFolderListIsSavedAndRestoredFromTheFilesNextTime() throws Exception {
        start(0, stick());
        amp.setParam(1569, 7);
        connect();
        openMusic();
        // Waits without asserting until the stick's 4 + 5 + 4 = 13 tracks reach the preferences.
        host.until(() -> (Integer) PrefUtil.get(app, "app_data", "track_max", 0) == 13, 3000);
        assertEquals(3, PrefUtil.get(app, "app_data", "folder_max", 0));
        // Files and preferences outlive the host, so the next start sees them.
        host.close();

        // Another stick with as many tracks: the saved list is shown, not the device's.
        Map<String, List<String>> other = new LinkedHashMap<>();
        // The same 13 tracks as the first stick.
        other.put("New", List.of("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M"));
        start(0, other);
        amp.setParam(1569, 7);
        connect();
        openMusic();
        assertNotNull(withText(page(R.id.layout_musicplayer), "Rock"));
        // The device's only folder never appears.
        assertEquals(null, withText(find(R.id.recyclerview_usb_play), "New"));
    }
}
