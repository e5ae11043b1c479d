package com.allania.mobile.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.allania.mobile.AppHost;
import com.allania.mobile.MainActivity;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WebSocketLocalServerTest {

    static final String INIT = "[{\"order\":{\"Vibrate\":{\"toys\":\"lush,hush\",\"max\":20},\"StartMove\":{\"toys\":\"lush\"}},"
            + "\"error\":{\"400\":\"Invalid Command\",\"401\":\"Toy Not Found\",\"402\":\"Toy Not Connected\","
            + "\"403\":\"Toy Doesn't Support\",\"404\":\"Invalid Parameter\",\"500\":\"HTTP server disabled\"}}]";
    static final String TOYS = "[{\"t1\":{\"type\":\"lush\",\"name\":\"Lush\",\"status\":1,\"nickName\":\"a\",\"battery\":80,\"version\":3},"
            + "\"t2\":{\"type\":\"lush\",\"name\":\"Lush\",\"status\":0,\"nickName\":\"b\",\"battery\":50},"
            + "\"t3\":{\"type\":\"edge\",\"name\":\"Edge\",\"status\":1,\"nickName\":\"c\",\"battery\":40}}]";

    private MainActivity activity;
    private WebSocketLocalServer server;
    private AppHost.Callback events;

    /** Starts the plugin's server and gives its port, read through getLANIP. */
    static int startServer(MainActivity activity, WebSocketLocalServer server, AppHost.Callback events) throws Exception {
        setWifi(activity, "192.168.1.23");
        assertTrue(AppHost.exec(server, "initialization", INIT, events));
        events.await("didStart");
        AppHost.Callback ip = new AppHost.Callback(activity);
        AppHost.exec(server, "getLANIP", "[]", ip);
        String message = events.await("network");
        String address = new JSONObject(message).getJSONObject("data").getString("ip");
        return Integer.parseInt(address.substring(address.indexOf(':') + 1));
    }

    static void setWifi(MainActivity activity, String ip) throws Exception {
        WifiManager wifiManager = (WifiManager) activity.getSystemService(android.content.Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(ip != null);
        if (ip != null) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setInetAddress(InetAddress.getByName(ip));
            shadowOf(wifiManager).setConnectionInfo(info);
        }
    }

    static String get(int port, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setReadTimeout(5000);
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    @Before
    public void setUp() {
        activity = AppHost.start();
        server = AppHost.plugin(activity, "WebSocketLocalServer");
        events = new AppHost.Callback(activity);
    }

    @After
    public void tearDown() {
        // closes every socket the tests opened, so the next test finds 34567 free
        AsyncServer.getDefault().stop();
    }

    @Test
    public void serverStartsOnItsPortAndMovesWhenTaken() throws Exception {
        assertEquals(34567, startServer(activity, server, events));

        // a second app's server finds the port taken, says so and listens on another one
        MainActivity other = AppHost.start();
        AppHost.Callback otherEvents = new AppHost.Callback(other);
        int port = startServer(other, AppHost.plugin(other, "WebSocketLocalServer"), otherEvents);
        assertNotEquals(34567, port);
        otherEvents.await("\"error\"");
        assertTrue(get(port, "/GetToys").contains("500"));
    }

    @Test
    public void httpOrdersAnswerWithTheirCodes() throws Exception {
        int port = startServer(activity, server, events);
        String[][] cases = {
                {"/GetToys", "{\"type\":\"error\",\"data\":\"HTTP server disabled\",\"code\":500}"},
        };
        check(port, cases);

        AppHost.exec(server, "syncToy", TOYS, new AppHost.Callback(activity));
        AppHost.exec(server, "enableHttp", "[true]", new AppHost.Callback(activity));
        cases = new String[][] {
                {"/Battery", "{\"type\":\"ok\",\"data\":80,\"code\":200}"},
                {"/Battery?t=t3", "{\"type\":\"ok\",\"data\":40,\"code\":200}"},
                {"/Battery?t=zz", "{\"type\":\"error\",\"data\":\"Toy Not Connected\",\"code\":402}"},
                {"/Vibrate?t=t1&v=5", "{\"type\":\"ok\",\"code\":200}"},
                {"/Vibrate?v=20", "{\"type\":\"ok\",\"code\":200}"},
                {"/StartMove?t=t1", "{\"type\":\"ok\",\"data\":\"192.168.1.23:" + port + "\",\"code\":200}"},
                {"/Nope?t=t1", "{\"type\":\"error\",\"data\":\"Invalid Command\",\"code\":400}"},
                {"/Vibrate?t=zz&v=1", "{\"type\":\"error\",\"data\":\"Toy Not Found\",\"code\":401}"},
                {"/Vibrate?t=t2&v=1", "{\"type\":\"error\",\"data\":\"Toy Not Connected\",\"code\":402}"},
                {"/Vibrate?t=t3&v=1", "{\"type\":\"error\",\"data\":\"Toy Doesn't Support\",\"code\":403}"},
                {"/Vibrate?t=t1&v=21", "{\"type\":\"error\",\"data\":\"Invalid Parameter\",\"code\":404}"},
                {"/Vibrate?t=t1", "{\"type\":\"error\",\"data\":\"Invalid Parameter\",\"code\":404}"},
                {"/Battery?t=t1&callback=cb", "cb({\"type\":\"ok\",\"data\":80,\"code\":200})"},
                {"/Battery?t=t1&callback=alert(1)", "{\"type\":\"ok\",\"data\":80,\"code\":200}"},
        };
        check(port, cases);

        JSONArray toys = new JSONObject(get(port, "/GetToys")).getJSONArray("data");
        assertEquals(3, toys.length());
        assertEquals("{\"id\":\"t1\",\"type\":\"lush\",\"name\":\"Lush\",\"status\":1,\"nickName\":\"a\"}", toys.get(0).toString());
        assertTrue(get(port, "/crossdomain.xml").contains("<allow-access-from domain=\"*\""));
        // JSONP wraps the asset in quotes, so it must stay on one line
        assertEquals("xd('<?xml version=\"1.0\"?><cross-domain-policy><allow-access-from domain=\"*\" />"
                + "</cross-domain-policy>')", get(port, "/crossdomain.xml?callback=xd"));

        // an accepted order goes to the web side
        JSONObject order = new JSONObject(new JSONObject(events.await("\"path\\\":\\\"Vibrate")).getString("data"));
        assertEquals("http", order.getString("type"));
        assertEquals("t1", order.getJSONObject("data").getString("t"));
        assertEquals("5", order.getJSONObject("data").getString("v"));
    }

    private static void check(int port, String[][] cases) throws Exception {
        for (String[] c : cases) {
            assertEquals(c[0], c[1], get(port, c[0]));
        }
    }

    @Test
    public void webSocketPeerOpensSendsAndCloses() throws Exception {
        int port = startServer(activity, server, events);
        List<String> received = new CopyOnWriteArrayList<>();
        WebSocket peer = AsyncHttpClient.getDefaultInstance()
                .websocket("ws://127.0.0.1:" + port + "/", null, null).get(5, TimeUnit.SECONDS);
        peer.setStringCallback(received::add);
        events.await("\"open\"");

        peer.send("hello");
        assertEquals("{\"type\":\"message\",\"data\":\"hello\"}", events.await("hello"));

        AppHost.exec(server, "sendMessage", "[\"to peer\"]", new AppHost.Callback(activity));
        long end = System.currentTimeMillis() + 5000;
        while (received.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("to peer", received.get(0));

        // a second peer keeps getting messages when the first one leaves
        WebSocket second = AsyncHttpClient.getDefaultInstance()
                .websocket("ws://127.0.0.1:" + port + "/", null, null).get(5, TimeUnit.SECONDS);
        second.setStringCallback(received::add);
        end = System.currentTimeMillis() + 5000;
        while (Collections.frequency(events.messages(), "{\"type\":\"open\"}") < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        peer.close();
        events.await("\"close\"");
        AppHost.exec(server, "sendMessage", "[\"to second\"]", new AppHost.Callback(activity));
        end = System.currentTimeMillis() + 5000;
        while (received.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("to second", received.get(1));
    }

    @Test
    public void getLANIPWithAndWithoutWifi() throws Exception {
        int port = startServer(activity, server, events);
        assertEquals("{\"type\":\"network\",\"data\":{\"ip\":\"192.168.1.23:" + port + "\"}}", events.await("network"));

        setWifi(activity, null);
        AppHost.Callback second = new AppHost.Callback(activity);
        events.results.clear();
        AppHost.exec(server, "getLANIP", "[]", second);
        assertEquals("{\"type\":\"network\",\"data\":{}}", events.await("network"));
    }
}
