/*
 * Keeps several Bluetooth socket connections open at once, keyed by device address. connect()
 * starts a ConnectThread that blocks on the socket connect. On success that thread hands its
 * socket to connected(), which starts a ConnectedThread that reads from the socket and passes the
 * text to btUtil. On failure the address goes back to NONE. The state of each address lives in
 * btStateMap as a string code, and only CONNECTED and FAILED are reported to btUtil as "status"
 * messages. The public methods lock on the service instance, and the worker threads take the same
 * lock when they change the maps or the state.
 */
package com.allania.mobile.plugins.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class BT2ServiceNew {
  private static final String TAG = "BTPluginNew";

  /**
   * The same UUID is passed to both the insecure and the secure socket factories in ConnectThread.
   */
  private static final UUID MY_UUID = UUID
      .fromString("00001101-0000-1000-8000-00805F9B34FB");

  /**
   * The state codes are strings so that they can be sent as the content of a "status" message.
   */
  public static final String STATE_CONNECTING = "1";
  public static final String STATE_CONNECTED = "2";
  public static final String STATE_NONE = "0";
  public static final String STATE_FAILED = "3";

  private IBTUtilNew btUtil;

  /**
   * Holds every address that connect() started, until stop(address) removes it. start() and
   * stopAll() loop over this list.
   */
  private List<String> addressList = new Vector<String>();
  // 需要加锁
  private Map<String, String> btStateMap = new ConcurrentHashMap<String, String>();
  // 需要加锁
  private Map<String, ConnectThread> connectThreadMap = new ConcurrentHashMap<String, BT2ServiceNew.ConnectThread>();
  // 需要加锁
  private Map<String, ConnectedThread> connectedThreadMap = new ConcurrentHashMap<String, BT2ServiceNew.ConnectedThread>();

  public BT2ServiceNew(IBTUtilNew btUtil) {
    this.btUtil = btUtil;
    addressList.clear();
    btStateMap.clear();
    connectThreadMap.clear();
    connectedThreadMap.clear();
  }

  /**
   * Only CONNECTED and FAILED reach btUtil. For example, setState(STATE_CONNECTING, addr) just
   * updates the map.
   */
  private synchronized void setState(String state, String address) {
    this.btStateMap.put(address, state);

    if (STATE_CONNECTED.equals(state) || STATE_FAILED.equals(state)) {
      sendMessageToBTUtils("status", state, address);
    }
  }

  private void sendMessageToBTUtils(String type, String content, String address) {
    btUtil.receiveMessageFromService(type, content, address);
  }

  /**
   * Returns null for an address that connect() has never seen.
   */
  public synchronized String getState(String address) {
    return this.btStateMap.get(address);
  }

  /**
   * Closes both threads of every known address and marks each one NONE, which is not reported. The
   * map entries and the addressList entries are left in place.
   */
  public synchronized void start() {
    for (String s : addressList) {
      ConnectThread connectThread = connectThreadMap.get(s);
      if (connectThread != null) {
        connectThread.cancel();
      }

      ConnectedThread connectedThread = connectedThreadMap.get(s);
      if (connectedThread != null) {
        connectedThread.cancel();
      }
      setState(STATE_NONE, s);
    }

  }

  /**
   * An address that is already CONNECTING or CONNECTED is not dialled again. Writing the same
   * state back re-sends "status" only for CONNECTED. The thread is started before CONNECTING is
   * stored, but its failure path needs this method's lock, so its NONE is always written after
   * CONNECTING.
   */
  public synchronized void connect(BluetoothDevice device) {
    Log.e(TAG, "connect to: " + device);

    String address = device.getAddress();
    String btState = btStateMap.get(address);

    if (STATE_CONNECTING.equals(btState) || STATE_CONNECTED.equals(btState)) {
      setState(btState, address);
    } else {

      ConnectedThread connectedThread = connectedThreadMap.get(address);
      if (connectedThread != null) {
        connectedThread.cancel();
      }

      ConnectThread connectThread = new ConnectThread(device);
      connectThread.start();

      if (!addressList.contains(address)) {
        addressList.add(address);
      }

      connectThreadMap.put(address, connectThread);
      setState(STATE_CONNECTING, address);
    }

  }

  /**
   * The calling ConnectThread has already removed itself from connectThreadMap, so the lookup here
   * finds only a newer attempt. Any older ConnectedThread is closed, which leaves one reader per
   * address.
   */
  public synchronized void connected(BluetoothSocket socket, String address) {
    ConnectThread connectThread = connectThreadMap.get(address);
    ConnectedThread connectedThread = connectedThreadMap.get(address);

    if (connectThread != null) {
      connectThread.cancel();
    }

    if (connectedThread != null) {
      connectedThread.cancel();
    }

    connectedThread = new ConnectedThread(socket, address);
    connectedThread.start();

    connectedThreadMap.put(address, connectedThread);

    setState(STATE_CONNECTED, address);
  }

  /**
   * A failed connect and a lost link both become FAILED, so btUtil receives the same "status"
   * content for either.
   */
  private void connectionFailed(String address) {
    setState(STATE_FAILED, address);
  }

  private void connectionLost(String address) {
    setState(STATE_FAILED, address);
  }

  /**
   * FAILED is stored and reported before the sockets are closed. The btStateMap entry stays FAILED
   * after the other entries are removed, so a later connect() for the address goes ahead.
   */
  public synchronized void stop(String address) {
    Log.e(TAG, "stop--" + address);
    ConnectThread connectThread = connectThreadMap.get(address);
    ConnectedThread connectedThread = connectedThreadMap.get(address);

    setState(STATE_FAILED, address);

    if (connectThread != null) {
      connectThread.cancel();
    }

    if (connectedThread != null) {
      connectedThread.cancel();
    }
    addressList.remove(address);
    connectThreadMap.remove(address);
    connectedThreadMap.remove(address);
  }

  public void stopAll() {
    Log.e(TAG, "stopAll");

    // stop() removes entries from this.addressList, so the loop walks a copy. Iterating the live
    // Vector while it shrinks would throw.
    List<String> addressList = new Vector<String>(this.addressList);
    for (String address : addressList) {
      stop(address);
    }
  }

  /**
   * The thread is looked up under the lock, but the write runs outside it, so a slow write does
   * not hold up the other methods. If the address is not CONNECTED, a FAILED status is sent and
   * nothing is written.
   */
  public void write(byte[] out, String address) {
    ConnectedThread r;

    synchronized (this) {
      if (!STATE_CONNECTED.equals(btStateMap.get(address))) {
        sendMessageToBTUtils("status", STATE_FAILED, address);
        return;
      }
      r = connectedThreadMap.get(address);
    }

    try {
      r.write(out);
    } catch (Exception e) {
      Log.e(TAG, "write date error" + e);
    }
  }

  private class ConnectThread extends Thread {
    private final BluetoothSocket mmSocket;

    private String address;

    public ConnectThread(BluetoothDevice device) {
      address = device.getAddress();
      BluetoothSocket tmp = null;

      // 先尝试非安全连接，失败后再尝试安全连接
      try {
        tmp = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
      } catch (IOException e) {
        try {
          Log.e(TAG, "-------尝试安全连接");
          tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
        } catch (IOException e1) {
          Log.e(TAG, "create() failed", e);
        }
      }
      // The socket is null when both factories threw. mmSocket.connect() in run() then throws, and
      // the catch-all takes the failure path.
      mmSocket = tmp;
    }

    public void run() {
      try {
        Log.e(TAG, "start to connect");

	      mmSocket.connect();
      } catch (Exception e) {
        // This reports FAILED first. The NONE written below is not reported.
        connectionFailed(address);

        Log.e(TAG, "fail to connect ", e);

        try {
          // Null when neither socket could be created.
          if (mmSocket != null) {
            mmSocket.close();
          }
        } catch (IOException e2) {
          Log.e(TAG,
              "unable to close() socket during connection failure", e2);
        }

        // Only this address is reset; the other toys stay connected. NONE lets a later connect()
        // for this address go ahead.
        synchronized (BT2ServiceNew.this) {
          connectThreadMap.remove(address);
          setState(STATE_NONE, address);
        }
        return;
      }

      // The thread must remove itself before calling connected(). If it did not, connected() would
      // find it in the map and cancel it, closing the very socket it is handing over.
      synchronized (BT2ServiceNew.this) {
        connectThreadMap.remove(address);
      }

      connected(mmSocket, address);
    }

    public void cancel() {
      try {
        if (mmSocket != null) {
          mmSocket.close();
        }
      } catch (IOException e) {
        Log.e(TAG, "close() of connect socket failed", e);
      }
    }
  }

  private class ConnectedThread extends Thread {
    private final BluetoothSocket mmSocket;
    private final InputStream mmInStream;
    private final OutputStream mmOutStream;
    private String address;

    /**
     * If either stream getter throws, the stream stays null and the first read in run() throws,
     * which is reported as a lost connection.
     */
    public ConnectedThread(BluetoothSocket socket, String address) {
      this.address = address;

      mmSocket = socket;
      InputStream tmpIn = null;
      OutputStream tmpOut = null;

      try {
        tmpIn = socket.getInputStream();
        tmpOut = socket.getOutputStream();
      } catch (IOException e) {
        Log.e(TAG, "temp sockets not created", e);
      }

      mmInStream = tmpIn;
      mmOutStream = tmpOut;
    }

    /**
     * Each pass reads up to 1024 bytes, decodes them with the platform charset and forwards them
     * as a "read" message, then sleeps 500 ms. Any exception ends the loop and reports FAILED.
     * This includes the socket being closed by cancel(), and a -1 end-of-stream count, which makes
     * the String constructor throw.
     */
    public void run() {
      byte[] buffer = new byte[1024];
      int bytes;

      while (true) {
        try {
          bytes = mmInStream.read(buffer);
          String readMessage = new String(buffer, 0, bytes);

          sendMessageToBTUtils("read", readMessage, address);

          Thread.sleep(500);
        } catch (Exception e) {
          Log.e(TAG, "disconnected------" + address +"---"+btStateMap.get(address), e);

          connectionLost(address);

          break;
        }
      }
    }

    /**
     * Exceptions are logged here and not rethrown, so the caller's catch does not see write
     * failures.
     */
    public void write(byte[] buffer) {
      try {
        mmOutStream.write(buffer);
      } catch (IOException e) {
        Log.e(TAG, "Exception during write", e);
      }
    }

    public void cancel() {
      try {
        mmSocket.close();
      } catch (IOException e) {
        Log.e(TAG, "close() of connect socket failed", e);
      }
    }
  }
}
