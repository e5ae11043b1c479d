/*
 * Connects plugin calls to Bluetooth. It lists bonded devices whose names start with "LVS" and
 * starts discovery, connects to an address through a BT2Service, and turns that service's Handler
 * messages into results on the callbacks held as static fields of BTPlugin. BTPlugin's statics
 * also hold the adapter, the connected device's name and address, and the retry counters. onInit
 * must run first. initBTPlugin sets BTPlugin.mBluetoothAdapter, which getBTs, searchBT,
 * doDiscovery, connectBT and cancelDiscovery use without a null check, and it creates the service
 * only when Bluetooth is on. initBroadCast registers the receiver that streams discovered devices
 * to getBTsCallback and that onDestroy unregisters.
 */
package com.allania.mobile.plugins.bt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class BT2Util implements IBTUtil {
  private BPBroadcastReceiver m_bpBroadcastReceiver;
  private String TAG = "BTPlugin";

  private Activity nowActivity = null;

  /**
   * Holds the address of the device most recently found by discovery.
   */
  private String mDeviceAddressTemp;

  public BT2Util(Activity nowActivity) {
    this.nowActivity = nowActivity;
  }

  /**
   * 获取已配对的LVS设备，并开始扫描蓝牙设备
   * 
   */
  public Map<String, String> getBTs() {
    // The bonded "LVS" devices are put into bts, and then discovery starts. The receiver keeps
    // adding every device it finds to the same bts object, so the returned map can grow after this
    // method returns.
    bts.clear();

    Set<BluetoothDevice> pairedDevices = BTPlugin.mBluetoothAdapter
        .getBondedDevices();
    // If there are paired devices
    if (pairedDevices.size() > 0) {
      // Loop through paired devices
      for (BluetoothDevice device : pairedDevices) {
        String deviceAddress = device.getAddress();
        String deviceName = device.getName();
        Log.d(TAG, deviceName + "----------" + deviceAddress);

        if (deviceName != null && deviceName.startsWith("LVS")) {
          bts.put(deviceAddress, deviceName);
        }
      }
    }

    doDiscovery();

    return bts;
  }

  /**
   * 扫描蓝牙设备，或者连接第一个未添加过的已配对玩具；
   * 
   * @param excludeBts
   *            客户端已经有的蓝牙地址（不含冒号）；这些设备会被跳过
   * 
   */
  public void searchBT(boolean search, List<String> excludeBts) {
    // With search true, bts is cleared and a scan starts, and its results reach the caller only
    // through the receiver. Otherwise the first bonded device that is not excluded and whose name
    // starts with "LVS" is connected.
    if (search) {
      bts.clear();

      doDiscovery();
    } else {
      Set<BluetoothDevice> pairedDevices = BTPlugin.mBluetoothAdapter
          .getBondedDevices();

      boolean hasNewToy = false;

      // If there are paired devices
      if (pairedDevices.size() > 0) {
        // Loop through paired devices
        for (BluetoothDevice device : pairedDevices) {
          String deviceAddress = device.getAddress();
          String deviceName = device.getName();

          Log.d(TAG, deviceName + "----------" + deviceAddress);

          // Colons are stripped before the comparison, for example "00:11:22:33:44:55" becomes
          // "001122334455", to match the format of excludeBts.
          if (excludeBts.contains(deviceAddress.replaceAll(":", ""))) {
            Log.d(TAG, "已经添加过该玩具");
            continue;
          }

          if (deviceName != null && deviceName.startsWith("LVS")) {
            hasNewToy = true;
            // searchBTCallback is answered later by the handler. It gets success when the "Toy"
            // reply arrives, or an error when the connect fails.
            connectBT(deviceAddress);
            break;
          }
        }
      }

      // The error is sent only when no candidate was found. Clearing the callback ensures it is
      // answered once.
      if (!hasNewToy && BTPlugin.searchBTCallback != null) {
        BTPlugin.searchBTCallback.error(
            "no toys found, maybe you should bind your toy first at the bluetooth setting!");
        BTPlugin.searchBTCallback = null;
      }
    } // end else
  }

  /**
   * Start device discover with the BluetoothAdapter
   */
  public void doDiscovery() {
    Log.d(TAG, "doDiscovery()");

    // A scan that is already running is cancelled first, so that startDiscovery begins a new one.
    if (BTPlugin.mBluetoothAdapter.isDiscovering()) {
      BTPlugin.mBluetoothAdapter.cancelDiscovery();
    }
    // Request discover from BluetoothAdapter
    BTPlugin.mBluetoothAdapter.startDiscovery();
  }

  /**
   * 连接到某个玩具
   */
  public void connectBT(String address) {
    // Requires initBTService to have created mChatService.
    if (address == null || address.equals("")) {
      return;
    }

    // Cancel discovery before connecting
    BTPlugin.mBluetoothAdapter.cancelDiscovery();
    
    // Saved so that the failure branch of the handler can report which address failed.
    BTPlugin.connectToAddress = address;

    // Get the BluetoothDevice object
    BluetoothDevice device = BTPlugin.mBluetoothAdapter
        .getRemoteDevice(address);
    // Attempt to connect to the device
    mChatService.connect(device);
  }

  public void stopBT() {
    if (mChatService != null) {
      mChatService.stop();
    }
  }

  /**
   * There are three outcomes. With no adapter, a toast is shown. If Bluetooth is off, an enable
   * request goes out under REQUEST_ENABLE_BT. Otherwise the service is created unless one already
   * exists, so a repeated onInit keeps the current service.
   */
  public void initBTPlugin() {
    BTPlugin.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    // If the adapter is null, then Bluetooth is not supported
    if (BTPlugin.mBluetoothAdapter == null) {
      Toast.makeText(nowActivity,
          "Bluetooth is not available,you can not connect to Example toys!",
          Toast.LENGTH_LONG).show();
    } else if (!BTPlugin.mBluetoothAdapter.isEnabled()) {
      Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      // mChatService is not created on this branch or when the adapter is null.
      BTPlugin.nowPlugin.cordova.startActivityForResult(BTPlugin.nowPlugin,
          enableIntent, BTPlugin.REQUEST_ENABLE_BT);
    } else if (mChatService == null) {
      initBTService(false);
    }
  }

  private BT2Service mChatService = null;

  public void initBTService(boolean delay) {
    // start() is called only when the new service reports STATE_NONE.
    mChatService = new BT2Service(nowActivity, mHandler);

    if (mChatService != null) {
      // 未连接
      if (mChatService.getState() == BT2Service.STATE_NONE) {
        mChatService.start();
      }
    }
  }

  /**
   * A message is dropped without notice when the service is not connected or the message is empty.
   * It is encoded with the platform charset.
   */
  public void sendMessage(String message) {
    // Check that we're actually connected before trying anything
    if (mChatService.getState() != BT2Service.STATE_CONNECTED) {
      return;
    }

    // Check that there's actually something to send
    if (message.length() > 0) {
      // Get the message bytes and tell the BluetoothChatService to write
      byte[] send = message.getBytes();
      mChatService.write(send);
    }
  }

  // The Handler that gets information back from the BluetoothChatService
  private final Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case MESSAGE_STATE_CHANGE:
        switch (msg.arg1) {
        case BT2Service.STATE_CONNECTED:
          // 连接成功
          Log.d(TAG, "connected:" + BTPlugin.mConnectedDeviceName);

          // While a search is pending, the toy is asked for "DeviceType;" after one second. A
          // reply that starts with "Toy" then completes the search in the MESSAGE_READ branch.
          if (BTPlugin.searchBTCallback != null) {
            // 已经连接成功，请求设备信息
            mHandler.postDelayed(new Runnable() {

              @Override
              public void run() {
                BTPlugin.btUtil.sendMessage("DeviceType;");
              }
            }, 1000);

          }

          // A successful connect resets the failure count and the secure flag that MESSAGE_TOAST
          // raises.
          BTPlugin.connectCount = 0;
          BTPlugin.secureConnect = false;

          if (BTPlugin.connectBTCallback != null) {
            BTPlugin.connectBTCallback.success(BTPlugin.mConnectedDeviceAddress);
            BTPlugin.connectBTCallback = null;
          }

          break;
        case BT2Service.STATE_CONNECTING:
          // 正在连接
          Log.d(TAG, "connecting...");
          break;
        }
        break;
      case MESSAGE_WRITE:
        // Written data is decoded here but not used further.
        byte[] writeBuf = (byte[]) msg.obj;
        // construct a string from the buffer
        String writeMessage = new String(writeBuf);
        break;

      case MESSAGE_READ:

        String readMessage = "";

        byte[] readBuf = (byte[]) msg.obj;
        // construct a string from the valid bytes in the buffer
        readMessage = new String(readBuf, 0, msg.arg1);

        Log.d(TAG, "---read Message " + readMessage);

        // 去掉最后的;字符
        readMessage = readMessage.substring(0, readMessage.length() - 1);
        if (readMessage.startsWith("Toy")) {
          // 返回初始连接信息
          String[] arr = readMessage.split(":");
          // Without type, version and mac the search callback stays pending.
          if (arr.length < 3) {
            break;
          }
          Map<String, String> map = new HashMap<String, String>();
          map.put("id", BTPlugin.mConnectedDeviceAddress);
          map.put("name", BTPlugin.mConnectedDeviceName);
          map.put("deviceType", arr[0]);
          map.put("version", arr[1]);
          map.put("mac", arr[2]);

          JSONObject obj = new JSONObject(map);

          if (BTPlugin.searchBTCallback != null) {

            BTPlugin.searchBTCallback.success(obj.toString());
            BTPlugin.searchBTCallback = null;
          }
        } else if (readMessage.startsWith("OK")) {
          // OK 回复不转发
        } else {
          // 玩具返回的数据通过readBTCallback传回
          if (BTPlugin.readBTCallback != null) {
            // The payload is the address, then "==", then the data. keepCallback lets later reads
            // use the same callback.
            PluginResult r = new PluginResult(PluginResult.Status.OK,
                BTPlugin.mConnectedDeviceAddress + "==" + readMessage);
            r.setKeepCallback(true);
            BTPlugin.readBTCallback.sendPluginResult(r);
          }
        }

        break;
      case MESSAGE_DEVICE_NAME:
        // save the connected device's name
        BTPlugin.mConnectedDeviceName = msg.getData().getString(
            DEVICE_NAME);
        BTPlugin.mConnectedDeviceAddress = msg.getData().getString(
            DEVICE_ADDRESS);

        break;
      case MESSAGE_TOAST:
        // Every MESSAGE_TOAST counts as a failed attempt. From the third one on, secureConnect is
        // set, until a connect succeeds.
        BTPlugin.connectCount++;

        // 连接失败超过2次，则采取安全连接
        if (BTPlugin.connectCount > 2) {
          BTPlugin.secureConnect = true;
        }

        String data = msg.getData().getString(TOAST);
        // A failure answers both pending callbacks with errors and clears them. A lost link keeps
        // disconnectedBTCallback open, and it clears the saved name and address only when that
        // callback is set.
        if (data.equals(DEVICE_STATUS_FAILED)) {
          if (BTPlugin.connectBTCallback != null) {
            BTPlugin.connectBTCallback.error(BTPlugin.connectToAddress);
            BTPlugin.connectBTCallback = null;
          }

          if (BTPlugin.searchBTCallback != null) {
            BTPlugin.searchBTCallback
                .error("Failed to connect. Please, try again.");
            BTPlugin.searchBTCallback = null;

          }

          Log.d(TAG, "----connect failure");
        } else if (data.equals(DEVICE_STATUS_LOST)) {
          if (BTPlugin.disConnectedBTCallback != null) {
            PluginResult r = new PluginResult(PluginResult.Status.OK,
                BTPlugin.mConnectedDeviceAddress);
            r.setKeepCallback(true);
            BTPlugin.disConnectedBTCallback.sendPluginResult(r);
            BTPlugin.mConnectedDeviceName = null;
            BTPlugin.mConnectedDeviceAddress = null;
          }

          Log.d(TAG, "----connect lost");
        }
        break;
      }
    }
  };

  /**
   * These are the msg.what codes that the handler switches on.
   */
  public static final int MESSAGE_STATE_CHANGE = 1;
  public static final int MESSAGE_READ = 2;
  public static final int MESSAGE_WRITE = 3;
  public static final int MESSAGE_DEVICE_NAME = 4;
  public static final int MESSAGE_TOAST = 5;
  // Key names received from the BluetoothChatService Handler
  public static final String DEVICE_NAME = "device_name";
  public static final String DEVICE_ADDRESS = "device_address";
  public static final String DEVICE_STATUS_FAILED = "1";
  public static final String DEVICE_STATUS_LOST = "2";
  public static final String TOAST = "toast";

  public void onInit() {
    initBTPlugin();
    initBroadCast();
  }

  /**
   * Unregistering requires that initBroadCast has registered the receiver.
   */
  public void onDestroy() {
    if (mChatService != null) {
      mChatService.stop();
    }

    // Make sure we're not doing discovery anymore
    if (BTPlugin.mBluetoothAdapter != null) {
      BTPlugin.mBluetoothAdapter.cancelDiscovery();
    }

    // Unregister broadcast listeners
    Log.d(TAG, "BTPlugin onDestroy-----");
    this.nowActivity.unregisterReceiver(m_bpBroadcastReceiver);

  }

  public void onResume() {

  }

  public void onPause() {

  }

  /**
   * 注册BroadcastReceiver
   */
  public void initBroadCast() {

    // One receiver is registered under two filters, and onReceive tells them apart by action.
    m_bpBroadcastReceiver = new BPBroadcastReceiver();
    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    this.nowActivity.registerReceiver(m_bpBroadcastReceiver, filter);

    filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    this.nowActivity.registerReceiver(m_bpBroadcastReceiver, filter);

  }

  public void cancelDiscovery() {
    BTPlugin.mBluetoothAdapter.cancelDiscovery();
  }

  private class BPBroadcastReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // When discovery finds a device
      if (BluetoothDevice.ACTION_FOUND.equals(action)) {

        // Get the BluetoothDevice object from the Intent
        BluetoothDevice device = intent
            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        String deviceName = device.getName();
        String deviceAddress = device.getAddress();

        mDeviceAddressTemp =deviceAddress;
        Log.d(TAG, "find------" + deviceName);
        // Devices without a name get the placeholder name "LVS-???". Every found device is added
        // whatever its name, unlike in getBTs.
        if (deviceName == null) {
          deviceName = "LVS-???";
        }

        bts.put(deviceAddress, deviceName);

        // Each device is sent as its own one-entry JSON map, and keepCallback lets later finds use
        // the same callback.
        if (BTPlugin.getBTsCallback != null) {
          Map<String, String> btMap = new HashMap<String, String>();
          btMap.put(deviceAddress, deviceName);
          PluginResult r = new PluginResult(PluginResult.Status.OK,
              BTPlugin.toJson(btMap));
          r.setKeepCallback(true);
          BTPlugin.getBTsCallback.sendPluginResult(r);
        }

      } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
          .equals(action)) {
        // The callback is not closed when discovery finishes.
        Log.d(TAG, "discovery finish------");
      }
    }
  }
}
