package base.car.audio.fragment;

/** EQ page events. */
public interface EqListener {
    void onBack();

    void onControl(int addr, int value);
}
