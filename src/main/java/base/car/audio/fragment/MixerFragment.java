/*
 * Shows and edits the mixer levels that route the current input source to each output channel.
 * setInput picks the column, and refresh reads one service value per row. Moves are sent
 * unconverted through MixerListener, and the page rereads its values whenever it is shown again.
 */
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
    private int input = 2;
    private int column;
    private TextView title;

    public MixerFragment() {
        super(R.layout.fragment_mixer);
    }

    public void setListener(MixerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        title = view.findViewById(R.id.mixer_input);
        // Rows are made once, at view creation; refresh walks bars.size(), so a later change of
        // channel count adds no rows.
        for (int channel = 0; channel < DeviceConfig.channelCount; channel++) {
            row((ViewGroup) view, getString(R.string.page_channel, channel + 1), 100);
        }
        setInput(input);
    }

    /** Selects the column of the input source (0 if the model has none) and shows its levels. */
    public void setInput(int source) {
        input = source;
        // Reset first, so an input missing from DeviceConfig.inputs falls back to column 0.
        column = 0;
        for (int i = 0; i < DeviceConfig.inputs.length; i++) {
            if (DeviceConfig.inputs[i] == source) {
                column = i;
                break;
            }
        }
        refresh();
    }

    private void refresh() {
        if (!ready()) return;
        title.setText(getString(R.string.page_mixer_input, inputName(requireContext(), input)));
        for (int channel = 0; channel < bars.size(); channel++) {
            // Example: channel 2 with column 1 reads addressSet16[17].
            bars.get(channel).setProgress(
                    service.getParam(DspAddress.addressSet16[channel * 8 + column]));
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            refresh();
        }
    }

    @Override
    void moved(int channel, int progress) {
        // The 0..100 progress is sent as the value with no conversion.
        listener.onControl(DspAddress.addressSet16[channel * 8 + column], progress);
    }
}
