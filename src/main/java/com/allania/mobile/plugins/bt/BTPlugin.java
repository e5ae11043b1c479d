/*
 * Cordova bridge that runs one Bluetooth link to a toy for the web side, through a helper picked
 * at startup by whether the device supports Bluetooth LE. initialize must run first: it creates
 * the helper and publishes the instance in nowPlugin. execute maps each action name onto a helper
 * call and parks callbacks in static fields, so every instance shares them. A discovery without an
 * address scans for ten seconds. A timer thread then stops the scan and connects to a preferred
 * device from the shared IBTUtil.bts map.
 */
package com.allania.mobile.plugins.bt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BTPlugin extends CordovaPlugin {

    // Intent request codes
    private static final int REQUEST_SEARCH_DEVICE = 1;
    /**
     * onActivityResult reacts only to this request code.
     */
    public static final int REQUEST_ENABLE_BT = 2;

    public static final String DEVICE_NAME = "device_name";
    public static final String DEVICE_ADDRESS = "device_address";
    public static final String TOAST = "toast";

    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    // Actions called from the web side
    private static final String ACTION_DISCOVERY = "discovery";
    private static final String ACTION_CANCELDISCOVERY = "cancelDiscovery";
    private static final String ACTION_GETBTS = "getBTs";
    private static final String ACTION_CONNECT = "connect";
    private static final String ACTION_DISCONNECT = "disconnect";
    private static final String ACTION_DISCONNECTED = "disconnected";
    private static final String ACTION_READ = "read";
    private static final String ACTION_WRITE = "write";

    public static final String DEVICE_STATUS_FAILED = "1";
    public static final String DEVICE_STATUS_LOST = "2";

    /**
     * Static, so a later plugin instance sees, and replaces, the callbacks stored by an earlier
     * one.
     */
    public static CallbackContext connectBTCallback;
    public static CallbackContext disConnectedBTCallback;
    public static CallbackContext getBTsCallback;
    public static CallbackContext readBTCallback;
    public static CallbackContext searchBTCallback;

    // need connect
    public static boolean needConnect = false;

    // connect to mac address
    public static String connectToAddress = null;

    // connect count
    public static int connectCount = 0;
    public static boolean secureConnect = false;

    public static BTPlugin nowPlugin = null;

    private static final String TAG = "BTPlugin";

    public static String mConnectedDeviceName = null;
    public static String mConnectedDeviceAddress = null;

    public static BluetoothAdapter mBluetoothAdapter = null;
    public static IBTUtil btUtil = null;

    private Activity nowActivity = null;
    private Timer timer;

    public List<String> excludeBts = new ArrayList<String>();

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Publishes this instance statically so code holding no reference can reach the plugin; a
        // later initialize overwrites it.
        nowPlugin = this;
        this.nowActivity = this.cordova.getActivity();
        Log.d(TAG, "BTPlugin initialize-----");

        // 判断是否支持蓝牙4.0
        if (nowActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.d(TAG, "支持蓝牙4.0");
            // With the LE feature the BT4 helper is used, otherwise the classic BT2 helper; the
            // choice is fixed until the next initialize.
            btUtil = new BT4Util(nowActivity);
        } else {
            Log.d(TAG, "不支持蓝牙4.0，走蓝牙2.0");
            btUtil = new BT2Util(nowActivity);
        }

        // onInit runs once per initialize, after the helper is stored in the static btUtil.
        btUtil.onInit();
    }

    /**
     * Returns true for every handled action and for unknown names too; only a disabled adapter
     * gives false, which Cordova reports as an invalid action. Most branches hand the callback to
     * a static field instead of answering it, and cancelDiscovery answers nothing.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        Log.d(TAG, "------action:--" + action + "----" + (args.isNull(0) ? "" : args.get(0)));

        // Rejects every action, even disconnect, while the adapter is off; mBluetoothAdapter must
        // be set before the first call.
        if (!mBluetoothAdapter.isEnabled()) {
            return false;
        }

        if (action.equals(ACTION_DISCOVERY)) {
            // Discovery takes over the scan callback and drops any getBTs listener; needConnect
            // set to true lets the timer task auto-connect.
            searchBTCallback = callbackContext;
            getBTsCallback = null;
            connectToAddress = null;
            needConnect = true;
            String connectAddress = args.isNull(0) ? null : args.getString(0);

            // A non-empty first argument skips the scan and connects straight to that address;
            // null or "" falls through to a scan.
            if (connectAddress != null && !"".equals(connectAddress)) {
                btUtil.connectBT(connectAddress);
                // Toasts are posted to the UI thread, as Android requires.
                this.cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(cordova.getActivity().getApplicationContext(), "Connecting to the specified toy", Toast.LENGTH_SHORT).show();
                    }
                });
                Log.d(TAG, "connect to specified BT:" + connectAddress);
            } else {
                Log.d(TAG, "search new bts");

                // The exclusion string is split on ';', so "a;b" gives [a, b]; Arrays.asList
                // returns a fixed-size list, so add or remove on excludeBts throws.
                String excludeBt = args.getString(1);
                if (excludeBt != null)
                    this.excludeBts = Arrays.asList(excludeBt.split(";"));

                // Starts the scan; the timer task below decides when it ends.
                btUtil.searchBT(true, null);
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the timer's thread ten seconds later and always stops the scan
                        // first, even when nothing will be connected.
                        btUtil.cancelDiscovery();

                        // A getBTs call sets needConnect to false, so listing devices during the
                        // window stops the auto-connect; an empty IBTUtil.bts also skips it.
                        if (needConnect && !IBTUtil.bts.isEmpty()) {
                            Set<String> addressSet = IBTUtil.bts.keySet();

                            // Parallel lists: entry i of nameList is the name for entry i of
                            // addressList. Their order follows the HashMap key set, not the order
                            // of discovery.
                            List<String> nameList = new ArrayList<String>();
                            List<String> addressList = new ArrayList<String>();
                            for (String s : addressSet) {
                                addressList.add(s);
                                nameList.add(IBTUtil.bts.get(s));
                            }

                            // Chooses by preference: the first name starting LVS-A or LVS-B, else
                            // the last name starting LVS-, else position 0. For [LVS-C1, LVS-B2,
                            // X] the index is 1, for [LVS-C1, X, LVS-D3] it is 2, and for [X, Y]
                            // it is 0.
                            int index = -1;
                            String nameTemp = null;
                            // 第1次查找 找LVS-A和LVS-B
                            for (int i = 0; i < nameList.size(); i++) {
                                nameTemp = nameList.get(i);
                                if (nameTemp.startsWith("LVS-A") || nameTemp.startsWith("LVS-B")) {
                                    index = i;
                                    break;
                                }
                            }

                            if (index < 0) {
                                // 第2次查找 其他LVS
                                for (int i = 0; i < nameList.size(); i++) {
                                    nameTemp = nameList.get(i);
                                    if (nameTemp.startsWith("LVS-")) {
                                        // No break here, so a later LVS- match overwrites an
                                        // earlier one.
                                        index = i;
                                    }
                                }
                            }

                            if (index < 0)
                                index = 0;

                            // Connects by address; the name is used only for the toast.
                            btUtil.connectBT(addressList.get(index));
                            final String connectName = nameList.get(index);

                            cordova.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(cordova.getActivity().getApplicationContext(), "Connecting to " + connectName, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                };
                // Only the newest discovery's timer may stop the scan and connect.
                if (timer != null) {
                    timer.cancel();
                }
                // A daemon timer thread, so a pending timer does not keep the process alive; the
                // task fires once, 10000 ms after scheduling.
                timer = new Timer(true);
                timer.schedule(task, 10000);
            }
        } else if (action.equals(ACTION_CANCELDISCOVERY)) {
            // Stops the scan but leaves the timer armed; it still fires and may auto-connect while
            // needConnect is true.
            btUtil.cancelDiscovery();
        } else if (action.equals(ACTION_GETBTS)) {
            // Listing turns off auto-connect for a pending discovery timer.
            needConnect = false;
            getBTsCallback = callbackContext;

            // Sends the helper's address-to-name map as a JSON string and keeps the callback open
            // for later results.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, toJson(btUtil.getBTs()));
            pluginResult.setKeepCallback(true);
            getBTsCallback.sendPluginResult(pluginResult);
        } else if (action.equals(ACTION_CONNECT)) {
            needConnect = true;
            connectBTCallback = callbackContext;
            // No result is sent here; the outcome has to come through connectBTCallback.
            String address = (String) args.get(0);
            btUtil.connectBT(address);
        } else if (action.equals(ACTION_DISCONNECT)) {
            btUtil.stopBT();
            callbackContext.success();
        } else if (action.equals(ACTION_DISCONNECTED)) {
            // Only stores the callback; nothing in this class answers it.
            disConnectedBTCallback = callbackContext;
        } else if (action.equals(ACTION_READ)) {
            readBTCallback = callbackContext;
        } else if (action.equals(ACTION_WRITE)) {
            final String msg = (String) args.get(0);
            // Sends on Cordova's thread pool, so the success below is reported before the message
            // is written and does not confirm delivery.
            this.cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    btUtil.sendMessage(msg);
                }
            });
            callbackContext.success();
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        btUtil.onDestroy();
        Log.d(TAG, "BTPlugin onDestroy--------------------------===");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, requestCode + "--" + resultCode);
        // Only REQUEST_ENABLE_BT results are handled; other codes are ignored.
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up the BT service
                    btUtil.initBTService(false);
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Log.d(TAG, "BT not enabled");
                    // A refusal only informs the user; nothing is retried.
                    Toast.makeText(nowActivity, "Bluetooth was not enabled. You can not connect to Toyco toys.", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Builds a flat JSON object of string values, for example {"addr":"name"}. Keys and values are
     * quoted as JSON strings. An empty map gives "{}".
     */
    public static String toJson(Map<String, String> map) {
        Set<String> keys = map.keySet();
        StringBuffer jsonBuffer = new StringBuffer();
        jsonBuffer.append("{");
        // A comma goes between entries only, checked with hasNext after each append: a map a→1,
        // b→2 gives {"a":"1","b":"2"}.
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

    public static boolean isNumeric(String str) {
        // Compiles the pattern on every call; matches needs the whole string to be digits. "123"
        // is true, while "-1" and "1.5" are false. Because * allows zero digits, "" is true.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }
}
