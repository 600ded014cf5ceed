package com.bravevel.nakamichi_application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import base.car.audio.util.DspMath;
import org.junit.Test;

/** The amplifier link: connect, sync, writes, the USB list cache, bad frames, failures. */
public class LinkTest extends AppTest {

    @Test
    public void connectSyncsTheDevicesVolumeInputAndCallMode() {
        start(0, stick());
        amp.setParam(1909, DspMath.volumeToRaw(false, DspMath.volumeSteps[12]));
        amp.setParam(1569, 7);
        amp.setParam(1563, 4);
        connect();
        assertEquals(12, this.<SeekBar>find(R.id.sb_volume).getProgress());
        assertEquals("USB", this.<Button>find(R.id.title_input).getText().toString());
        RadioGroup calls = find(R.id.main_call);
        assertEquals("4", ((RadioButton) calls.findViewById(calls.getCheckedRadioButtonId())).getText());
    }
}
