/*
 * Robolectric tests of the BTPluginNew plugin, most scenarios written once as a private method
 * with a flag and run twice, over classic sockets and over LE GATT. setUp starts the host
 * activity, turns the shadow adapter on and clears the plugin's static fields. start then loads
 * the plugin and calls initListener, whose callback collects every event as a JSON message string.
 * Toy objects play the remote devices. await and the Toy helpers advance the main looper's clock
 * while also sleeping in real time, so posted tasks and background threads both get to run.
 */
package com.allania.mobile.plugins.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.allania.mobile.AppHost;
import com.allania.mobile.MainActivity;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowToyDevice.class)
public class BTPluginNewTest {

    private MainActivity activity;
    private BluetoothAdapter adapter;
    private BTPluginNew plugin;
    /**
     * Callback of the initListener call; every event the plugin reports lands in its messages,
     * which count and await search.
     */
    private AppHost.Callback listener;

    @Before
    public void setUp() {
        activity = AppHost.start();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Every action returns false and posts a toast while the adapter is off, as bluetoothOff
        // shows, so it is switched on before any test runs.
        shadowOf(adapter).setEnabled(true);
        // a fresh process
        BTPluginNew.btUtil2 = null;
        BTPluginNew.btUtil4 = null;
        // Static fields outlive each test instance, so clearing them keeps one test's connections
        // and device types out of the next.
        BTPluginNew.btStatus.clear();
        BTPluginNew.btDeviceTypeMap.clear();
    }

    /**
     * LE is enabled before the plugin loads so that it is in place at load time; idle then runs
     * what the plugin posted while loading, before initListener is sent.
     */
    private void start(boolean le) {
        if (le) {
            Toy.enableLe(activity);
        }
        plugin = AppHost.plugin(activity, "BTPluginNew");
        AppHost.idle();
        listener = exec("initListener", "[]");
    }

    /**
     * Picks the Toy variant for the run, so one scenario drives a classic or an LE device with the
     * same address and name.
     */
    private Toy toy(boolean le, String address, String name) {
        return le ? new Toy.Le(activity, address, name) : new Toy.Classic(activity, address, name);
    }

    /**
     * Each action gets its own callback, and the assertion requires exec to return true, so this
     * helper can't be used with the adapter off.
     */
    private AppHost.Callback exec(String action, String args) {
        AppHost.Callback callback = new AppHost.Callback(activity);
        assertTrue(AppHost.exec(plugin, action, args, callback));
        return callback;
    }

    /**
     * Builds the exact JSON string the listener should receive; e.g. ("status", "2", toy at
     * 00:11:22:33:55:01) gives {"type":"status","data":"2","uuid":"00:11:22:33:55:01"}, and a null
     * toy drops the uuid key. data goes in unescaped, so callers pass JSON data with its quotes
     * already escaped.
     */
    static String message(String type, String data, Toy toy) {
        return "{\"type\":\"" + type + "\",\"data\":\"" + data + "\"" + (toy == null ? "" : ",\"uuid\":\"" + toy.address + "\"") + "}";
    }

    /**
     * Counts whole-string matches only, so a message of the same type with other data or uuid
     * doesn't count.
     */
    private int count(String message) {
        return Collections.frequency(listener.messages(), message);
    }

    /** Waits, advancing the main looper's clock, for the message. */
    private void await(String message) {
        // Fifteen seconds of wall time bound the wait; each round advances the looper 500 ms,
        // firing the plugin's delayed tasks, and sleeps 20 ms for worker threads. On timeout the
        // assertion message lists everything received.
        long end = System.currentTimeMillis() + 15000;
        while (count(message) == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Toy.sleep(20);
        }
        assertTrue(message + " in " + listener.messages(), count(message) > 0);
    }

