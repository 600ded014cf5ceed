package base.car.audio.permission;

/**
 * Told whether the permissions Bluetooth scanning needs are granted.
 */
public interface PermissionCallback {
    void onResult(boolean ok);
}
