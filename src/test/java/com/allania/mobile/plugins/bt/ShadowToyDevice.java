package com.allania.mobile.plugins.bt;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Test shadow: a toy's insecure RFCOMM socket is one of Robolectric's sockets that the test can
 * reach by the toy's address, to feed its input and read its output; a refusing toy fails the
 * connect, and an unreachable one gets no socket at all.
 */
@Implements(BluetoothDevice.class)
public class ShadowToyDevice extends ShadowBluetoothDevice {
    public static final Map<String, BluetoothSocket> sockets = new ConcurrentHashMap<>();
    public static final Set<String> refusing = ConcurrentHashMap.newKeySet();
    public static final Set<String> unreachable = ConcurrentHashMap.newKeySet();

    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        if (unreachable.contains(device.getAddress())) {
            throw new IOException("unreachable");
        }
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        if (refusing.contains(device.getAddress())) {
            // a closed socket fails its connect
            shadowOf(socket).setConnectException(new IOException("refused"));
            try {
                socket.close();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        sockets.put(device.getAddress(), socket);
        return socket;
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        if (unreachable.contains(device.getAddress())) {
            throw new IOException("unreachable");
        }
        return super.createRfcommSocketToServiceRecord(uuid);
    }

    @Resetter
    public static void reset() {
        ShadowBluetoothDevice.reset();
        sockets.clear();
        refusing.clear();
        unreachable.clear();
    }
}