    /** The toy connects, is asked its type and answers it. */
    private void connectsAndAnswersType(Toy toy) {
        toy.accept();
        await(message("status", "2", toy));
        toy.awaitHeard("DeviceType;");
        // The reply carries the toy's address with its colons stripped, e.g. 00:11:22:33:55:02
        // gives ToyW:11:001122335502;, and the find event must repeat the reply verbatim.
        toy.say("ToyW:11:" + toy.address.replace(":", "") + ";");
        await(message("find", "ToyW:11:" + toy.address.replace(":", "") + ";", toy));
    }

    private void repeatingSearch(boolean le) {
        start(le);
        Toy plain = toy(le, "00:11:22:33:55:01", "LVS-H01");
        Toy first = toy(le, "00:11:22:33:55:02", "LVS-A02");
        Toy phone = toy(le, "00:11:22:33:55:03", "Phone");
        // An empty address starts a general search, and all three toys are found before any of
        // them connects.
        exec("discovery", "[\"\"]");
        plain.found();
        first.found();
        phone.found();
        // LVS-A goes first, then the queue moves on 5 s after each status
        connectsAndAnswersType(first);
        // The LVS-H toy, found first, has not appeared in any message yet.
        assertFalse(listener.messages().toString().contains(plain.address));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        connectsAndAnswersType(plain);
        // The Phone toy is never connected: no GATT and no socket were made for it.
        assertTrue(shadowOf(phone.device).getBluetoothGatts().isEmpty());
        assertFalse(ShadowToyDevice.sockets.containsKey(phone.address));

        // the next search reports the known type without connecting again
        Object socket = ShadowToyDevice.sockets.get(first.address);
        // The socket and GATT count are kept so the checks below can show that the second search
        // reused the first connection.
        int gatts = shadowOf(first.device).getBluetoothGatts().size();
        exec("discovery", "[\"\"]");
        first.found();
        String find = message("find", "ToyW:11:001122335502;", first);
        // The first search already produced one find for this toy, so the loop waits for a second;
        // here it only idles the looper instead of advancing the clock.
        long end = System.currentTimeMillis() + 10000;
        while (count(find) < 2 && System.currentTimeMillis() < end) {
            AppHost.idle();
            Toy.sleep(20);
        }
        // Exactly two: the rediscovered toy is reported once more, not repeatedly.
        assertEquals(2, count(find));
        assertSame(socket, ShadowToyDevice.sockets.get(first.address));
        assertEquals(gatts, shadowOf(first.device).getBluetoothGatts().size());
    }

    @Test
    public void repeatingSearchConnectsQueueAndRemembersTypesClassic() {
        repeatingSearch(false);
    }

    @Test
    public void repeatingSearchConnectsQueueAndRemembersTypesLe() {
        repeatingSearch(true);
    }

    private void discoveryWithAddress(boolean le) {
        start(le);
        Toy other = toy(le, "00:11:22:33:55:04", "LVS-A04");
        Toy toy = toy(le, "00:11:22:33:55:05", "LVS-H05");
        // The target toy is never reported by a scan, so it is reached by address alone; the other
        // LVS-A toy, found meanwhile, never appears in any message.
        exec("discovery", "[\"00:11:22:33:55:05\"]");
        other.found();
        connectsAndAnswersType(toy);
        assertFalse(listener.messages().toString().contains(other.address));
    }

    @Test
    public void discoveryWithAddressConnectsThatToyClassic() {
        discoveryWithAddress(false);
    }

    @Test
    public void discoveryWithAddressConnectsThatToyLe() {
        discoveryWithAddress(true);
    }

