/*
 * BLE (GATT) connection manager keyed by device address. connect reuses a stored BluetoothGatt or
 * creates one, records its state code and reports to IBTUtilNew. The callback moves a connection
 * through service discovery to STATE_CONNECTED, then sends "findService". It forwards
 * characteristic reads and notifications as "read". Only setState emits "status", and only for
 * connected or failed codes. stop marks an address failed and disconnects it but keeps its
 * BluetoothGatt, so a later connect reconnects the same object.
 */
package com.allania.mobile.plugins.bt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)

public class BT4ServiceNew {
    private String TAG = "BTPluginNew";
    /**
     * Addresses that got a new connection, in order; nothing here removes them, so stopAll covers
     * every address ever connected.
     */
    private List<String> addressList = new Vector<>();
    public static final String STATE_NONE = "0";       // we're doing nothing
    public static final String STATE_CONNECTING = "1"; // now initiating an outgoing connection
    public static final String STATE_CONNECTED = "2";  // now connected to a remote device
    public static final String STATE_FAILED = "3";     // now failed a remote device


    /**
     * Last state code per address; a stored BluetoothGatt always has an entry, because connect and
     * stop both write one.
     */
    private Map<String, String> btStateMap = new ConcurrentHashMap<>();
    //蓝牙连接容器
    private Map<String, BluetoothGatt> btGattMap = new ConcurrentHashMap<>();

    /**
     * Receives every event of this class through sendMessageToBTUtils.
     */
    private IBTUtilNew btUtil;
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            Log.e(TAG, "onConnectionStateChange：" + address + "--" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.e(TAG, "Connected to GATT server.");
                // Attempts to discover services after successful connection.
                Log.e(TAG, "Attempting to start service discovery:" + address);
                // The result arrives in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Also fires after stop, so a stopped device reports failed a second time.
                setState(STATE_FAILED, address);
                Log.e(TAG, "Disconnected from GATT server.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.e(TAG, "onServicesDiscovered received: " + status);
            String address = gatt.getDevice().getAddress();
            // Without services the device is of no use: it is dropped and reported as failed.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                stop(address);
                return;
            }
            // Written directly, not through setState, so no connected "status" goes out here; the
            // caller learns of it from "findService".
            btStateMap.put(address, STATE_CONNECTED);
            sendMessageToBTUtils("findService", null, address);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // getStringValue(0) reads the whole value as a string from offset 0.
                sendMessageToBTUtils("read", characteristic.getStringValue(0), gatt.getDevice().getAddress());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            sendMessageToBTUtils("read", characteristic.getStringValue(0), gatt.getDevice().getAddress());
        }
    };

    public BT4ServiceNew(IBTUtilNew btUtil) {
        this.btUtil = btUtil;
        addressList.clear();
        btStateMap.clear();
    }


    /**
     * Synchronized so state writes from caller and callback threads do not interleave.
     * STATE_CONNECTING and STATE_NONE are only stored, not reported.
     */
    private synchronized void setState(String state, String address) {
        btStateMap.put(address, state);
        if (STATE_CONNECTED.equals(state) || STATE_FAILED.equals(state)) {
            sendMessageToBTUtils("status", state, address);
        }
    }


    private void sendMessageToBTUtils(String command, String val, String address) {
        btUtil.receiveMessageFromService(command, val, address);
    }

    public boolean connect(final String address) {
        BluetoothGatt bluetoothGatt = btGattMap.get(address);
        if (bluetoothGatt != null) {
            // A connection still in progress is left alone and reported as started.
            if (btStateMap.get(address).equals(STATE_CONNECTING)) {
                Log.e(TAG, "已经在连接中----" + address);
                setState(STATE_CONNECTING, address);
                return true;
            }
            Log.e(TAG, "Trying to use an existing mBluetoothGatt for connection." + address);
            // Reconnects the existing BluetoothGatt, such as one left behind by stop.
            if (bluetoothGatt.connect()) {
                setState(STATE_CONNECTING, address);
                return true;
            } else {
                setState(STATE_FAILED, address);
                return false;
            }
        }

        // Uses the static adapter and activity held by BTPluginNew.
        final BluetoothDevice device = BTPluginNew.bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.e(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        bluetoothGatt = device.connectGatt(BTPluginNew.nowActivity, false, mGattCallback);
        if (bluetoothGatt == null) {
            setState(STATE_FAILED, address);
            return false;
        }
        Log.e(TAG, "Trying to create a new connection  --" + address);
        // Stored before the state is set, so a repeated connect for this address takes the reuse
        // path above.
        btGattMap.put(address, bluetoothGatt);
        if (!addressList.contains(address)) {
            addressList.add(address);
        }
        setState(STATE_CONNECTING, address);
        return true;
    }

    public List<BluetoothGattService> getSupportedGattServices(String address) {
        BluetoothGatt bluetoothGatt = btGattMap.get(address);
        // An address with no connection yields null, not an empty list.
        if (bluetoothGatt == null) return null;

        return bluetoothGatt.getServices();
    }

    /**
     * This and the next three methods do nothing for an address with no stored BluetoothGatt.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled, String address) {
        BluetoothGatt bluetoothGatt = btGattMap.get(address);
        if (bluetoothGatt != null) {
            bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        }
    }

    public void setDescriptor(BluetoothGattDescriptor descriptor, String address) {
        BluetoothGatt bluetoothGatt = btGattMap.get(address);
        if (bluetoothGatt != null) {
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, String address) {
        BluetoothGatt bluetoothGatt = btGattMap.get(address);
        if (bluetoothGatt != null) {
            bluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic, String address) {
        BluetoothGatt bluetoothGatt = btGattMap.get(address);
        if (bluetoothGatt != null) {
            bluetoothGatt.readCharacteristic(characteristic);
        }
    }


    public void stop(String address) {
        Log.e(TAG, "------stop address:" + address);
        // Failed is reported before disconnecting; the BluetoothGatt stays in btGattMap for reuse.
        setState(STATE_FAILED, address);
        BluetoothGatt bluetoothGatt = btGattMap.get(address);
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    public void stopAll() {
        // Iterates a copy so the loop is not affected if addressList changes meanwhile.
        List<String> temp = new Vector<>(addressList);
        for (String address : temp) {
            stop(address);
        }
    }
}
