/*
 * Robolectric tests of the BTPlugin plugin, most scenarios written once as a private method with a
 * flag and run over classic sockets and over LE. Unlike BTPluginNewTest, each action's results
 * arrive on its own callback. discovery answers once with a JSON object. read streams
 * address==text strings, disconnected streams the address, and getBTs streams address-to-name
 * objects. setUp clears static state, and plugin checks that loading picked BT4Util with LE
 * enabled and BT2Util without it.
 */
package com.allania.mobile.plugins.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.allania.mobile.AppHost;
import com.allania.mobile.MainActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowToyDevice.class)
public class BTPluginTest {

    private MainActivity activity;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        activity = AppHost.start();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // a fresh process
        IBTUtil.bts.clear();
        // Static fields outlive each test instance, so they are reset here along with the device
        // list.
        BTPlugin.connectCount = 0;
        BTPlugin.secureConnect = false;
    }

    /**
     * LE has to be enabled before loading for BT4Util to be picked; the class assertion fails the
     * test early if the mode didn't take.
     */
    private BTPlugin plugin(boolean le) {
        if (le) {
            Toy.enableLe(activity);
        }
        BTPlugin plugin = AppHost.plugin(activity, "BTPlugin");
        AppHost.idle();
        assertEquals(le ? BT4Util.class : BT2Util.class, BTPlugin.btUtil.getClass());
        return plugin;
    }

    private Toy toy(boolean le, String address, String name) {
        return le ? new Toy.Le(activity, address, name) : new Toy.Classic(activity, address, name);
    }

    /**
     * Each action gets its own callback; exec must return true, so this helper can't be used with
     * the adapter off.
     */
    private AppHost.Callback exec(BTPlugin plugin, String action, String args) {
        AppHost.Callback callback = new AppHost.Callback(activity);
        assertTrue(AppHost.exec(plugin, action, args, callback));
        return callback;
    }

    /** The toy answers the device-type request, and that answers the discovery call. */
    private void answersDeviceType(Toy toy, AppHost.Callback discovery, String name) throws Exception {
        toy.accept();
        assertTrue(toy.awaitHeard("DeviceType;").endsWith("DeviceType;"));
        // a reply without type, version and mac leaves the discovery waiting
        toy.say("Toy:1;");
        // 600 ms of real time plus an idle give the reading thread time to handle the incomplete
        // reply, so the empty results show it was ignored, not merely late.
        Toy.sleep(600);
        AppHost.idle();
        assertTrue(discovery.results.isEmpty());
        toy.say("ToyW:11:ABCDEF;");
        // The full reply ToyW:11:ABCDEF; is split into deviceType ToyW, version 11 and mac ABCDEF,
        // and returned with the toy's address as id and its name.
        discovery.await("deviceType");
        JSONObject answer = new JSONObject(discovery.results.get(0).getStrMessage());
        assertEquals(toy.address, answer.getString("id"));
        assertEquals(name, answer.getString("name"));
        assertEquals("ToyW", answer.getString("deviceType"));
        assertEquals("11", answer.getString("version"));
        assertEquals("ABCDEF", answer.getString("mac"));
    }

    private void discoveryWithAddress(boolean le) throws Exception {
        BTPlugin plugin = plugin(le);
        Toy toy = toy(le, "00:11:22:33:44:01", "LVS-A01");
        // The address is the first argument; the toy is never found by a scan, so it is reached by
        // address alone.
        answersDeviceType(toy, exec(plugin, "discovery", "[\"00:11:22:33:44:01\", \"\"]"), "LVS-A01");
    }

    @Test
    public void discoveryWithAddressClassic() throws Exception {
        discoveryWithAddress(false);
    }

    @Test
    public void discoveryWithAddressLe() throws Exception {
        discoveryWithAddress(true);
    }

    private void discoverySearch(boolean le) throws Exception {
        BTPlugin plugin = plugin(le);
        Toy phone = toy(le, "00:11:22:33:44:02", "Phone");
        Toy plain = toy(le, "00:11:22:33:44:03", "LVS-H03");
        Toy best = toy(le, "00:11:22:33:44:04", "LVS-B04");
        // Two empty arguments start a general search over all three toys.
        AppHost.Callback discovery = exec(plugin, "discovery", "[\"\", \"\"]");
        phone.found();
        plain.found();
        best.found();
        // the plugin's 10 s timer is a java.util.Timer: accept waits for it in real time
        answersDeviceType(best, discovery, "LVS-B04");
        // Only LVS-B04 is answered, and the LVS-H toy got neither a socket nor a GATT.
        assertFalse(ShadowToyDevice.sockets.containsKey(plain.address));
        assertTrue(shadowOf(plain.device).getBluetoothGatts().isEmpty());
    }

    @Test
    public void discoverySearchConnectsBestToyClassic() throws Exception {
        discoverySearch(false);
    }

    @Test
    public void discoverySearchConnectsBestToyLe() throws Exception {
        discoverySearch(true);
    }

    private void getBTsThenCancel(boolean le) {
        BTPlugin plugin = plugin(le);
        Toy bonded = toy(le, "00:11:22:33:44:05", "LVS-C05");
        Toy phone = toy(le, "00:11:22:33:44:06", "Phone");
        // Both devices are bonded, but only the LVS- one is in the classic answer, and the LE
        // answer is an empty object.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(bonded.device, phone.device)));
        AppHost.Callback bts = exec(plugin, "getBTs", "[]");
        assertEquals(le ? "{}" : "{\"00:11:22:33:44:05\":\"LVS-C05\"}", bts.results.get(0).getStrMessage());

        toy(le, "00:11:22:33:44:07", "Speaker").found();
        // A found device arrives as a second result, kept open with keepCallback so that later
        // finds can follow.
        assertEquals("{\"00:11:22:33:44:07\":\"Speaker\"}", bts.results.get(1).getStrMessage());
        assertTrue(bts.results.get(1).getKeepCallback());

        exec(plugin, "cancelDiscovery", "[]");
        assertFalse(adapter.isDiscovering());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void getBTsStreamsFoundToysClassic() {
        getBTsThenCancel(false);
    }

    @Test
    public void getBTsStreamsFoundToysLe() {
        getBTsThenCancel(true);
    }

    private void connectWriteReadDisconnect(boolean le) {
        BTPlugin plugin = plugin(le);
        Toy toy = toy(le, "00:11:22:33:44:08", "LVS-A08");
        // read is called before connect so that every later reply streams to this one callback.
        AppHost.Callback reads = exec(plugin, "read", "[]");
        AppHost.Callback connect = exec(plugin, "connect", "[\"00:11:22:33:44:08\"]");
        toy.accept();
        connect.await(toy.address);
        // connect answers with the bare address.
        assertEquals(toy.address, connect.results.get(0).getStrMessage());

        // write takes only the text, with no address, and it reaches the connected toy.
        exec(plugin, "write", "[\"Vibrate:5;\"]");
        assertTrue(toy.awaitHeard("Vibrate:5;").endsWith("Vibrate:5;"));

        toy.say("80;");
        reads.await("==80");
        toy.say("OK;");
        // The OK; between them produces no read result; the list below has only 80 and Done, each
        // prefixed with the address and ==.
        Toy.sleep(600);
        toy.say("Done;");
        reads.await("==Done");
        assertEquals(Arrays.asList("\"00:11:22:33:44:08==80\"", "\"00:11:22:33:44:08==Done\""), reads.messages());

        exec(plugin, "disconnect", "[]");
        AppHost.idle();
        // Disconnect ends the GATT link for LE and the socket that ShadowToyDevice recorded for
        // classic.
        if (le) {
            assertFalse(((Toy.Le) toy).connected());
        } else {
            assertFalse(ShadowToyDevice.sockets.get(toy.address).isConnected());
        }
    }

    @Test
    public void connectWriteReadDisconnectClassic() {
        connectWriteReadDisconnect(false);
    }

    @Test
    public void connectWriteReadDisconnectLe() {
        connectWriteReadDisconnect(true);
    }

    private void lostLink(boolean le) {
        BTPlugin plugin = plugin(le);
        Toy toy = toy(le, "00:11:22:33:44:09", "LVS-A09");
        AppHost.Callback lost = exec(plugin, "disconnected", "[]");
        AppHost.Callback connect = exec(plugin, "connect", "[\"00:11:22:33:44:09\"]");
        toy.accept();
        connect.await(toy.address);
        // The toy closes its input stream (classic) or its GATT reports disconnection (LE); either
        // way the disconnected callback gets the address.
        toy.lose();
        lost.await(toy.address);
        assertEquals(toy.address, lost.results.get(0).getStrMessage());
    }

    @Test
    public void lostLinkStreamsAddressClassic() {
        lostLink(false);
    }

    @Test
    public void lostLinkStreamsAddressLe() {
        lostLink(true);
    }

    @Test
    public void failedConnectsErrorThenSecureSocketClassic() throws Exception {
        BTPlugin plugin = plugin(false);
        Toy toy = toy(false, "00:11:22:33:44:0A", "LVS-A0A");
        ShadowToyDevice.refusing.add(toy.address);
        // Each of three connects to the refusing toy ends in an ERROR result that still carries
        // the address.
        for (int i = 0; i < 3; i++) {
            AppHost.Callback connect = exec(plugin, "connect", "[\"00:11:22:33:44:0A\"]");
            connect.await(toy.address);
            assertEquals(PluginResult.Status.ERROR.ordinal(), connect.results.get(0).getStatus());
        }
        ShadowToyDevice.refusing.clear();
        // Robolectric gives every secure RFCOMM request its one socket
        BluetoothSocket secure = toy.device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        AppHost.Callback connect = exec(plugin, "connect", "[\"00:11:22:33:44:0A\"]");
        connect.await(toy.address);
        assertEquals(PluginResult.Status.OK.ordinal(), connect.results.get(0).getStatus());
        // The fourth connect succeeds over the secure socket made above; refusing only ever
        // affects the insecure sockets that ShadowToyDevice creates.
        assertTrue(secure.isConnected());
    }

    private void bluetoothOff(boolean le) {
        shadowOf(adapter).setEnabled(false);
        // The adapter is off before loading, so every listed action must return false.
        BTPlugin plugin = plugin(le);
        // BTPluginNew too starts with Bluetooth off, in a fresh process
        BTPluginNew.btUtil2 = null;
        BTPluginNew.btUtil4 = null;
        // BTPluginNew is loaded as well, so the teardown below covers both plugins starting with
        // Bluetooth off.
        AppHost.plugin(activity, "BTPluginNew");
        for (String action : new String[] {"discovery", "cancelDiscovery", "getBTs", "connect", "disconnect", "disconnected", "read", "write"}) {
            assertFalse(action, AppHost.exec(plugin, action, "[\"00:11:22:33:44:0B\", \"\"]", new AppHost.Callback(activity)));
        }
        // the app closes: nothing was bound, and a device refuses to unbind what was never bound
        shadowOf(activity.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
        // handleDestroy must finish without throwing even though unbindService now throws
        // IllegalArgumentException.
        AppHost.webView(activity).handleDestroy();
    }

    @Test
    public void bluetoothOffRefusesEveryActionClassic() {
        bluetoothOff(false);
    }

    @Test
    public void bluetoothOffRefusesEveryActionLe() {
        bluetoothOff(true);
    }

    @Test
    public void connectWaitsForALateServiceLe() {
        // Marking BT4Service unbindable keeps the binding from completing on its own, so the test
        // decides when the service arrives.
        shadowOf(activity.getApplication()).declareComponentUnbindable(new ComponentName(activity, BT4Service.class));
        BTPlugin plugin = plugin(true);
        Toy toy = toy(true, "00:11:22:33:44:0C", "LVS-A0C");
        AppHost.Callback connect = exec(plugin, "connect", "[\"00:11:22:33:44:0C\"]");
        // Three simulated seconds pass while the connect is still pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // the service is bound only now, past the connect's 2 s
        List<ServiceConnection> bound = shadowOf(activity.getApplication()).getBoundServiceConnections();
        // The latest bound connection is handed the service's binder by hand, as the system would
        // on a late bind.
        bound.get(bound.size() - 1).onServiceConnected(new ComponentName(activity, BT4Service.class),
                Robolectric.setupService(BT4Service.class).onBind(new Intent()));
        toy.accept();
        connect.await(toy.address);
        assertEquals(toy.address, connect.results.get(0).getStrMessage());
    }

    @Test
    public void secondDiscoveryRestartsTheTimerClassic() throws Exception {
        BTPlugin plugin = plugin(false);
        Toy toy = toy(false, "00:11:22:33:44:0D", "LVS-A0D");
        exec(plugin, "discovery", "[\"\", \"\"]");
        // Two real seconds pass, so the first discovery's timer would run out well before the
        // second's.
        Toy.sleep(2000);
        AppHost.Callback discovery = exec(plugin, "discovery", "[\"\", \"\"]");
        toy.found();
        // past the first discovery's 10 s the scan goes on and nothing is connected
        Toy.sleep(9000);
        // About eleven seconds after the first discovery began, the scan is still running, so only
        // the second timer counts.
        assertTrue(adapter.isDiscovering());
        assertFalse(ShadowToyDevice.sockets.containsKey(toy.address));
        // The second discovery's callback is the one answered once the toy connects.
        answersDeviceType(toy, discovery, "LVS-A0D");
    }
}
