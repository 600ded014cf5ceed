package com.bravevel.nakamichi_application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedHashMap;

import base.car.audio.util.PrefUtil;
import host.StandInAmplifier;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The dialogs: exit question, input source choice, device choice. */
public class DialogsTest extends AppTest {

    @Test
    public void backOnHomeAsksAndOnlyOkFinishes() {
        start(0, stick());
        back();
        assertEquals(str(R.string.exit_warn), this.<TextView>find(R.id.message_text).getText().toString());
        click(R.id.message_cancel);
        // find searches the activity and every showing dialog, so null here means Cancel closed
        // the dialog.
        assertNull(find(R.id.message_text));
        assertFalse(host.activity().isFinishing());
        back();
        click(R.id.message_ok);
        assertTrue(host.activity().isFinishing());
    }

    /**
     * The label of a button in the activity or a showing dialog.
     */
    private String text(int id) {
        return this.<Button>find(id).getText().toString();
    }

    @Test
    public void inputDialogListsTheModelsInputsAndRefusesUsbWithoutMedia() {
        // An empty stick, so the USB choice has no media to play.
        start(0, new LinkedHashMap<>());
        connect();
        click(R.id.title_input);
        ListView list = find(R.id.input_list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Bluetooth Audio", list.getAdapter().getItem(0));
        assertEquals("AUX", list.getAdapter().getItem(1));
        assertEquals("USB", list.getAdapter().getItem(2));
        list.performItemClick(null, 2, 2);
        host.run(1000);
        assertEquals(str(R.string.no_media), toast());
        assertEquals(0, amp.getParam(1555));
        click(R.id.main_input);
        // The home page's input button opens the same list; position 1, AUX, writes 3 to address
        // 1555.
        this.<ListView>find(R.id.input_list).performItemClick(null, 1, 1);
        awaitParam(1555, 3);
        // Both the title bar and the home page must follow the new source.
        assertTrue(host.until(() -> "AUX".equals(text(R.id.title_input)) && "AUX".equals(text(R.id.main_input)),
                100000));
    }

    @Test
    public void withNoSavedAddressTheDeviceDialogListsTheAmplifierAndAPickConnects() {
        start(0, stick());
        // The dialog lists and scans only once the scan permissions are granted.
        shadowOf(host.activity().getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        click(R.id.title_bt);
        ListView list = find(R.id.device_list);
        // Each row holds the device name and its address on two lines.
        assertEquals(StandInAmplifier.NAME + "\n" + ADDRESS, list.getAdapter().getItem(0));
        // The dialog's own scan ends without the app reporting a missed saved device.
        host.run(500);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertFalse(ShadowToast.showedToast(str(R.string.no_match_device)));
        // A pick connects and saves that address for later starts.
        list.performItemClick(null, 0, 0);
        assertTrue(host.until(this::connected, 30000));
        assertEquals(ADDRESS, PrefUtil.get(app, "app_data", "bt_address", ""));
    }
}
