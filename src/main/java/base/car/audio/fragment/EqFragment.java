package base.car.audio.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import base.car.audio.config.DeviceConfig;
import base.car.audio.config.DspAddress;
import base.car.audio.util.DspMath;

import com.bravevel.nakamichi_application.R;

/**
 * EQ page: a channel choice and one gain row per band, -12..+12 dB in 0.5 dB steps (progress
 * 0..48). Copies and syncs take each band's frequency, gain and Q.
 */
public class EqFragment extends SyncFragment {
    private EqListener listener;
    private int channel;
    private RadioGroup channels;
    private ViewGroup bands;

    public EqFragment() {
        super(R.layout.fragment_eq);
    }

    public void setListener(EqListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewCreated(View v, Bundle state) {
        v.findViewById(R.id.eq_back).setOnClickListener(b -> listener.onBack());
        channels = v.findViewById(R.id.eq_channels);
        String[] names = new String[DeviceConfig.channelCount];
        for (int c = 0; c < names.length; c++) names[c] = getString(R.string.page_channel, c + 1);
        radios(channels, names);
        check(channels, channel);
        bands = v.findViewById(R.id.eq_bands);
        resize();
        refresh();
    }

    /** Rebuilds the band rows for DeviceConfig.bandCount. */
    public void resize() {
        if (bands == null) return;
        bands.removeAllViews();
        bars.clear();
        int[] codes = DeviceConfig.bandCount == 31 ? DspMath.efxFreqs31 : DspMath.efxFreqs15;
        for (int b = 0; b < DeviceConfig.bandCount; b++) {
            double f = DspMath.rawToFreq(codes[b]);
            row(bands, f < 1000 ? Math.round(f) + " Hz" : Math.round(f / 100) / 10.0 + " kHz", 48);
        }
    }

    @Override
    public void refresh() {
        if (!ready()) return;
        for (int b = 0; b < bars.size(); b++) {
            double db = DspMath.rawToLevel(service.getParam(DspAddress.efxGain[channel] + 4 * b));
            bars.get(b).setProgress((int) Math.round(db * 2) + 24);
        }
    }

    /** Shows channel 1 again. */
    public void reset() {
        channel = 0;
        check(channels, 0);
        refresh();
    }

    @Override
    void picked(RadioGroup g, int c) {
        channel = c;
        refresh();
    }

    @Override
    String valueText(int b, int p) {
        return (p - 24) / 2.0 + " dB";
    }

    @Override
    void moved(int b, int p) {
        write(channel, 3 * b + 1, DspMath.levelToRaw((p - 24) / 2.0));
    }

    @Override
    int[] addresses(int c) {
        int[] a = new int[3 * DeviceConfig.bandCount];
        for (int b = 0; b < DeviceConfig.bandCount; b++) {
            a[3 * b] = DspAddress.efxFreq[c] + 4 * b;
            a[3 * b + 1] = DspAddress.efxGain[c] + 4 * b;
            a[3 * b + 2] = DspAddress.efxQ[c] + 4 * b;
        }
        return a;
    }

    @Override
    void send(int addr, int value) {
        listener.onControl(addr, value);
    }
}
