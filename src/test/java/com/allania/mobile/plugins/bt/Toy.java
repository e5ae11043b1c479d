/*
 * Lets tests play remote toys over Robolectric shadows through one abstract API with two variants.
 * Classic drives the RFCOMM socket that ShadowToyDevice records per address, and Le drives the
 * latest GATT the app opened to the shadow device. found reports a scan result, accept completes a
 * connection the app has started, and say, heard and lose then act on that link. The waits loop on
 * wall time while idling or advancing the main looper, so background threads and posted tasks both
 * make progress.
 */
package com.allania.mobile.plugins.bt;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.allania.mobile.AppHost;
import com.allania.mobile.MainActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;

/**
 * A toy as the tests play it, over Robolectric's Bluetooth stand-ins: classic through its RFCOMM
 * socket (ShadowToyDevice), LE through the GATT connection the app opens to it.
 */
abstract class Toy {
    final MainActivity activity;
    final BluetoothDevice device;
    final String address;

    Toy(MainActivity activity, String address, String name) {
        this.activity = activity;
        this.address = address;
        // The name set on this shadow device is what the tests expect the plugin to report, e.g.
        // in getBTs and deviceType answers.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
    }

    /** The phone's scan finds the toy. */
    abstract void found();

    /** The toy takes the connection that the app opened. */
    abstract void accept();

    /**
     * Sends text from the toy to the app: into the socket's input stream on classic, as a
     * characteristic notification on LE.
     */
    abstract void say(String text);

    /** What the app wrote to the toy (LE: the last write). */
    abstract String heard();

    /**
     * Ends the link from the toy's side, which the app sees as a lost connection.
     */
    abstract void lose();

    /** Waits, advancing the main looper's clock, until the toy has heard the text. */
    String awaitHeard(String text) {
        // Gives up after 10 s of wall time and returns whatever was heard, leaving the caller to
        // assert on it.
        long end = System.currentTimeMillis() + 10000;
        while (!heard().contains(text) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            sleep(20);
        }
        return heard();
    }

    /**
     * Turns an interrupt into an AssertionError so callers need no throws clause.
     */
    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Reports Bluetooth LE and makes the BT4Service binding that the host would make. */
    static void enableLe(MainActivity activity) {
        // With this feature reported and the binding in place, BTPlugin loads BT4Util, as
        // BTPluginTest.plugin asserts.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Binding the BT4Service component yields the binder of a service that Robolectric has set
        // up.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, BT4Service.class),
                Robolectric.setupService(BT4Service.class).onBind(new Intent()));
    }

    static class Classic extends Toy {
        /**
         * Accumulates everything drained from the socket's output, so earlier writes stay visible
         * after later reads.
         */
        private final StringBuilder heard = new StringBuilder();

        Classic(MainActivity activity, String address, String name) {
            super(activity, address, name);
        }

        /**
         * Polls up to 15 s for a connected socket at this address, idling between tries; a refused
         * socket is closed and never counts as connected, so say or heard on it end in an
         * AssertionError.
         */
        BluetoothSocket socket() {
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end) {
                BluetoothSocket socket = ShadowToyDevice.sockets.get(address);
                if (socket != null && socket.isConnected()) {
                    return socket;
                }
                AppHost.idle();
                sleep(20);
            }
            throw new AssertionError("no connection to " + address);
        }

        @Override
        void found() {
            // Classic discovery is the ACTION_FOUND broadcast; idle delivers it to the registered
            // receiver.
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            AppHost.idle();
        }

        @Override
        void accept() {
            // Accepting only waits for the app's connect to succeed; the toy sends nothing.
            socket();
        }

        @Override
        void say(String text) {
            try {
                // The feeder writes into the stream the app reads from the socket.
                OutputStream out = shadowOf(socket()).getInputStreamFeeder();
                out.write(text.getBytes());
                out.flush();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        @Override
        String heard() {
            try {
                // The sink holds what the app wrote; reading only the available bytes never
                // blocks.
                InputStream in = shadowOf(socket()).getOutputStreamSink();
                while (in.available() > 0) {
                    heard.append((char) in.read());
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return heard.toString();
        }

        @Override
        void lose() {
            try {
                // Closing the feeder ends the app's input stream.
                shadowOf(socket()).getInputStreamFeeder().close();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    static class Le extends Toy {
        private BluetoothGatt gatt;
        /**
         * One characteristic object lives as long as the toy, so say updates and notifies the same
         * one that accept put into the service.
         */
        private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
                UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);

        Le(MainActivity activity, String address, String name) {
            super(activity, address, name);
        }

        @Override
        void found() {
            // Every registered LE scan callback gets the device, with a fixed RSSI and an empty
            // scan record; with no scan running, nothing happens.
            for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
                callback.onLeScan(device, -40, new byte[0]);
            }
        }

        /**
         * Returns the latest GATT; if none appeared within 15 s, get on the empty list throws.
         */
        private BluetoothGatt awaitGatt() {
            long end = System.currentTimeMillis() + 15000;
            List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
            while (gatts.isEmpty() && System.currentTimeMillis() < end) {
                AppHost.idle();
                sleep(20);
            }
            return gatts.get(gatts.size() - 1);
        }

        @Override
        void accept() {
            BluetoothGatt latest = awaitGatt();
            if (gatt == latest) {
                // a reconnect through the same GATT connects at once
                return;
            }
            gatt = latest;
            // Builds the service the app will discover: a write-without-response characteristic,
            // plus the notify characteristic with the descriptor whose UUID BT4Service defines.
            BluetoothGattService service = new BluetoothGattService(
                    UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(
                    UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0));
            notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BT4Service.NOTIFY_DESCRIPTOR_UUID_STR), 0));
            service.addCharacteristic(notify);
            shadowOf(gatt).addDiscoverableService(service);
            // The connection is reported only after the service is added, so a discovery the
            // connection sets off can find it.
            shadowOf(gatt).notifyConnection(address);
            AppHost.idle();
        }

        /** The toy takes the connection, but its services can't be read. */
        void failServices() {
            gatt = awaitGatt();
            shadowOf(gatt).notifyConnection(address);
            // The failure goes straight to the app's GATT callback, right after the connection is
            // reported.
            shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
            AppHost.idle();
        }

        @Override
        void say(String text) {
            // The text becomes the characteristic's value, and the change callback hands it to the
            // app as a notification would.
            notify.setValue(text);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
            AppHost.idle();
        }

        @Override
        String heard() {
            // Before accept there is no GATT, and a GATT with no writes gives null; both read as
            // an empty string.
            byte[] bytes = gatt == null ? null : shadowOf(gatt).getLatestWrittenBytes();
            return bytes == null ? "" : new String(bytes);
        }

        @Override
        void lose() {
            shadowOf(gatt).notifyDisconnection(address);
            AppHost.idle();
        }

        boolean connected() {
            // False before any accept, and after lose once the shadow reports the GATT
            // disconnected.
            return gatt != null && shadowOf(gatt).isConnected();
        }
    }
}
