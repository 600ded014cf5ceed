package base.car.audio.fragment;

/** Title bar events: item 0 back, 1 Bluetooth toggle (status = on), 2 input button. */
public interface TitleBarListener {
    void onItemClick(int itemId, boolean status);
}
