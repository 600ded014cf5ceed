package com.bravevel.nakamichi_application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.json.JsonUtil;
import base.car.audio.util.DspMath;
import com.bravevel.nakamichi_application.service.MusicFolderInfo;

import java.util.List;

import org.junit.Test;

/** The conversions and the JSON helpers the app rests on, without Android. */
public class RulesTest {
    private static final float[] NOMINAL = {20, 25, 31.5f, 40, 50, 63, 80, 100, 125, 160, 200, 250,
            315, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3150, 4000, 5000, 6300, 8000, 10000,
            12500, 16000, 20000};

    @Test
    public void frequencyCodesMatchTheEffectTablesAtEveryBand() {
        assertEquals(43, DspMath.freqToRaw(63.0));
        assertEquals(176, DspMath.freqToRaw(630.0));
        assertEquals(296, DspMath.freqToRaw(6300.0));
        for (int i = 0; i < NOMINAL.length; i++) {
            assertEquals(DspMath.efxFreqs31[i], DspMath.freqToRaw(NOMINAL[i]));
        }
        for (int code : DspMath.efxFreqs15) {
            assertEquals(code, DspMath.freqToRaw(DspMath.rawToFreq(code)));
        }
    }

    @Test
    public void volumeSliderPositionSurvivesTheDeviceRoundTrip() {
        for (int p = 0; p < DspMath.volumeSteps.length; p++) {
            int raw = DspMath.volumeToRaw(false, DspMath.volumeSteps[p]);
            assertEquals(p, DspMath.volumeToProgress(DspMath.rawToVolume(raw)));
        }
    }

    @Test
    public void jsonListsRoundTripAndBadJsonGivesAnEmptyList() {
        MusicFolderInfo f = new MusicFolderInfo();
        f.setFolderString("Jazz");
        f.setTrackStartIndex(4);
        f.setTrackNum(5);
        f.setListed(true);
        List<MusicFolderInfo> back = JsonUtil.parseList(JsonUtil.toJson(List.of(f)), MusicFolderInfo.class);
        assertEquals(1, back.size());
        assertEquals("Jazz", back.get(0).getFolderString());
        assertEquals(4, back.get(0).getTrackStartIndex());
        assertEquals(5, back.get(0).getTrackNum());
        assertTrue(back.get(0).getListed());
        assertTrue(JsonUtil.parseList("{not json", MusicFolderInfo.class).isEmpty());
    }
}
