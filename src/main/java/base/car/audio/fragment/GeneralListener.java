package base.car.audio.fragment;

/** General page events. */
public interface GeneralListener {
    void onControl(int addr, int value);

    /** Copy the linked channels in the direction of ChannelState.getMode(). */
    void onSyncChannels();
}
