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

    /** The addresses of the channel that are copied, in the same order for every channel. */
    abstract int[] addresses(int channel);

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

    /** Reports value for the index-th address of the channel and the channels synced with it. */
    void write(int channel, int index, int value) {
        boolean pair = sync[channel / 2] != 0;
        boolean all = sync[4] != 0;
        for (int other = 0; other < DeviceConfig.channelCount; other++) {
            if (other == channel || all || (pair && other == (channel ^ 1))) {
                send(addresses(other)[index], value);
            }
        }
        if (pair || all) {
            refresh();
        }
    }

    /** Writes the values of channel source to channel target. */
    public void copyChannel(int source, int target) {
        int[] sourceAddresses = addresses(source);
        int[] targetAddresses = addresses(target);
        for (int i = 0; i < sourceAddresses.length; i++) {
            send(targetAddresses[i], service.getParam(sourceAddresses[i]));
        }
    }

    /** Writes the values of channel source to every other channel. */
    public void applyAll(int source) {
        for (int channel = 0; channel < DeviceConfig.channelCount; channel++) {
            if (channel != source) {
                copyChannel(source, channel);
            }
        }
        refresh();
    }
}
