package base.car.audio.a2dp;

/**
 * A2DP connection state of the amplifier, reported by A2dpHelper.
 */
public interface A2dpListener {
    void onConnecting();

    void onConnected();

    void onDisconnected();
}
