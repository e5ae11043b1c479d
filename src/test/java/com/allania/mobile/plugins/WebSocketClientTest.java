package com.allania.mobile.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allania.mobile.AppHost;
import com.allania.mobile.MainActivity;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.server.AsyncHttpServer;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebSocketClientTest {

    @After
    public void tearDown() {
        AsyncServer.getDefault().stop();
    }

    @Test
    public void talksWithTheLocalServer() throws Exception {
        MainActivity activity = AppHost.start();
        AppHost.Callback serverEvents = new AppHost.Callback(activity);
        int port = WebSocketLocalServerTest.startServer(activity,
                AppHost.plugin(activity, "WebSocketLocalServer"), serverEvents);
        WebSocketLocalServer server = AppHost.plugin(activity, "WebSocketLocalServer");
        WebSocketClient client = AppHost.plugin(activity, "WebSocketClient");

        AppHost.Callback events = new AppHost.Callback(activity);
        assertTrue(AppHost.exec(client, "create", "[\"ws://127.0.0.1:" + port + "/\"]", events));
        assertEquals("\"O\"", events.await("O"));
        serverEvents.await("\"open\"");

        AppHost.exec(server, "sendMessage", "[\"hi\"]", new AppHost.Callback(activity));
        events.await("Thi");

        AppHost.exec(client, "send", "[\"yo\"]", new AppHost.Callback(activity));
        serverEvents.await("\"yo\"");

        AppHost.exec(client, "close", "[]", new AppHost.Callback(activity));
        events.await("C");
        serverEvents.await("\"close\"");
    }

    @Test
    public void peerCloseAndFailedConnectSendC() throws Exception {
        MainActivity activity = AppHost.start();
        WebSocketClient client = AppHost.plugin(activity, "WebSocketClient");

        // a peer that closes as soon as it is connected
        AsyncHttpServer peer = new AsyncHttpServer();
        peer.websocket("/", (webSocket, request) -> webSocket.close());
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        peer.listen(port);
        AppHost.Callback events = new AppHost.Callback(activity);
        AppHost.exec(client, "create", "[\"ws://127.0.0.1:" + port + "/\"]", events);
        events.await("O");
        events.await("C");

        peer.stop();
        AppHost.Callback failed = new AppHost.Callback(activity);
        AppHost.exec(client, "create", "[\"ws://127.0.0.1:" + port + "/\"]", failed);
        assertEquals("\"C\"", failed.await("C"));
    }
}
