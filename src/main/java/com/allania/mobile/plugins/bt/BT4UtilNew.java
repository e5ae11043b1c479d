/*
 * Manages LE links to several devices at once for BTPluginNew, keyed by device address, through a
 * BT4ServiceNew that is created directly and never bound. Scans fill btPluginNew.bts, and while
 * BTPluginNew.isGetBTsNow is set each new device is reported to the plugin as "getBTs". While
 * BTPluginNew.isSearchNow is set, connections run one at a time. Each status result, each service
 * discovery and each cached device type schedules connectNext, which takes the next address from
 * btPluginNew.btsNeedConnect, and cancelDiscovery restarts the search when that list is empty. The
 * service reports back through receiveMessageFromService, and every result reaches the plugin
 * through sendMessageToPlugin.
 */
package com.allania.mobile.plugins.bt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;

import com.allania.mobile.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BT4UtilNew implements IBTUtilNew {

    private String TAG = "BT4UtilNew";

    /**
     * The standard Generic Access and Generic Attribute service UUIDs, skipped in
     * displayGattServices together with Device Information.
     */
    private static final String GACC_SERVICE = "00001800-0000-1000-8000-00805f9b34fb";
    private static final String GATT_SERVICE = "00001801-0000-1000-8000-00805f9b34fb";

    // 定义Device Information Service常量
    private static final String Device_Information_Service = "0000180a-0000-1000-8000-00805f9b34fb";

    /**
     * Filled per address by displayGattServices. sendMessage drops a message for an address that
     * has no entry yet.
     */
    private Map<String, BluetoothGattCharacteristic> writeCharacteristicMap = new HashMap<>();
    private Map<String, BluetoothGattCharacteristic> readCharacteristicMap = new HashMap<>();

    /**
     * Static and created lazily by initHandler, so every instance posts delayed tasks to the same
     * main-thread handler.
     */
    private static Handler mHandler;
    private boolean mScanning;

    private BT4ServiceNew bt4Service;
    private BTPluginNew btPluginNew;

    public BT4UtilNew(BTPluginNew btPluginNew){
        this.btPluginNew = btPluginNew;
    }


    @Override
    public void onInit() {
        final BluetoothManager bluetoothManager =
                (BluetoothManager) BTPluginNew.nowActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        BTPluginNew.bluetoothAdapter = bluetoothManager.getAdapter();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        initHandler();

        if(bt4Service==null){
            initBTService();
        }
    }

    /**
     * Prefers the main looper and falls back to the calling thread's looper. Callers invoke it
     * before every post because the static handler may still be null.
     */
    private void initHandler(){
        if(mHandler==null){
            Looper looper = BTPluginNew.nowActivity.getMainLooper();
            if (looper != null) {
                mHandler = new Handler(looper);
            }else{
                mHandler = new Handler();
            }
        }
    }

    @Override
    public void initBTService() {
        // Created synchronously, so the service is usable right after onInit without waiting for a
        // binding.
        bt4Service = new BT4ServiceNew(this);
    }

    @Override
    public Map<String, String> getBTs() {
        searchBT();
        return null;
    }

    @Override
    public void searchBT() {
        doDiscovery();
    }

    @Override
    public void doDiscovery() {
        scanLeDevice(true);
    }

    @Override
    public void cancelDiscovery() {
        Log.e(TAG, "cancelDiscovery");
        scanLeDevice(false);
        // With nothing left to connect and search mode on, a new scan starts after 3 seconds.
        // isSearchNow is checked again when the task runs, so switching search off in between
        // stops the loop.
        if(btPluginNew.btsNeedConnect.isEmpty()&&BTPluginNew.isSearchNow){
            initHandler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(BTPluginNew.isSearchNow)
                        btPluginNew.searchBT();
                }
            }, 3000);
        }
    }

    @Override
    public void connectBT(final String address) {
        if(bt4Service!=null){
            final String deviceTypeMessage = BTPluginNew.btDeviceTypeMap.get(address);
            // A device whose type is already cached is reported as "find" without reconnecting,
            // and the queue moves on.
            if (BTPluginNew.isSearchNow && deviceTypeMessage != null) {// device type already known
                sendMessageToPlugin("find", deviceTypeMessage, address);
                connectNext();
            } else {
                Boolean status = BTPluginNew.btStatus.get(address);
                if (status != null && status) {//如果已连接，则无需再连接一次
                    // An already connected device is reported through receiveMessageFromService,
                    // which also advances the queue in search mode.
                    receiveMessageFromService("status", BT4ServiceNew.STATE_CONNECTED, address);
                } else {
                    // The connect runs on a new thread, so the caller does not block on it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            bt4Service.connect(address);
                        }
                    }).start();
                }
            }
        }
    }

    @Override
    public void stopBT(String address) {
        if(bt4Service!=null)
            bt4Service.stop(address);
    }

    @Override
    public void stopAll() {
        if(bt4Service!=null)
            bt4Service.stopAll();
    }

    @Override
    public void sendMessage(String message, String address) {
        BluetoothGattCharacteristic writeCharacteristic = writeCharacteristicMap.get(address);
        if(writeCharacteristic!=null){
            Log.e(TAG, "send message:"+message+"--"+address);
            writeCharacteristic.setValue(message);
            bt4Service.writeCharacteristic(writeCharacteristic, address);
        }
    }

    private void connectNext() {
        // Connections are spaced 5 seconds apart. The list is checked again when the task runs,
        // and it is consumed from the head.
        if (!btPluginNew.btsNeedConnect.isEmpty()) {
            initHandler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!btPluginNew.btsNeedConnect.isEmpty()) {
                        String addressNew = btPluginNew.btsNeedConnect.get(0);
                        btPluginNew.btsNeedConnect.remove(0);
                        connectBT(addressNew);
                    }
                }
            }, 5000);
        }
    }

    @Override
    public void receiveMessageFromService(String type, String content, final String address) {
        if("status".equals(type)){
            // Only STATE_CONNECTED counts as connected; any other status value stores false.
            BTPluginNew.btStatus.put(address, BT4ServiceNew.STATE_CONNECTED.equals(content));
            if(BTPluginNew.isSearchNow){
                connectNext();
            }
            sendMessageToPlugin(type, content, address);
        }else if ("findService".equals(type)) {
            // Once services are found the device counts as connected, even before the delayed
            // status message below is sent.
            displayGattServices(bt4Service.getSupportedGattServices(address), address);
            BTPluginNew.btStatus.put(address, true);
            initHandler();
            // Two seconds later, in search mode, the cached type is reported and the queue
            // advances. A connected status is sent to the plugin in every case.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(BTPluginNew.isSearchNow){
                        String deviceTypeMessage = BTPluginNew.btDeviceTypeMap.get(address);
                        if(deviceTypeMessage!=null){
                            sendMessageToPlugin("read", deviceTypeMessage, address);
                        }
                        connectNext();
                    }
                    sendMessageToPlugin("status", BT4ServiceNew.STATE_CONNECTED, address);
                }
            }, 2000);
        } else if("read".equals(type)){
            processReadData(content, address);
        }
    }

    @Override
    public void sendMessageToPlugin(String type, String content, String address) {
        btPluginNew.receiveDataFromUtil(type, content, address);
    }

    @Override
    public void onDestroy() {
        if(bt4Service!=null)
            bt4Service.stopAll();
        // Only the write map is cleared here. Device type and status caches in BTPluginNew are
        // left as they are.
        writeCharacteristicMap.clear();
    }

    /**
     * Start or stop scanning Bluetooth devices. Found devices are reported to mLeScanCallback;
     * the scan runs until it is stopped.
     * 每次扫描完，map中不保存上次扫描结果
     * @param enable
     */
    private void scanLeDevice(final boolean enable) {
        // A call made while a scan is running does nothing, so bts is not cleared mid-scan.
        if (enable&&!mScanning) {
            btPluginNew.bts.clear();
            initHandler();
            mScanning = true;
            BTPluginNew.bluetoothAdapter.startLeScan(mLeScanCallback);
        } else if (!enable) {
            if(mScanning){
                mScanning = false;
                // mScanning is already false, so an exception from stopLeScan is only printed.
                try{
                    BTPluginNew.bluetoothAdapter.stopLeScan(mLeScanCallback);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    String deviceName = device.getName();
                    String deviceAddress = device.getAddress();
                    if(!btPluginNew.bts.containsKey(deviceAddress)){
                        // Example with isGetBTsNow false: "LVS-A1" is stored here and again below.
                        // A null name skips this step, becomes "LVS-???" and is still stored
                        // below, because the placeholder starts with "LVS". With isGetBTsNow true,
                        // every device is stored and reported.
                        if(!BTPluginNew.isGetBTsNow&&deviceName!=null&&deviceName.startsWith("LVS-")){//将已扫描到的Lovense设备保存到缓存中
                            btPluginNew.bts.put(deviceAddress, deviceName);
                        }
                        if(Utils.isEmpty(deviceName)||"none".equalsIgnoreCase(deviceName)||"unknown".equalsIgnoreCase(deviceName)){
                            deviceName = "LVS-???";
                        }
                        if(BTPluginNew.isGetBTsNow||deviceName.startsWith("LVS")){
                            btPluginNew.bts.put(deviceAddress, deviceName);
                        }
                        if(BTPluginNew.isGetBTsNow){//将已扫描到的所有蓝牙设备发送给APP
                            Map<String, String> btMap = new HashMap<>();
                            btMap.put(deviceAddress, deviceName);
                            sendMessageToPlugin("getBTs", BTPluginNew.mapToJson(btMap), null);
                        }
                    }
                }
            };

    /**
     * Pick the notify, write and read characteristics, enable notification and ask for the device type.
     *
     * @param gattServices
     */
    private void displayGattServices(List<BluetoothGattService> gattServices, final String address) {
        //如果设备未连接Gatt服务，直接返回
        if (gattServices == null) return;
        Log.e(TAG, "gattServices.size()"+gattServices.size());
        for (BluetoothGattService gattService : gattServices) {
            String gattServiceUUID = gattService.getUuid().toString().toLowerCase();
            // Device Information is the standard 0x180A service and is skipped like the two
            // generic services.
            if(GACC_SERVICE.equals(gattServiceUUID)
                    ||GATT_SERVICE.equals(gattServiceUUID)
                    ||Device_Information_Service.equals(gattServiceUUID)){
                continue;
            }
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            BluetoothGattCharacteristic readCharacteristic = null;
            BluetoothGattCharacteristic notifyCharacteristic = null;
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                int charaProp = gattCharacteristic.getProperties();
                // Notify or indicate takes precedence. A characteristic that can also write is
                // used only for notification, and the later branches see only characteristics
                // without those bits.
                if ((charaProp & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE)) > 0) {
                    notifyCharacteristic = gattCharacteristic;
                } else if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
                        || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                    // Keyed only by address, so a write characteristic in a later service replaces
                    // one found earlier.
                    writeCharacteristicMap.put(address, gattCharacteristic);
                } else if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                    readCharacteristic = gattCharacteristic;
                    readCharacteristicMap.put(address, readCharacteristic);
                    // A read request goes out at once for each readable characteristic, and its
                    // value comes back as a "read" event from the service.
                    bt4Service.readCharacteristic(readCharacteristic, address);
                }
            }
            if (notifyCharacteristic != null) {
                bt4Service.setCharacteristicNotification(notifyCharacteristic, true, address);
                // Uses the descriptor UUID constant defined in BT4Service.
                BluetoothGattDescriptor clientConfig = notifyCharacteristic.getDescriptor(UUID.fromString(BT4Service.NOTIFY_DESCRIPTOR_UUID_STR));
                if (clientConfig != null) {
                    clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    bt4Service.setDescriptor(clientConfig, address);
                }
            }
            // This check runs for each service that has a read or notify characteristic, so a
            // device with several such services gets several delayed type queries.
            if((readCharacteristic != null||notifyCharacteristic != null)&&BTPluginNew.isSearchNow){
                initHandler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String deviceTypeMessage = BTPluginNew.btDeviceTypeMap.get(address);
                        if(deviceTypeMessage!=null){
                            sendMessageToPlugin("read", deviceTypeMessage, address);
                        }else{
                            sendMessage("DeviceType;", address);
                        }
                    }
                }, 2000);
            }
        }
    }

    /**
     * Handle a message received from the device: a device type message is cached and
     * reported as "find", other messages except "OK;" are reported as "read".
     *
     * @param readMessage
     *            data.
     */
    private void processReadData(String readMessage, String address) {
        // A matching reply is cached, so later searches in connectBT and the findService handler
        // can report the type without asking again.
        if(isDeviceTypeMessage(readMessage)){
            BTPluginNew.btDeviceTypeMap.put(address, readMessage);
            sendMessageToPlugin("find", readMessage, address);
        }else if (!"OK;".equalsIgnoreCase(readMessage)){
            sendMessageToPlugin("read", readMessage, address);
        }
    }

    /**
     * find matches anywhere in the message. For example, "A1:12:BC;" and "xA:3:B" match, while
     * "A:x:B" does not because the middle field must be digits. The pattern is compiled on every
     * call.
     */
    private static boolean isDeviceTypeMessage(String message) {
        // 定义正则表达式模式
        Pattern pattern = Pattern.compile("\\w+:\\d+:\\w+;?");
        // 创建匹配器
        Matcher matcher = pattern.matcher(message);
        // whether the pattern occurs anywhere in the message
        return matcher.find();
    }

}