    private void connectWriteRead(boolean le) {
        start(le);
        Toy a = toy(le, "00:11:22:33:55:06", "LVS-A06");
        Toy b = toy(le, "00:11:22:33:55:07", "LVS-A07");
        exec("connect", "[\"00:11:22:33:55:06\", \"2\"]");
        a.accept();
        await(message("status", "2", a));
        exec("connect", "[\"00:11:22:33:55:07\", \"2\"]");
        b.accept();
        await(message("status", "2", b));

        // Writes are routed by their address argument: only toy a hears the command.
        exec("write", "[\"00:11:22:33:55:06\", \"Vibrate:5;\"]");
        assertTrue(a.awaitHeard("Vibrate:5;").endsWith("Vibrate:5;"));
        assertFalse(b.heard().contains("Vibrate"));

        // Each reply from b ends in a semicolon and comes back as a read event carrying b's uuid.
        b.say("80;");
        await(message("read", "80;", b));
        // The OK; sent between them, with 700 ms of real time before Done;, yields no read event:
        // the count below finds only two, for 80; and Done;.
        b.say("OK;");
        Toy.sleep(700);
        b.say("Done;");
        await(message("read", "Done;", b));
        // Splitting the list's text on the quoted type name gives one more piece than there are
        // read events.
        assertEquals(2, listener.messages().toString().split("\"read\"").length - 1);

        // a connected toy connected again answers at once from its stored status
        exec("connect", "[\"00:11:22:33:55:06\", \"2\"]");
        exec("connect", "[\"00:11:22:33:55:06\", \"2\"]");
        // Three statuses for a: one from its first connect and one from each of the two repeat
        // connects.
        assertEquals(3, count(message("status", "2", a)));
    }

    @Test
    public void connectWriteReadTwoToysClassic() {
        connectWriteRead(false);
    }

    @Test
    public void connectWriteReadTwoToysLe() {
        connectWriteRead(true);
    }

    private void disconnects(boolean le) {
        start(le);
        Toy a = toy(le, "00:11:22:33:55:08", "LVS-A08");
        Toy b = toy(le, "00:11:22:33:55:09", "LVS-A09");
        exec("connect", "[\"00:11:22:33:55:08\", \"2\"]");
        a.accept();
        exec("connect", "[\"00:11:22:33:55:09\", \"2\"]");
        b.accept();
        // Only b's status is awaited; a's connect is left to complete alongside it.
        await(message("status", "2", b));

        exec("disconnect", "[\"00:11:22:33:55:08\"]");
        await(message("status", "3", a));
        // Disconnecting one address leaves the other toy's status untouched.
        assertEquals(0, count(message("status", "3", b)));

        // With a null address, b, the only toy still connected, reports status 3 as well.
        exec("disconnect", "[null]");
        await(message("status", "3", b));

        // Clearing the results drops a's earlier status messages, so the awaits below can't be met
        // by the first round.
        listener.results.clear();
        exec("connect", "[\"00:11:22:33:55:08\", \"2\"]");
        a.accept();
        await(message("status", "2", a));
        exec("disconnectAll", "[]");
        await(message("status", "3", a));
    }

    @Test
    public void disconnectOneNullAndAllClassic() {
        disconnects(false);
    }

    @Test
    public void disconnectOneNullAndAllLe() {
        disconnects(true);
    }

