package base.car.audio.fragment;

/** Home page events. */
public interface MainListener {
    void onPasswordResult(boolean ok);

    void onPageSelected(int pageId);

    void onControl(int addr, int value);

    /** item is the call mode 1..6. */
    void onCallModeSelected(int item);

    void onInputClick();
}
