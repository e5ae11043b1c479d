/*
 * Cordova bridge that can link several toys at once, each by address, through a classic helper
 * (BT2UtilNew) and, where the device supports Bluetooth LE, an LE helper (BT4UtilNew). Every reply
 * to the web side goes through one kept-open callback, dataCallback, as JSON {type, data, uuid};
 * helpers report back through receiveDataFromUtil. connectBT records which helper each address
 * uses in btVersion, and writes later route by that record. A discovery scans for searchTime, then
 * a timer thread builds a priority queue from bts and connects its head.
 */
package com.allania.mobile.plugins.bt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class  BTPluginNew extends CordovaPlugin {
    private static final String TAG = "BTPluginNew";

    // Intent request codes
    public static final int REQUEST_ENABLE_BT = 2;

    // Message types sent to the web side
    public static final String MESSAGE_TYPE_BT_READ = "read";
    public static final String MESSAGE_TYPE_BT_STATUS = "status";
    public static final String MESSAGE_TYPE_BT_FOUND = "find";
    public static final String MESSAGE_TYPE_GETBTS = "getBTs";
    public static final String MESSAGE_TYPE_DISCOVERY_FINISH = "findFinish";
    public static final String MESSAGE_TYPE_TOAST = "toast";
    public static final String MESSAGE_TYPE_FIND_SERVICE = "findService";

    // Actions called from the web side
    private static final String ACTION_DISCOVERY = "discovery";
    private static final String ACTION_CANCELDISCOVERY = "cancelDiscovery";
    private static final String ACTION_GETBTS = "getBTs";
    private static final String ACTION_CONNECT = "connect";
    private static final String ACTION_DISCONNECT = "disconnect";
    private static final String ACTION_DISCONNECT_ALL = "disconnectAll";
    private static final String ACTION_WRITE = "write";
    private static final String ACTION_INITLISTENER = "initListener";

    /**
     * Static fields are shared by every instance; a later initialize overwrites the activity,
     * adapter and helpers.
     */
    public static Activity nowActivity = null;

    /**
     * The single channel for all outgoing messages; while it is null, sendMessage drops them.
     */
    public static CallbackContext dataCallback;

    public static BluetoothAdapter bluetoothAdapter = null;

    /**
     * Address to name of devices seen in the current search. It is read on the timer thread, and
     * as a ConcurrentHashMap it refuses null keys and values.
     */
    public Map<String, String> bts = new ConcurrentHashMap<>();
    /**
     * Connect queue built by the search timer; as a Vector, each single operation is synchronized.
     */
    public List<String> btsNeedConnect = new Vector<>();
    public List<String> excludeBts = new ArrayList<>();

    //是否主动扫描
    public static boolean isSearchNow = false;
    //是否单独获取toys
    public static boolean isGetBTsNow = false;
    //是否连接指定toy
    public static boolean isSpecifyToy = false;
    /**
     * Scan window in milliseconds before the timer task runs; static, so a change applies to every
     * later search.
     */
    public static int searchTime = 3000;

    public static Map<String, String> btDeviceTypeMap = new HashMap<>();

    public static Map<String, Boolean> btStatus = new HashMap<>();
    public static boolean supportBT4 = false;
    public static IBTUtilNew btUtil2 = null;
    public static IBTUtilNew btUtil4 = null;

    public static String nowToyAddress;

    /**
     * Address to helper version, 2 or 4, written by connectBT; writeOrder and the write action
     * route by it.
     */
    public static Map<String, Integer> btVersion = new ConcurrentHashMap<>();
    Timer timer;
    /**
     * Sends to nowToyAddress, the address last reported with status data "2". The LE helper is
     * used only when LE is supported and the address was recorded as 4; otherwise the classic
     * helper is used.
     */
    public static void writeOrder(String order){

        if (supportBT4 && (4 == btVersion.get(nowToyAddress))){
            btUtil4.sendMessage(order, nowToyAddress);
        }else{
            btUtil2.sendMessage(order, nowToyAddress);
        }

    }

    /**
     * Every action that passes the adapter check ends in true, unknown names included. While no
     * dataCallback exists, the call's own callback becomes it instead of being answered, so the
     * first call of any kind opens the message channel.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        Log.e(TAG, "------action:--" + action + "----" + (args.isNull(0) ? "" : args.get(0)));

        // With no adapter or Bluetooth off, a toast message with data "1" is sent (only if a
        // channel exists) and Cordova gets false.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            sendMessage(MESSAGE_TYPE_TOAST, "1", null);
            return false;
        }

        // Each call resets the search flags and empties bts and the connect queue, whatever the
        // action; a write during a search window can leave the timer nothing to connect.
        isSearchNow = false;
        isGetBTsNow = false;
        isSpecifyToy = false;
        btsNeedConnect.clear();
        bts.clear();

        // initListener always replaces dataCallback and returns before the final callback
        // handling.
        if(action.equals(ACTION_INITLISTENER)){
            dataCallback = callbackContext;
            return true;
        }else if (action.equals(ACTION_DISCOVERY)) {
            // isSearchNow stays true until the next execute call resets it, and that is what lets
            // the timer keep rescanning.
            isSearchNow = true;
            String connectAddress = args.isNull(0) ? null : args.getString(0);
            if (connectAddress != null && !"".equals(connectAddress)) {
                isSpecifyToy = true;
                // With an address, no scan is started; the adapter's name for that device chooses
                // the helper in connectBT.
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(connectAddress);
                connectBT(connectAddress, device.getName());
                Log.e(TAG, "connect to specified BT:" + connectAddress);
            } else {
                searchBT();
            }
        } else if (action.equals(ACTION_CANCELDISCOVERY)) {
            // Cancels on whichever helpers exist; both can exist once connectBT has created the
            // classic helper lazily.
            if (null != btUtil2)
                btUtil2.cancelDiscovery();
            if (null != btUtil4)
                btUtil4.cancelDiscovery();
        } else if (action.equals(ACTION_CONNECT)) {
            String address = (String) args.get(0);
            String version = args.getString(1);
            // The version argument becomes a name for connectBT. "4" gives LVS-A004, which goes to
            // the classic helper as version 2. Anything else gives LVS-A002, which goes to the LE
            // helper when LE is supported.
            connectBT(address, "4".equals(version) ? "LVS-A004" : "LVS-A002");
        } else if (action.equals(ACTION_DISCONNECT)) {
            // No address stops every link on both helpers, as disconnectAll does; an address stops
            // that link on each helper.
            String address = args.isNull(0) ? null : args.getString(0);
            if (null == address){
                if (null != btUtil2)
                    btUtil2.stopAll();
                if (null != btUtil4)
                    btUtil4.stopAll();
            } else {
                if (null != btUtil2)
                    btUtil2.stopBT(address);
                if (null != btUtil4)
                    btUtil4.stopBT(address);
            }
        } else if (action.equals(ACTION_DISCONNECT_ALL)) {
            if (null != btUtil2)
                btUtil2.stopAll();
            if (null != btUtil4)
                btUtil4.stopAll();
        } else if (action.equals(ACTION_WRITE)) {
            final String address = (String) args.get(0);
            final String msg = (String) args.get(1);
            // Routing needs the address recorded in btVersion by an earlier connectBT; 4 selects
            // the LE helper and anything else the classic one.
            if (4 == btVersion.get(address))
                btUtil4.sendMessage(msg, address);
            else
                btUtil2.sendMessage(msg, address);
        } else if (action.equals(ACTION_GETBTS)) {
            isGetBTsNow = true;

            // Lists from the LE helper when LE is supported, else from the classic helper;
            // mapToJson turns a null map into data "".
            if (supportBT4)
                sendMessage(MESSAGE_TYPE_GETBTS, mapToJson(btUtil4.getBTs()), null);
            else
                sendMessage(MESSAGE_TYPE_GETBTS, mapToJson(btUtil2.getBTs()), null);
        }

        if (dataCallback == null) {
            dataCallback = callbackContext;
        } else {
            callbackContext.success();
        }

        return true;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // initialize must run before execute: it sets the activity, helpers and adapter used
        // there.
        nowActivity = this.cordova.getActivity();
        Log.e(TAG, "BTPluginNew initialize-----");

        // 判断是否支持蓝牙4.0
        if (nowActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.e(TAG, "支持蓝牙4.0");
            // Only one helper is created here; connectBT may add the classic one later even on LE
            // devices.
            supportBT4 = true;

            btUtil4 = new BT4UtilNew(this);
        } else {
            Log.e(TAG, "不支持蓝牙4.0，走蓝牙2.0");
            supportBT4 = false;

            btUtil2 = new BT2UtilNew(this);
        }

        //获取系统默认蓝牙适配器
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // With no adapter, a toast message with data "3" is sent; it reaches the web side only
            // if a static dataCallback was already set.
            sendMessage(MESSAGE_TYPE_TOAST, "3", null);
        } else {
            // If Bluetooth is on, the helper initialises now; otherwise the system prompt starts
            // and onInit waits for onActivityResult.
            if (bluetoothAdapter.isEnabled()) {
                if (null != btUtil2)
                    btUtil2.onInit();
                if (null != btUtil4)
                    btUtil4.onInit();
            } else {
                //请求用户开启蓝牙
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                this.cordova.startActivityForResult(this, enableIntent, REQUEST_ENABLE_BT);
            }
        }
    }

    /**
     * Picks the helper by device name and records it in btVersion before connecting. The exact
     * names LVS-A004 and LVS-B004 use the classic helper (version 2), creating and initialising it
     * on first use. Any other name, null included, uses the LE helper with version 4 when LE is
     * supported, else the classic helper with version 2.
     */
    private void connectBT(String address, String name) {

        Log.e(TAG, "连接--" + name + "---" + address);

        if ("LVS-A004".equals(name) || "LVS-B004".equals(name)) {
            btVersion.put(address, 2);
            if(null == btUtil2 ){
                btUtil2 = new BT2UtilNew(this);
                btUtil2.onInit();
            }
            btUtil2.connectBT(address);
        } else {
            if (supportBT4) {
                btVersion.put(address, 4);

                btUtil4.connectBT(address);
            } else {
                btVersion.put(address,2);

                btUtil2.connectBT(address);
            }
        }
    }

    /**
     * Only one search timer is live, since a new search first cancels the pending one. The scan
     * runs on the LE helper if supported, else on the classic one; the task stops both after
     * searchTime.
     */
    protected void searchBT() {

        if(null != timer) {
            timer.cancel();
            timer = null;
        }
        // A non-daemon timer thread; onDestroy cancels it.
        timer = new Timer();

        if (supportBT4)
            btUtil4.searchBT();
        else
            btUtil2.searchBT();

        TimerTask task = new TimerTask() {
            @Override
            public void run() {

                if (null != btUtil4)
                    btUtil4.cancelDiscovery();
                if (null != btUtil2)
                    btUtil2.cancelDiscovery();

                // When no devices were found the search ends with no rescan.
                if (bts.isEmpty())
                    return;
                Set<String> addressSet = bts.keySet();

                List<String> nameList = new ArrayList<String>();
                List<String> addressList = new ArrayList<String>();
                for (String s : addressSet) {
                    addressList.add(s);
                    nameList.add(bts.get(s));
                }

                String nameTemp;
                for (int i = 0; i < nameList.size(); i++) {
                    // Underscores count as dashes only for matching, so LVS_A1 is treated as
                    // LVS-A1; names not starting LVS- are skipped.
                    nameTemp = nameList.get(i).replace("_", "-");
                    if (nameTemp.startsWith("LVS-")) {
                        // Priority prefixes A, B, C, Z and S go to the front, so among them the
                        // last one seen is tried first; other names are appended. Names LVS-Q1,
                        // LVS-A2 and LVS-B3, seen in that order, queue as B3, A2, Q1.
                        if (nameTemp.startsWith("LVS-A") || nameTemp.startsWith("LVS-B") || nameTemp.startsWith("LVS-C") || nameTemp.startsWith("LVS-Z")|| nameTemp.startsWith("LVS-S"))
                            btsNeedConnect.add(0, addressList.get(i));//蓝牙优先连接
                        else
                            btsNeedConnect.add(addressList.get(i));
                    }
                }

                if (!btsNeedConnect.isEmpty()) {
                    // Only the head is connected now, and the rest stay in btsNeedConnect.
                    // connectBT gets the name as stored, with any underscores unchanged.
                    String address = btsNeedConnect.get(0);
                    btsNeedConnect.remove(0);
                    String name = bts.get(address);

                    connectBT(address, name);
                } else {
                    // With no LVS- names, a search that is still current rescans, but only when
                    // the LE helper exists.
                    if (null != btUtil4 && isSearchNow) {
                        searchBT();
                    }
                }
            }
        };
        timer.schedule(task, searchTime);
    }

    /**
     * Wraps type, data and address into one JSON object and sends it with keep-callback set, so
     * the same callback receives many messages. A null data or address leaves that key out.
     */
    private void sendMessage(String type, String data, String address) {

        // Status data "2" with an address makes that address the target of writeOrder.
        if (data != null && data.equals("2"))
            nowToyAddress = address;

        JSONObject jo = new JSONObject();
        try {
            jo.put("type", type);
            jo.put("data", data);
            jo.put("uuid", address);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e(TAG, dataCallback + "sendMessage--------" + jo);
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jo);
        pluginResult.setKeepCallback(true);

        if (dataCallback != null)
            dataCallback.sendPluginResult(pluginResult);
    }

    /**
     * Entry point for helpers; it takes the same path as sendMessage.
     */
    protected void receiveDataFromUtil(String type, String content, String address) {
        sendMessage(type, content, address);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A pending search would go on scanning and connecting.
        if (null != timer)
            timer.cancel();
        // Tears down each helper that was created.
        if (null != btUtil4)
            btUtil4.onDestroy();
        if (null != btUtil2)
            btUtil2.onDestroy();
        Log.e(TAG, "BTPluginNew onDestroy---------------------");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, requestCode + "--" + resultCode);
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so initialise the BT util
                    if (supportBT4)
                        btUtil4.onInit();
                    else
                        btUtil2.onInit();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Log.e(TAG, "BT not enabled");
                    // A refusal sends toast data "1", the same code execute sends for a disabled
                    // adapter.
                    sendMessage(MESSAGE_TYPE_TOAST, "1", null);
                }
                break;
        }
    }

    /**
     * Same flat output as BTPlugin.toJson, but a null map gives "" rather than "{}".
     */
    public static String mapToJson(Map<String, String> map) {
        if (map == null)
            return "";

        Set<String> keys = map.keySet();
        StringBuffer jsonBuffer = new StringBuffer();
        jsonBuffer.append("{");
        for (Iterator<String> it = keys.iterator(); it.hasNext(); ) {
            String key = it.next();
            String value = map.get(key);
            jsonBuffer.append(JSONObject.quote(key) + ":" + JSONObject.quote(value));
            if (it.hasNext()) {
                jsonBuffer.append(",");
            }
        }
        jsonBuffer.append("}");
        return jsonBuffer.toString();
    }
}
