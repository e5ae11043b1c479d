/*
 * Runs a single Bluetooth LE link for a Cordova plugin through a bound BT4Service: it scans for
 * devices, binds the service, connects to one address and talks to the device through one write
 * characteristic and one notify characteristic. Scan results go into bts and, when
 * BTPlugin.getBTsCallback is set, to the JavaScript side one device at a time. Service events
 * arrive as broadcasts at mGattUpdateReceiver. It answers the connect and disconnect callbacks,
 * picks characteristics after service discovery and routes incoming text through displayData.
 * initBTPlugin sets BTPlugin.mBluetoothAdapter and mHandler, and both scanning and the delayed
 * connect path use them, so onInit has to run first.
 */
package com.allania.mobile.plugins.bt;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;

/**
 * The LE scan API and the GATT classes used here need API level 18, which this annotation
 * declares.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BT4Util implements IBTUtil {

    /**
     * The standard Generic Access and Generic Attribute service UUIDs. displayGattServices skips
     * them because they hold no device data characteristics.
     */
    private static final String GACC_SERVICE = "00001800-0000-1000-8000-00805f9b34fb";
    private static final String GATT_SERVICE = "00001801-0000-1000-8000-00805f9b34fb";
    /**
     * In milliseconds, and measured against SystemClock.uptimeMillis, so time spent in deep sleep
     * does not count toward it.
     */
    private static final long SCAN_PERIOD = 5000;

    private String TAG = "BTPlugin";

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onDestroy. connectBT,
     * stopBT and onResume check it for null.
     */
    private BT4Service mBluetoothLeService;
    /**
     * True from startLeScan until a stop, so cancelDiscovery calls stopLeScan only while a scan
     * runs.
     */
    private boolean mScanning;

    private String mDeviceName;
    /**
     * The address to connect to once the service is bound. onServiceConnected uses it, onResume
     * reconnects to it, and doDiscovery clears it.
     */
    private String mDeviceAddress;

    /**
     * Created in initBTPlugin only when an adapter exists, and bound to the looper of the thread
     * that called it.
     */
    private Handler mHandler;
    private Activity nowActivity = null;

    private Map<String ,String > searchBTsMap = new HashMap<>();

    /**
     * Chosen in displayGattServices. sendMessage does nothing while writeCharacteristic is null.
     */
    private BluetoothGattCharacteristic readCharacteristic,writeCharacteristic;

    public BT4Util(Activity nowActivity) {
        this.nowActivity = nowActivity;
    }

    /**
     * The scan is asynchronous, so the map is usually empty or partial on return. It is the same
     * object that onLeScan fills later.
     */
    @Override
    public Map<String, String> getBTs() {
        bts.clear();
        doDiscovery();
        return bts;
    }

    @Override
    public void searchBT(boolean search, List<String> excludeBts) {
        doDiscovery();
    }

    @Override
    public void doDiscovery() {
        // Cleared so that a service binding during the scan does not auto-connect to the previous
        // device in onServiceConnected.
        mDeviceAddress = null;
        scanLeDevice(true);
    }

    @Override
    public void connectBT(final String address) {
        if(mBluetoothLeService==null){
            initBTService(false);
            // Binding is asynchronous. The connect runs 2 seconds later; if the service is not
            // bound by then, onServiceConnected connects to mDeviceAddress.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDeviceAddress = address;
                    if (mBluetoothLeService != null)
                        mBluetoothLeService.connect(address);
                }
            }, 2000);
        }else{
            mDeviceAddress = address;
            mBluetoothLeService.connect(address);
        }
    }

    @Override
    public void stopBT() {
        // Only disconnects the device. The service stays bound, so a later connectBT can reuse it
        // at once.
        if(mBluetoothLeService!=null)
            mBluetoothLeService.disconnect();
    }

    @Override
    public void initBTPlugin() {
        final BluetoothManager bluetoothManager =
                (BluetoothManager) nowActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        // Stored in a static BTPlugin field, which scanLeDevice reads as well.
        BTPlugin.mBluetoothAdapter = bluetoothManager.getAdapter();

        if (BTPlugin.mBluetoothAdapter == null) {
            Toast.makeText(nowActivity, "Bluetooth is not available,you can not connect to Allania toys!",
                    Toast.LENGTH_LONG).show();
        } else{
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            // Tasks posted here, such as the scan stop, the delayed connect and the device type
            // query, run on the thread that called initBTPlugin.
            mHandler = new Handler();
            if (!BTPlugin.mBluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The result comes back through the activity's onActivityResult with request code
                // REQUEST_ENABLE_BT. The service is not bound in this branch.
                nowActivity.startActivityForResult(enableIntent, BTPlugin.REQUEST_ENABLE_BT);
            } else if(mBluetoothLeService==null){
                initBTService(false);
            }
        }
    }

    @Override
    public void initBTService(boolean delay) {
        Intent gattServiceIntent = new Intent(nowActivity, BT4Service.class);
        nowActivity.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void sendMessage(String message) {
        if(writeCharacteristic!=null){
            Log.d(TAG, "send message:"+message);
            // The text goes out as the characteristic's value in one write, with no framing added
            // here. Callers include their own terminator, as in "DeviceType;".
            writeCharacteristic.setValue(message);
            mBluetoothLeService.writeCharacteristic(writeCharacteristic);
        }
    }

    @Override
    public void onInit() {
        // The adapter and handler are set up before the receiver is registered, so broadcasts that
        // arrive early find a ready object.
        initBTPlugin();
        initBroadCast();
    }

    @Override
    public void onDestroy() {
        // Unbinding does not call onServiceDisconnected, so the field is cleared here. A service
        // that was never bound, as when Bluetooth was off at start, can't be unbound.
        try {
            nowActivity.unbindService(mServiceConnection);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "service not bound");
        }
        mBluetoothLeService = null;
        // Unregisters the receiver that onInit or onResume registered.
        onPause();
    }

    @Override
    public void initBroadCast() {
        nowActivity.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    public void cancelDiscovery() {
        scanLeDevice(false);
    }

    @Override
    public void onResume() {
        // Paired with onPause. A bound service is asked to reconnect to the last chosen address
        // when the activity returns.
        nowActivity.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        if (mBluetoothLeService != null) {
            final boolean result = mBluetoothLeService.connect(mDeviceAddress);
            Log.d(TAG, "Connect request result=" + result);
        }
    }

    @Override
    public void onPause() {
        nowActivity.unregisterReceiver(mGattUpdateReceiver);
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    String deviceName = device.getName();
                    String deviceAddress = device.getAddress();
                    Log.d(TAG,deviceName+"----------"+deviceAddress);
                    // Each address is reported once until getBTs clears bts, after which every
                    // device can be reported again.
                    if(!bts.containsKey(deviceAddress)){
                        if(deviceName==null)
                            deviceName = "LVS-???";
                        bts.put(deviceAddress, deviceName);
                        if(BTPlugin.getBTsCallback!=null){
                            Map<String, String> btMap = new HashMap<>();
                            btMap.put(deviceAddress, deviceName);
                            PluginResult toyList = new PluginResult(PluginResult.Status.OK, BTPlugin.toJson(btMap));
                            // Keeping the callback lets the same JavaScript callback receive each
                            // later device.
                            toyList.setKeepCallback(true);
                            BTPlugin.getBTsCallback.sendPluginResult(toyList);
                        }
                    }
                }
            };

    /**
     * Code to manage Service lifecycle.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast works only because BT4Service returns its in-process LocalBinder.
            mBluetoothLeService = ((BT4Service.LocalBinder) service).getService();
            // If initialize fails, the service stays bound but no connect is attempted.
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            } else if (mDeviceAddress != null) {
                mBluetoothLeService.connect(mDeviceAddress);
            }
            Log.d(TAG,"service binded;");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            Log.d(TAG,"service unbinded;");
        }
    };

    /**
     * Scan Bluetooth devices. It is an asynchronous method; found devices are reported
     * to mLeScanCallback and the scan stops automatically after SCAN_PERIOD (5 seconds).
     *
     * @param enable
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // The stop is posted before the scan starts, so every enabled scan ends after
            // SCAN_PERIOD even if cancelDiscovery is never called. A new scan replaces the stop
            // task of the one before.
            mHandler.removeCallbacksAndMessages(mLeScanCallback);
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    BTPlugin.mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }, mLeScanCallback, SystemClock.uptimeMillis() + SCAN_PERIOD);
            mScanning = true;
            BTPlugin.mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            if(mScanning){
                mScanning = false;
                BTPlugin.mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    /**
     * BroadcastReceiver for receiving the data from service.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                // connectBTCallback fires once. It is nulled after success, so later reconnects do
                // not answer it again.
                BTPlugin.connectCount = 0;
                if(BTPlugin.connectBTCallback!=null){
                    BTPlugin.connectBTCallback.success(BTPlugin.mConnectedDeviceAddress);
                    BTPlugin.connectBTCallback = null;
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                if (BTPlugin.disConnectedBTCallback != null) {
                    // The disconnect callback is kept for repeated events. The connected name and
                    // address are cleared only when this callback is set.
                    PluginResult disconnectBack = new PluginResult(PluginResult.Status.OK, BTPlugin.mConnectedDeviceAddress);
                    disconnectBack.setKeepCallback(true);
                    BTPlugin.disConnectedBTCallback.sendPluginResult(disconnectBack);
                    BTPlugin.mConnectedDeviceName = null;
                    BTPlugin.mConnectedDeviceAddress = null;
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Service discovery is the point where the read and write characteristics can be
                // chosen.
                displayGattServices(mBluetoothLeService.getSupportedGattServices());
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                displayData(intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));
            }
        }
    };

    /**
     * Handle a message received from the Allania device: a device type message
     * answers the search callback, other messages except "OK" go to the read callback.
     *
     * @param readMessage
     *            data.
     */
    private void displayData(String readMessage) {
        // The last character is taken as a terminator and dropped. For example, "ToyA:3:0082;"
        // becomes "ToyA:3:0082", which splits into deviceType "ToyA", version "3" and mac "0082".
        if (readMessage != null && readMessage.length() > 0) {
            Log.d(TAG, readMessage);
            String s = readMessage.substring(0, readMessage.length()-1);
            if(s.startsWith("Toy")){
                String[] arr = s.split(":");
                // A device type reply with fewer than three colon-separated fields is ignored.
                if (arr.length < 3) {
                    return;
                }
                Map<String, String> map = new HashMap<String, String>();
                map.put("id", BTPlugin.mConnectedDeviceAddress);
                map.put("name", BTPlugin.mConnectedDeviceName);
                map.put("deviceType", arr[0]);
                map.put("version", arr[1]);
                map.put("mac", arr[2]);
                JSONObject obj = new JSONObject(map);
                // searchBTCallback answers once and is then cleared, so repeated device type
                // replies reach no one.
                if(BTPlugin.searchBTCallback!=null){
                    BTPlugin.searchBTCallback.success(obj.toString());
                    BTPlugin.searchBTCallback = null;
                }
            }else if (!s.startsWith("OK")){
                if(BTPlugin.readBTCallback!=null){
                    PluginResult readBack = new PluginResult(PluginResult.Status.OK, BTPlugin.mConnectedDeviceAddress+"=="+s);
                    readBack.setKeepCallback(true);
                    BTPlugin.readBTCallback.sendPluginResult(readBack);
                }
            }
        }
    }

    /**
     * Pick the read and write characteristics, enable notification and ask for the device type.
     *
     * @param gattServices
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        //如果设备未连接Gatt服务，直接返回
        if (gattServices == null) return;
        Log.d(TAG, "gattServices.size()"+gattServices.size());
        for (BluetoothGattService gattService : gattServices) {
            // Lowercased to match the lowercase UUID constants.
            String gattServiceUUID = gattService.getUuid().toString().toLowerCase();
            if(GACC_SERVICE.equals(gattServiceUUID)||GATT_SERVICE.equals(gattServiceUUID)){
                continue;
            }
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            // Reset for each service, while writeCharacteristic is not. The write characteristic
            // kept is the last match across all services.
            readCharacteristic = null;
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                int charaProp = gattCharacteristic.getProperties();
                // Only exact property values are matched, so a characteristic with any other bit
                // set besides one of these is not picked.
                if (charaProp == BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) {
                    writeCharacteristic = gattCharacteristic;
                } else if(charaProp == BluetoothGattCharacteristic.PROPERTY_NOTIFY){
                    readCharacteristic = gattCharacteristic;
                }
            }
            // readCharacteristic is reset per service, so this block runs only for the service
            // that holds the notify characteristic.
            if (readCharacteristic != null) {
                // Notification is enabled locally and the client configuration descriptor is
                // written, so the device starts sending and Android delivers the values.
                mBluetoothLeService.setCharacteristicNotification(readCharacteristic, true);
                BluetoothGattDescriptor clientConfig = readCharacteristic.getDescriptor(UUID.fromString(BT4Service.NOTIFY_DESCRIPTOR_UUID_STR));
                if (clientConfig != null) {
                    clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mBluetoothLeService.setDescriptor(clientConfig);
                }
                // After 2 seconds the device is asked for its type. The reply comes back through
                // displayData's "Toy" branch and answers searchBTCallback.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendMessage("DeviceType;");
                    }
                }, 2000);
            }
        }
    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        // Lists the same four actions that mGattUpdateReceiver checks in onReceive.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

}
