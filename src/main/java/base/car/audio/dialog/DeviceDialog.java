/*
 * Dialog that builds a tap-to-pick list of Bluetooth devices. Each onCreateView starts a fresh
 * list. When an adapter exists and PermissionUtil reports nothing missing, it adds the bonded
 * devices, registers a receiver for ACTION_FOUND and starts discovery, and the receiver then adds
 * each device found. addresses runs parallel to the ArrayAdapter's rows, so a tapped position maps
 * straight to an address. onDestroyView cancels discovery and unregisters the receiver.
 */
package base.car.audio.dialog;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bravevel.nakamichi_application.R;

import java.util.ArrayList;
import java.util.List;

import base.car.audio.util.PermissionUtil;

/**
 * Lists the paired Bluetooth devices and those discovered while it is open; a tap picks one.
 */
public class DeviceDialog extends DialogFragment {

    private final Context context;
    /**
     * Parallel to the adapter's rows, and used to skip a device seen twice.
     */
    private final List<String> addresses = new ArrayList<>();
    private DeviceDialogListener listener;
    /**
     * Only drives the permission text; whether scanning runs is decided by PermissionUtil in
     * onCreateView.
     */
    private boolean granted;
    private TextView permissionView;
    private ArrayAdapter<String> adapter;
    /** Set while discovery runs and the receiver is registered. */
    private BluetoothAdapter scanningAdapter;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            add(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    public DeviceDialog(Context context) {
        this.context = context;
    }

    public void setListener(DeviceDialogListener listener) {
        this.listener = listener;
    }

    /** Shows whether the permissions scanning needs are granted. */
    public void updatePermission(boolean granted) {
        // Stored so that a value given before the view exists is shown when onCreateView calls
        // this again.
        this.granted = granted;
        if (permissionView != null) {
            permissionView.setText(granted ? R.string.permission_granted : R.string.permission_missing);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_device, container, false);
        permissionView = view.findViewById(R.id.device_permission);
        updatePermission(granted);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        ListView list = view.findViewById(R.id.device_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onDeviceSelected(addresses.get(position));
            }
        });
        view.findViewById(R.id.device_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onOpenLocation();
            }
        });
        // Cleared because each view gets a new, empty ArrayAdapter, and the two lists must stay
        // aligned.
        addresses.clear();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && PermissionUtil.missing(context).isEmpty()) {
            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                add(device);
            }
            context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            bluetoothAdapter.startDiscovery();
            // Set only after registering, so onDestroyView unregisters only when a registration
            // exists; unregistering a receiver that is not registered throws
            // IllegalArgumentException.
            scanningAdapter = bluetoothAdapter;
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        if (scanningAdapter != null) {
            scanningAdapter.cancelDiscovery();
            // Must use the same context the receiver was registered with.
            context.unregisterReceiver(receiver);
            scanningAdapter = null;
        }
        super.onDestroyView();
    }

    private void add(BluetoothDevice device) {
        // A repeated address, such as a bonded device that discovery finds again, adds no row.
        if (device == null || addresses.contains(device.getAddress())) return;
        addresses.add(device.getAddress());
        adapter.add(device.getName() + "\n" + device.getAddress());
    }
}
