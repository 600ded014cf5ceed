/*
 * Tracks and drives the A2DP link to one remote device. The constructor registers a receiver on
 * the application context that acts only on broadcasts for the configured address, storing the
 * connected flag before calling the listener. The first connect requests the profile proxy, which
 * arrives later in serviceListener and then connects. Later calls go straight to invoke, which
 * finds the named method on the proxy's class and calls it with the device for the stored address.
 */
package base.car.audio.a2dp;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.reflect.Method;

import base.car.audio.util.LogUtil;

/**
 * Connects and disconnects the A2DP profile of one device (through the profile proxy's
 * connect/disconnect(BluetoothDevice), called by reflection) and reports its connection state.
 */
public class A2dpHelper {
    private static final String TAG = "A2dpHelper";

    private final Context context;
    private A2dpListener listener;
    private String address;
    private BluetoothProfile proxy;
    private boolean connected;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Until setAddress is called, address is null, so equals fails and every broadcast is
            // ignored.
            if (device == null || !device.getAddress().equals(address)) {
                return;
            }
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            // Set before the callbacks, so isConnected inside them already shows the new state;
            // STATE_DISCONNECTING clears it without any callback.
            connected = state == BluetoothProfile.STATE_CONNECTED;
            if (state == BluetoothProfile.STATE_CONNECTING) {
                listener.onConnecting();
            } else if (connected) {
                listener.onConnected();
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                listener.onDisconnected();
            }
        }
    };

    /** The first connect asks for the proxy and connects once it arrives. */
    private final BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile profileProxy) {
            proxy = profileProxy;
            invoke("connect");
        }

        @Override
        public void onServiceDisconnected(int profile) {
            proxy = null;
        }
    };

    public A2dpHelper(Context context) {
        this.context = context.getApplicationContext();
        this.context.registerReceiver(receiver, new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED));
    }

    public void setListener(A2dpListener listener) {
        this.listener = listener;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void connect() {
        if (proxy == null) {
            BluetoothAdapter.getDefaultAdapter().getProfileProxy(context, serviceListener, BluetoothProfile.A2DP);
        } else {
            invoke("connect");
        }
    }

    public void disconnect() {
        // With no proxy, because no proxy has arrived yet or onServiceDisconnected cleared it,
        // this does nothing.
        if (proxy != null) {
            invoke("disconnect");
        }
    }

    public boolean isConnected() {
        return connected;
    }

    private void invoke(String methodName) {
        try {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            // getMethod finds only public methods, inherited ones included, that take exactly one
            // BluetoothDevice.
            Method method = proxy.getClass().getMethod(methodName, BluetoothDevice.class);
            method.setAccessible(true);
            method.invoke(proxy, device);
        } catch (ReflectiveOperationException e) {
            LogUtil.log(TAG, methodName + ": " + e);
        }
    }
}
