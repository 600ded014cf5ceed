package base.car.audio.dialog;

/**
 * Events of {@link DeviceDialog}.
 */
public interface DeviceDialogListener {
    void onDeviceSelected(String address);

    void onOpenLocation();
}