    private void getBTsThenCancel(boolean le) {
        start(le);
        Toy speaker = toy(le, "00:11:22:33:55:0A", "Speaker");
        exec("getBTs", "[]");
        speaker.found();
        // The found device is streamed as a getBTs message whose data is a JSON object of address
        // to name, even for a name without LVS-.
        assertEquals(1, count(message("getBTs", "{\\\"00:11:22:33:55:0A\\\":\\\"Speaker\\\"}", null)));

        exec("cancelDiscovery", "[]");
        // Cancelling must stop both classic discovery and every LE scan callback, in either mode.
        assertFalse(adapter.isDiscovering());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void getBTsStreamsEveryDeviceClassic() {
        getBTsThenCancel(false);
    }

    @Test
    public void getBTsStreamsEveryDeviceLe() {
        getBTsThenCancel(true);
    }

    private void bluetoothOff(boolean le) {
        start(le);
        // Turned off after loading, so every action meets a disabled adapter.
        shadowOf(adapter).setEnabled(false);
        String[] actions = {"initListener", "discovery", "cancelDiscovery", "connect", "disconnect", "disconnectAll", "write", "getBTs"};
        for (String action : actions) {
            // All actions get the same argument list; each returns false and posts one toast with
            // data 1, so the toast count equals the number of actions.
            assertFalse(action, AppHost.exec(plugin, action, "[\"00:11:22:33:55:0B\", \"2\"]", new AppHost.Callback(activity)));
        }
        assertEquals(actions.length, count(message("toast", "1", null)));
    }

    @Test
    public void bluetoothOffToastsEveryActionClassic() {
        bluetoothOff(false);
    }

    @Test
    public void bluetoothOffToastsEveryActionLe() {
        bluetoothOff(true);
    }

    @Test
    public void failedConnectLeavesOtherToysConnectedClassic() {
        start(false);
        Toy a = toy(false, "00:11:22:33:55:0C", "LVS-A0C");
        Toy b = toy(false, "00:11:22:33:55:0D", "LVS-A0D");
        exec("connect", "[\"00:11:22:33:55:0C\", \"2\"]");
        a.accept();
        await(message("status", "2", a));
        // A refusing address gets a closed socket whose connect throws.
        ShadowToyDevice.refusing.add(b.address);
        exec("connect", "[\"00:11:22:33:55:0D\", \"2\"]");
        await(message("status", "3", b));

        // Real and looper time pass so that any late effect of b's failure on a would show up as a
        // status 3 for a.
        Toy.sleep(300);
        AppHost.idle();
        assertEquals(0, count(message("status", "3", a)));
        // The write reaching a shows its connection survived b's failure.
        exec("write", "[\"00:11:22:33:55:0C\", \"Vibrate:1;\"]");
        assertTrue(a.awaitHeard("Vibrate:1;").endsWith("Vibrate:1;"));
    }

    @Test
    public void failedServiceDiscoveryIsAFailureLe() {
        start(true);
        Toy.Le toy = new Toy.Le(activity, "00:11:22:33:55:0E", "LVS-A0E");
        exec("connect", "[\"00:11:22:33:55:0E\", \"2\"]");
        // The GATT connects but service discovery reports GATT_FAILURE; the plugin must report
        // status 3 and, three simulated seconds later, still no status 2.
        toy.failServices();
        await(message("status", "3", toy));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, count(message("status", "2", toy)));
    }

    @Test
    public void bluetoothEnabledLaterRegistersOneReceiverClassic() {
        // Loaded with the adapter off, the plugin asks for Bluetooth through an activity for
        // result; that request's intent is kept to answer it later.
        shadowOf(adapter).setEnabled(false);
        plugin = AppHost.plugin(activity, "BTPluginNew");
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(adapter).setEnabled(true);
        listener = exec("initListener", "[]");
        // a connect sets the util up before the answer to the enable request comes
        exec("connect", "[\"00:11:22:33:55:0F\", \"2\"]");
        // The OK result arriving after the connect must not add a second receiver: one found
        // device gives exactly one getBTs message.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        exec("getBTs", "[]");
        toy(false, "00:11:22:33:55:10", "Speaker").found();
        assertEquals(1, count(message("getBTs", "{\\\"00:11:22:33:55:10\\\":\\\"Speaker\\\"}", null)));
    }

    @Test
    public void toyWithoutSocketFailsClassic() {
        start(false);
        Toy toy = toy(false, "00:11:22:33:55:11", "LVS-A11");
        // An unreachable address makes socket creation throw IOException.
        ShadowToyDevice.unreachable.add(toy.address);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler collects exceptions escaping any thread, so a crash on a background
        // thread shows up in the list instead of being lost; finally restores the old handler even
        // when await fails.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            exec("connect", "[\"00:11:22:33:55:11\", \"2\"]");
            await(message("status", "3", toy));
            Toy.sleep(300);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(Collections.emptyList(), crashes);
    }
}
