package base.car.audio.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import base.car.audio.config.DeviceConfig;
import base.car.audio.config.DspAddress;

import com.bravevel.nakamichi_application.R;

/**
 * Mixer page: for the current input (column = its index in DeviceConfig.inputs) one level row
 * (0..100) per output channel at DspAddress.addressSet16[output * 8 + column].
 */
public class MixerFragment extends PageFragment {
    private MixerListener listener;
    private int input = 2, column;
    private TextView title;

    public MixerFragment() {
        super(R.layout.fragment_mixer);
    }

    public void setListener(MixerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewCreated(View v, Bundle state) {
        title = v.findViewById(R.id.mixer_input);
        for (int c = 0; c < DeviceConfig.channelCount; c++) {
            row((ViewGroup) v, getString(R.string.page_channel, c + 1), 100);
        }
        setInput(input);
    }

    /** Selects the column of input source src (0 if the model has none) and shows its levels. */
    public void setInput(int src) {
        input = src;
        column = 0;
        for (int i = 0; i < DeviceConfig.inputs.length; i++) {
            if (DeviceConfig.inputs[i] == src) {
                column = i;
                break;
            }
        }
        refresh();
    }

    private void refresh() {
        if (!ready()) return;
        title.setText(getString(R.string.page_mixer_input, inputName(requireContext(), input)));
        for (int c = 0; c < bars.size(); c++) {
            bars.get(c).setProgress(service.getParam(DspAddress.addressSet16[c * 8 + column]));
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) refresh();
    }

    @Override
    void moved(int c, int p) {
        listener.onControl(DspAddress.addressSet16[c * 8 + column], p);
    }
}
