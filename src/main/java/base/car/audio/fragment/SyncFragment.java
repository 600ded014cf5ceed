package base.car.audio.fragment;

import base.car.audio.config.DeviceConfig;

/**
 * Base of the General and EQ pages: the sound sync positions and copying one channel's values to
 * others. An edit on a channel whose pair (0-1, 2-3, 4-5, 6-7) or all channels are synced is also
 * written to the synced channels.
 */
public abstract class SyncFragment extends PageFragment {
    /** Positions of front, rear, SW, B and all; 0 is off. */
    final int[] sync = new int[5];

    SyncFragment(int layout) {
        super(layout);
    }

    /** The addresses of channel c that are copied, in the same order for every channel. */
    abstract int[] addresses(int c);

    abstract void send(int addr, int value);

    public abstract void refresh();

    public void setSyncFront(int pos) {
        sync[0] = pos;
    }

    public void setSyncRear(int pos) {
        sync[1] = pos;
    }

    public void setSyncSw(int pos) {
        sync[2] = pos;
    }

    public void setSyncB(int pos) {
        sync[3] = pos;
    }

    public void setSyncAll(int pos) {
        sync[4] = pos;
    }

    /** Reports value for the k-th address of channel c and of the channels synced with it. */
    void write(int c, int k, int value) {
        boolean pair = sync[c / 2] != 0, all = sync[4] != 0;
        for (int o = 0; o < DeviceConfig.channelCount; o++) {
            if (o == c || all || (pair && o == (c ^ 1))) send(addresses(o)[k], value);
        }
        if (pair || all) refresh();
    }

    /** Writes the values of channel src to channel dst. */
    public void copyChannel(int src, int dst) {
        int[] s = addresses(src), d = addresses(dst);
        for (int k = 0; k < s.length; k++) send(d[k], service.getParam(s[k]));
    }

    /** Writes the values of channel src to every other channel. */
    public void applyAll(int src) {
        for (int c = 0; c < DeviceConfig.channelCount; c++) {
            if (c != src) copyChannel(src, c);
        }
        refresh();
    }
}
