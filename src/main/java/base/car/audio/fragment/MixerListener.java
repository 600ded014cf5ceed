package base.car.audio.fragment;

/** Mixer page events. */
public interface MixerListener {
    void onControl(int addr, int value);
}
