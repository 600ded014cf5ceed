package com.bravevel.nakamichi_application.service;

/**
 * Link state of one channel with its partner (channel ^ 1). The copy direction is shared:
 * mode 1 copies channel to partner, mode 2 partner to channel.
 */
public class ChannelState {
    private static int mode = 1;
    private final int channel;
    boolean linked;

    ChannelState(int channel) {
        this.channel = channel;
    }

    public boolean isLinked() {
        return linked;
    }

    public int getChannel() {
        return channel;
    }

    public int getPartner() {
        return channel ^ 1;
    }

    public static int getMode() {
        return mode;
    }

    public static void setMode(int mode) {
        ChannelState.mode = mode;
    }
}
