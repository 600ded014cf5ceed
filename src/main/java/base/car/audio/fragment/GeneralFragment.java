/*
 * Per-channel gain page built on the inherited rows and bars. onViewCreated adds one gain row per
 * channel with its link box shown, and each box writes its state to the service when clicked.
 * refresh reads gain and link state back into the rows. The two sync buttons set a ChannelState
 * mode and then ask the listener to sync, and send passes writes on to the listener.
 */
package base.car.audio.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import base.car.audio.config.DeviceConfig;
import base.car.audio.config.DspAddress;
import base.car.audio.util.DspMath;

import com.bravevel.nakamichi_application.R;
import com.bravevel.nakamichi_application.service.ChannelState;

import java.util.ArrayList;
import java.util.Arrays;

/** General page: one gain row per channel with a link box, and the two link sync buttons. */
public class GeneralFragment extends SyncFragment {
    private GeneralListener listener;
    private final ArrayList<CheckBox> links = new ArrayList<>();

    public GeneralFragment() {
        super(R.layout.fragment_general);
    }

    public void setListener(GeneralListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.general_sync_to).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncLinked(1);
            }
        });
        view.findViewById(R.id.general_sync_from).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncLinked(2);
            }
        });
        for (int i = 0; i < DeviceConfig.channelCount; i++) {
            CheckBox box = row((ViewGroup) view, getString(R.string.page_channel, i + 1), 120)
                    .findViewById(R.id.row_check);
            // A copy per iteration, because the click handler needs an effectively final channel.
            int channel = i;
            box.setVisibility(View.VISIBLE);
            box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    service.setChannelLinked(channel, box.isChecked());
                }
            });
            links.add(box);
        }
        refresh();
    }

    private void syncLinked(int mode) {
        // Set before the listener is told, so code run from onSyncChannels sees the new mode.
        ChannelState.setMode(mode);
        listener.onSyncChannels();
    }

    @Override
    public void refresh() {
        if (!ready()) return;
        // links is filled in onViewCreated, so before then no rows update; bars is read at the
        // same index and must hold a row for each channel.
        for (int channel = 0; channel < links.size(); channel++) {
            bars.get(channel).setProgress(
                    DspMath.rawToGain(service.getParam(DspAddress.channelGain[channel])));
            links.get(channel).setChecked(service.getChannelState(channel).isLinked());
        }
    }

    /** Unlinks every channel and turns the sync positions off. */
    public void reset() {
        Arrays.fill(sync, 0);
        for (int channel = 0; channel < DeviceConfig.channelCount; channel++) {
            // Each channel is unlinked through the service, and refresh then reads the cleared
            // states back into the boxes.
            service.setChannelLinked(channel, false);
        }
        refresh();
    }

    @Override
    void moved(int channel, int progress) {
        write(channel, 0, DspMath.gainToRaw(false, progress));
    }

    @Override
    int[] addresses(int channel) {
        // One address per channel, so moved writes index 0.
        return new int[]{DspAddress.channelGain[channel]};
    }

    @Override
    void send(int addr, int value) {
        listener.onControl(addr, value);
    }
}
