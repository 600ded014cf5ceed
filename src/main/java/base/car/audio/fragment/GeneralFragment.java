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
    public void onViewCreated(View v, Bundle state) {
        v.findViewById(R.id.general_sync_to).setOnClickListener(b -> syncLinked(1));
        v.findViewById(R.id.general_sync_from).setOnClickListener(b -> syncLinked(2));
        for (int c = 0; c < DeviceConfig.channelCount; c++) {
            CheckBox box = row((ViewGroup) v, getString(R.string.page_channel, c + 1), 120)
                    .findViewById(R.id.row_check);
            int ch = c;
            box.setVisibility(View.VISIBLE);
            box.setOnClickListener(b -> service.setChannelLinked(ch, box.isChecked()));
            links.add(box);
        }
        refresh();
    }

    private void syncLinked(int mode) {
        ChannelState.setMode(mode);
        listener.onSyncChannels();
    }

    @Override
    public void refresh() {
        if (!ready()) return;
        for (int c = 0; c < links.size(); c++) {
            bars.get(c).setProgress(DspMath.rawToGain(service.getParam(DspAddress.channelGain[c])));
            links.get(c).setChecked(service.getChannelState(c).isLinked());
        }
    }

    /** Unlinks every channel and turns the sync positions off. */
    public void reset() {
        Arrays.fill(sync, 0);
        for (int c = 0; c < DeviceConfig.channelCount; c++) service.setChannelLinked(c, false);
        refresh();
    }

    @Override
    void moved(int c, int p) {
        write(c, 0, DspMath.gainToRaw(false, p));
    }

    @Override
    int[] addresses(int c) {
        return new int[]{DspAddress.channelGain[c]};
    }

    @Override
    void send(int addr, int value) {
        listener.onControl(addr, value);
    }
}
