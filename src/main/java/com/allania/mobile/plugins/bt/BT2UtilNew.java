/*
 * Classic Bluetooth glue between BTPluginNew and BT2ServiceNew: it finds devices, connects to them
 * one at a time and relays service events to the plugin. connectBT hands a device to
 * BT2ServiceNew, which reports back through receiveMessageFromService. A "status" event stores the
 * connected flag, may ask the device for its type, and schedules the next queued address from
 * btsNeedConnect, so connections chain 5 seconds apart. Read data is either cached as a device
 * type or forwarded. A broadcast receiver collects discovery results into the plugin's bts map
 * and, while a search is running, restarts discovery after it ends. onInit creates the service,
 * the main-thread handler and the receiver, and the delayed steps need that handler.
 */
package com.allania.mobile.plugins.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BT2UtilNew implements IBTUtilNew {
    private String TAG = "btPluginNew";
    /**
     * Created by initBTService, which onInit or connectBT calls when it is still null.
     */
    private BT2ServiceNew bt2Service = null;
    /**
     * Bound to the activity's main looper in onInit, so every delayed step (next connection, type
     * query, search restart) runs on that thread.
     */
    private Handler mHandler;

    private BPBroadcastReceiver m_bpBroadcastReceiver;

    private BTPluginNew btPluginNew;

    public BT2UtilNew(BTPluginNew btPluginNew) {
        this.btPluginNew = btPluginNew;
    }

    @Override
    public void onInit() {
        if (bt2Service == null) {
            initBTService();
        }
        Looper mainLooper = btPluginNew.nowActivity.getMainLooper();
        if (mainLooper != null) {
            mHandler = new Handler(mainLooper);
        } else {
            // Without the main looper the handler binds to the calling thread's looper.
            mHandler = new Handler();
        }
        // connectBT may have run onInit already; the receiver is registered once.
        if (m_bpBroadcastReceiver == null) {
            initBroadCast();
        }
    }

    /**
     * Takes one address from the head of btsNeedConnect after 5 s and connects it. Emptiness is
     * checked again inside the runnable because the list can change during the delay. Each status
     * event calls this again, which keeps the queue draining.
     */
    private void connectNext() {
        if (!btPluginNew.btsNeedConnect.isEmpty()) {
            //连接下一个玩具（延迟5秒钟）
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!btPluginNew.btsNeedConnect.isEmpty()) {
                        String address = btPluginNew.btsNeedConnect.get(0);
                        btPluginNew.btsNeedConnect.remove(0);
                        connectBT(address);
                    }
                }
            }, 5000);
        }
    }

    @Override
    public void receiveMessageFromService(String command, String val, final String address) {
        if ("status".equals(command)) {
            // Only STATE_CONNECTED counts as connected; any other status value stores false.
            btPluginNew.btStatus.put(address, BT2ServiceNew.STATE_CONNECTED.equals(val));
            // While searching, 1 s after a connection the device type is reported from the static
            // cache or requested with "DeviceType;". The reply comes back as read data and is
            // cached by processReadData.
            if (BT2ServiceNew.STATE_CONNECTED.equals(val) && btPluginNew.isSearchNow == true) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String message = BTPluginNew.btDeviceTypeMap.get(address);
                        if (message != null) {
                            sendMessageToPlugin("read", message, address);
                        } else {
                            btPluginNew.btUtil2.sendMessage("DeviceType;", address);
                        }
                    }
                }, 1000);
            }
            // Runs for connected and failed statuses alike, so a failed device does not stall the
            // queue.
            connectNext();
        } else {
            // Read data goes only through processReadData; the return keeps the raw value from
            // also being forwarded below.
            if ("read".equals(command)) {
                processReadData(val, address);
                return;
            }
        }
        // Status events and every command other than "read" reach the plugin unchanged.
        sendMessageToPlugin(command, val, address);
    }

    @Override
    public void sendMessageToPlugin(String command, String val, String address) {
        btPluginNew.receiveDataFromUtil(command, val, address);
    }

    @Override
    public Map<String, String> getBTs() {
        // bts holds only bonded devices whose name starts with "LVS" when this returns. Discovery
        // results are added to the same map later by the receiver.
        btPluginNew.bts.clear();
        Set<BluetoothDevice> pairedDevices = btPluginNew.bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                String address = device.getAddress();
                String name = device.getName();
                Log.e(TAG, name + "----------" + address);
                if (name != null && name.startsWith("LVS")) {
                    btPluginNew.bts.put(address, name);
                }
            }
        }
        doDiscovery();
        return btPluginNew.bts;
    }

    @Override
    public void searchBT() {
        btPluginNew.bts.clear();
        doDiscovery();
    }

    @Override
    public void doDiscovery() {
        Log.e(TAG, "doDiscovery()");
        // If we're already discovering, stop it
        if (btPluginNew.bluetoothAdapter.isDiscovering()) {
            // Discovery is cancelled first so that startDiscovery begins a fresh scan.
            btPluginNew.bluetoothAdapter.cancelDiscovery();
        }
        // Request discover from BluetoothAdapter
        btPluginNew.bluetoothAdapter.startDiscovery();
    }

    @Override
    public void connectBT(String address) {
        if (address == null || address.equals("")) {
            return;
        }
        String message = BTPluginNew.btDeviceTypeMap.get(address);
        // During a search, a device whose type is already cached is reported as "find" without
        // connecting, and the queue moves on.
        if (btPluginNew.isSearchNow && message != null) {
            sendMessageToPlugin("find", message, address);
            connectNext();
            return;
        }
        Boolean state = btPluginNew.btStatus.get(address);
        // An already connected address replays the connected status instead of reconnecting, which
        // also triggers the type query and the next queued connection.
        if (state != null && state) {
            receiveMessageFromService("status", BT2ServiceNew.STATE_CONNECTED, address);
            return;
        }
        BluetoothDevice device = btPluginNew.bluetoothAdapter.getRemoteDevice(address);
        if (bt2Service == null) {
            // onInit also creates the handler and receiver, not only the service.
            onInit();
        }
        bt2Service.connect(device);
    }

    @Override
    public void stopBT(String address) {
        if (bt2Service != null) {
            bt2Service.stop(address);
        }
    }

    @Override
    public void stopAll() {
        if (bt2Service != null) {
            bt2Service.stopAll();
        }
    }

    @Override
    public void initBTService() {
        bt2Service = new BT2ServiceNew(this);
        if (bt2Service != null) {
            bt2Service.start();
        }
    }

    @Override
    public void sendMessage(String message, String address) {
        // An empty message is skipped; getBytes uses the platform default charset.
        if (message.length() > 0) {
            Log.e(TAG, "----write message:" + message);
            byte[] send = message.getBytes();
            bt2Service.write(send, address);
        }
    }

    @Override
    public void onDestroy() {
        if (bt2Service != null) {
            bt2Service.stopAll();
        }
        Log.e(TAG, "btPluginNew onDestroy-----");
        // One unregister removes both filter registrations. There is no receiver when onInit never
        // ran, as when Bluetooth was off at start.
        if (m_bpBroadcastReceiver != null) {
            btPluginNew.nowActivity.unregisterReceiver(m_bpBroadcastReceiver);
        }
    }

    /**
     * One receiver serves both actions; onInit calls this only while it is null.
     */
    public void initBroadCast() {

        m_bpBroadcastReceiver = new BPBroadcastReceiver();
        btPluginNew.nowActivity.registerReceiver(m_bpBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        btPluginNew.nowActivity.registerReceiver(m_bpBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    private class BPBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Get the device MAC address and the name of the device.
                String name = device.getName();
                String address = device.getAddress();
                Log.e(TAG, "find------" + name + "----" + address);
                //传统蓝牙获取不到设备名的情况
                if (name == null || "null".equals(name) || "None".equals(name) || "Unknown".equals(name)) {
                    // The placeholder starts with "LVS", so unnamed devices still pass the name
                    // filter below.
                    name = "LVS-???";
                }
                // While getBTs is active, every found device is kept; otherwise only names
                // starting with "LVS".
                if (btPluginNew.isGetBTsNow || name.startsWith("LVS")) {
                    btPluginNew.bts.put(address, name);
                }

                if (btPluginNew.isGetBTsNow == true) {
                    // Each found device is sent on its own as a one-entry JSON map with no
                    // address.
                    Map<String, String> bt = new HashMap<>();
                    bt.put(address, name);
                    //回调
                    sendMessageToPlugin("getBTs", btPluginNew.mapToJson(bt), null);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                sendMessageToPlugin("findFinish", null, null);
                // The search is restarted 5 s after discovery ends. Both flags are checked again
                // in the runnable, so stopping or picking a toy during the delay cancels the
                // restart.
                if (btPluginNew.isSearchNow == true && btPluginNew.isSpecifyToy == false) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (btPluginNew.isSearchNow == true && btPluginNew.isSpecifyToy == false) {
                                btPluginNew.searchBT();
                            }
                        }
                    }, 5000);
                }
            }
        }

    }

    @Override
    public void cancelDiscovery() {
        btPluginNew.bluetoothAdapter.cancelDiscovery();
    }

    //===================================2.0和4.0获取玩具的categoryType-------------------------
    private void processReadData(String message, String address) {
        // Cached types let connectBT skip connecting to that address in later searches.
        if (isDeviceTypeMessage(message)) {
            //添加对应关系
            BTPluginNew.btDeviceTypeMap.put(address, message);
            //回调
            sendMessageToPlugin("find", message, address);
        } else {
            // An "OK;" reply, in any case, is swallowed.
            if (!"OK;".equalsIgnoreCase(message)) {
                sendMessageToPlugin("read", message, address);
            }
        }
    }

    /**
     * find() accepts the shape word:digits:word anywhere in the text. For example, "A:1:B;"
     * matches, while "OK;" does not, and neither does "abc:def:1" because its middle part is not
     * digits.
     */
    private static boolean isDeviceTypeMessage(String data) {
        Pattern pattern = Pattern.compile("\\w+:\\d+:\\w+;?");
        Matcher matcher = pattern.matcher(data);
        return matcher.find();
    }
}
