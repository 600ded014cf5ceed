/*
 * Per-channel EQ page built on the inherited rows and bars. onViewCreated builds one radio per
 * channel, then resize adds a row per band, labelled from DspMath frequency codes, then refresh
 * reads each band's gain from the service. For each channel DspAddress supplies a frequency, a
 * gain and a Q base, and a band's value sits at base + 4 × band. Moving a bar writes the gain
 * entry of the layout that addresses returns, and send passes writes on to the listener.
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.eq_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBack();
            }
        });
        channels = view.findViewById(R.id.eq_channels);
        String[] names = new String[DeviceConfig.channelCount];
        for (int i = 0; i < names.length; i++) {
            names[i] = getString(R.string.page_channel, i + 1);
        }
        radios(channels, names);
        check(channels, channel);
        bands = view.findViewById(R.id.eq_bands);
        resize();
        refresh();
    }

    /** Rebuilds the band rows for DeviceConfig.bandCount. */
    public void resize() {
        if (bands == null) return;
        bands.removeAllViews();
        bars.clear();
        // Only a count of exactly 31 takes the 31-band table; bandCount must not exceed the length
        // of the chosen table.
        int[] codes = DeviceConfig.bandCount == 31 ? DspMath.efxFreqs31 : DspMath.efxFreqs15;
        for (int band = 0; band < DeviceConfig.bandCount; band++) {
            double frequency = DspMath.rawToFreq(codes[band]);
            // At 2500 Hz the label is round(25.0) / 10.0 = 2.5 kHz; under 1000 Hz it shows whole
            // hertz.
            row(bands, frequency < 1000 ? Math.round(frequency) + " Hz"
                    : Math.round(frequency / 100) / 10.0 + " kHz", 48);
        }
    }

    @Override
    public void refresh() {
        if (!ready()) return;
        for (int band = 0; band < bars.size(); band++) {
            double decibels = DspMath.rawToLevel(
                    service.getParam(DspAddress.efxGain[channel] + 4 * band));
            // -3.5 dB maps to -7 + 24 = 17, the inverse of valueText.
            bars.get(band).setProgress((int) Math.round(decibels * 2) + 24);
        }
    }

    /** Shows channel 1 again. */
    public void reset() {
        channel = 0;
        check(channels, 0);
        refresh();
    }

    @Override
    void picked(RadioGroup group, int item) {
        channel = item;
        refresh();
    }

    @Override
    String valueText(int band, int progress) {
        // Progress 30 shows (30 - 24) / 2.0 = 3.0 dB.
        return (progress - 24) / 2.0 + " dB";
    }

    @Override
    void moved(int band, int progress) {
        // 3 * band + 1 is the gain entry in the layout that addresses builds.
        write(channel, 3 * band + 1, DspMath.levelToRaw((progress - 24) / 2.0));
    }

    @Override
    int[] addresses(int channel) {
        // Three entries per band, in frequency, gain, Q order; with 15 bands that makes 45
        // addresses.
        int[] channelAddresses = new int[3 * DeviceConfig.bandCount];
        for (int band = 0; band < DeviceConfig.bandCount; band++) {
            channelAddresses[3 * band] = DspAddress.efxFreq[channel] + 4 * band;
            channelAddresses[3 * band + 1] = DspAddress.efxGain[channel] + 4 * band;
            channelAddresses[3 * band + 2] = DspAddress.efxQ[channel] + 4 * band;
        }
        return channelAddresses;
    }

    @Override
    void send(int addr, int value) {
        listener.onControl(addr, value);
    }
}
