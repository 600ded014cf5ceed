package com.bravevel.nakamichi_application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import base.car.audio.config.DeviceConfig;
import base.car.audio.config.DspAddress;
import base.car.audio.util.DspMath;
import com.bravevel.nakamichi_application.activity.MainActivity;

import org.junit.Test;

/** The start: the saved model picks the tables, home shows, services bind, permissions are asked. */
public class StartTest extends AppTest {

    @Test
    public void theSavedModelPicksTheTablesAndHomeShows() throws Exception {
        // model, channels, bands, inputs, device id
        int[][] models = {{0, 6, 15, 3, 4048}, {5, 8, 31, 4, 4108}, {6, 6, 31, 3, 4204}};
        for (int[] m : models) {
            MainActivity activity = start(m[0], stick());
            assertEquals(m[1], DeviceConfig.channelCount);
            assertEquals(m[2], DeviceConfig.bandCount);
            assertEquals(m[3], DeviceConfig.inputCount);
            assertEquals(m[4], DeviceConfig.deviceId);
            assertEquals(m[2] == 31 ? 19 / 6.0 : 1.0, DspMath.qScale, 1e-9);
            int[] efxQ = m[1] == 8 ? DspAddress.efxQEight : DspAddress.efxQSix;
            assertEquals(efxQ[4], DspAddress.efxQ[4]);
            assertEquals(7, DeviceConfig.inputs[m[3] - 1]);

            assertTrue(find(R.id.title_bt).isShown());
            assertTrue(find(R.id.main_call).isShown());
            for (int other : new int[] {R.id.eq_bands, R.id.sb_volume, R.id.setting_efx, R.id.mixer_input}) {
                assertFalse(find(other).isShown());
            }
            // The bound BTService holds the defaults written at bind time; home reads them back.
            TextView volume = page(R.id.layout_main).findViewById(R.id.row_value);
            assertEquals("106", volume.getText().toString());
            assertEquals(2560, shadowOf(activity).getLastRequestedPermission().requestCode);
            host.close();
            host = null;
        }
    }
}
