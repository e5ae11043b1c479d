/*
 * Runs a local HTTP and WebSocket server on the device and relays its traffic to the app's
 * JavaScript as events on one long-lived Cordova callback. The "initialization" action must come
 * first: it supplies the order rules and error texts and starts the server. The toy list from
 * "syncToy" and the flag from "enableHttp" then decide how each HTTP GET is answered. Accepted
 * HTTP commands and WebSocket text frames both reach JavaScript as "message" events. The
 * "sendMessage" action writes back to the most recently connected WebSocket.
 */
package com.allania.mobile.plugins;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.gson.Gson;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.allania.mobile.R;
import com.allania.mobile.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketLocalServer extends CordovaPlugin {

	private static final String TAG = "WebSocketLocalServer";
	/**
	 * Replaced by each new connection and cleared on close only while it still holds the closing
	 * socket.
	 */
	private WebSocket client = null;
	/**
	 * Kept callback that receives every event; set by "initialization", or by the first other
	 * action if none is held yet.
	 */
	private CallbackContext dataCallback;
	/**
	 * Overwritten by listenServer on each attempt; reported by getLANIP and in StartMove replies.
	 */
	private int port = 34567;
	/**
	 * Keyed by request path; each rule has a "toys" string and an optional integer "max".
	 */
	private JSONObject orderObj;
	/**
	 * Keyed by status code as a string, e.g. "402"; the value becomes the error reply's data.
	 */
	private JSONObject errorObj;
	/**
	 * Keyed by toy id; entries hold fields such as "type", "status" and "battery".
	 */
	private JSONObject toyObj;
	/**
	 * Stays null until getLANIP finds a valid Wi-Fi address.
	 */
	private String address;
	/**
	 * Set from each GET's query and read by sendResponse and sendRawResponse.
	 */
	private String jsonpCallback = null;
	/**
	 * False until "enableHttp" sets it, so every GET route before then answers with the 500 error.
	 */
	private boolean httpServerEnable;

	@Override
	public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException {
		// isNull(0) is also true for an empty array, so the log line still works then.
		Log.d(TAG,"------action:--"+action+"----"+(data.isNull(0) ? "" : data.get(0)));
		if (action.equals("initialization")) {
			dataCallback = callbackContext;
			// A missing "order" or "error" key lands in the empty catch, so the server is not
			// started and no result is sent.
			try {
				orderObj = data.getJSONObject(0).getJSONObject("order");
				errorObj = data.getJSONObject(0).getJSONObject("error");
				buildSocketServer();
			} catch (Exception e) {
			}
		} else {
			if (action.equals("sendMessage")) {
				String output = data.getString(0);
				// Blank text, or no open client, drops the message without any error.
				if (output != null && !output.trim().equals("") && client != null && client.isOpen()) {
					client.send(output);
				}
			} else if (action.equals("getLANIP")) {
				String ip = getIP();
				JSONObject json = new JSONObject();
				if (ip != null) {
					address = ip;
					try {
						json.put("ip", ip + ":" + port);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				sendMessage("network", json);
			} else if (action.equals("syncToy")) {
				toyObj = data.getJSONObject(0);
			} else if (action.equals("enableHttp")) {
				httpServerEnable = data.getBoolean(0);
			}
			// The first callback is kept open as the event channel; later calls are completed at
			// once.
			if (dataCallback == null) {
				dataCallback = callbackContext;
			} else {
				callbackContext.success();
			}
		}

		// True even for an unknown action, so Cordova never reports it as unhandled.
		return true;
	}

	/**
	 * Result lies in [min, max), e.g. 30000 to 59999, because Math.random() is below 1.
	 */
	private int getRandomNum(int min, int max) {
		int range = max - min;
		return min + (int)(Math.random() * range);
	}

	/**
	 * Cleared only by the server's error callback set in buildSocketServer.
	 */
	private boolean listenResult = true;
	private int listenTries = 0;
	private void listenServer(final AsyncHttpServer server) {
		port = getRandomNum(30000, 60000);
		if (listenTries == 0) {
			port = 34567; //first go, use default port
		}
		// Reset before each attempt so that only an error reported for this attempt marks it
		// failed.
		listenResult = true;
		server.listen(port);
		// The first attempt has listenTries 0; once retries have raised it to 5, a failure leaves
		// listenResult false and no routes are registered.
		if (!listenResult && listenTries++ < 5) {   // retry on a random port, at most 5 more times
			listenServer(server);
		}
	}

	/**
	 * Loads a keystore from a raw resource, then serves TLS on port 34568 in an endless loop that
	 * blocks the calling thread. Each connection is handled in turn: up to 20 bytes are read, a
	 * fixed reply is written and the socket is closed.
	 */
	private void listenSSLServer() {
		try {
			String algo = KeyStore.getDefaultType();

			String pass = "<keystore-password>";
			KeyStore ks = KeyStore.getInstance(algo);

			ks.load(cordova.getActivity().getResources().openRawResource(R.raw.serverkeystore),pass.toCharArray());

			String keyalg = KeyManagerFactory.getDefaultAlgorithm();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyalg);
			// The same password unlocks both the store and its keys.
			kmf.init(ks, pass.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			SSLServerSocket serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(34568);

			if (serverSocket != null) {
				while (true) {
					try {
						System.out.println("Server Side......");

						Socket s = serverSocket.accept();
						InputStream input = s.getInputStream();

						OutputStream output = s.getOutputStream();

						BufferedInputStream bis = new BufferedInputStream(input);
						BufferedOutputStream bos = new BufferedOutputStream(output);

						byte[] buffer = new byte[20];
						// A single read fills at most 20 bytes; unfilled bytes stay zero and are
						// printed with the rest.
						bis.read(buffer);

						System.out.println(new String(buffer));

						bos.write("This is Server".getBytes());
						bos.flush();

						s.close();
					} catch (Exception e) {
						System.out.println(e);
					}
				}
			} else {
				System.out.println("ERROR");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void buildSocketServer() {
		AsyncHttpServer server = new AsyncHttpServer();
		server.setErrorCallback(new CompletedCallback() {
			@Override
			public void onCompleted(Exception ex) {
				Log.d(TAG, "创建失败");
				listenResult = false;
				// Besides blocking registration, the failure reaches JavaScript as an "error"
				// event with no data.
				sendMessage("error", null);
			}
		});

		listenServer(server);
		// Routes and the "didStart" event only follow a successful listen.
		if (listenResult) {
			server.websocket("/", new AsyncHttpServer.WebSocketRequestCallback() {

				@Override
				public void onConnected(final WebSocket webSocket, AsyncHttpServerRequest request) {
					System.err.println("=======onConnected" + request);
					// An earlier socket stays open but no longer receives sendMessage output.
					client = webSocket;
					webSocket.setClosedCallback(new CompletedCallback() {
						@Override
						public void onCompleted(Exception ex) {
							try {
								if (ex != null) {
									Log.d("WebSocket", "Error");
								}
							} finally {
								// a newer client stays the one that messages go to
								if (client == webSocket) {
									client = null;
								}
								// Sent for every socket that closes, including one already
								// replaced.
								sendMessage("close", null);
							}
						}
					});
					webSocket.setStringCallback(new WebSocket.StringCallback() {
						@Override
						public void onStringAvailable(String s) {
							System.err.println("=======message" + s);
							// The frame text is forwarded unchanged as the event's data string.
							sendMessage("message", s);
						}
					});
					sendMessage("open", null);
				}

			});
			// Matches every GET path; the path checks below choose the reply.
			server.get("/.*", new HttpServerRequestCallback() {
				@Override
				public void onRequest(final AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
					Multimap paramMap = request.getQuery();
					// Read before the enable check, so even the 500 error is wrapped as JSONP.
					jsonpCallback = paramMap.getString("callback");
					// only plain JavaScript identifiers are accepted as JSONP callback names
					if (jsonpCallback != null && !jsonpCallback.matches("[A-Za-z_$][\\w$.]*")) {
						jsonpCallback = null;
					}

					if (!httpServerEnable) {
						sendErrorResponse(response, 500);
						return;
					}

					// Drops the leading slash, e.g. "/GetToys" becomes "GetToys"; the three fixed
					// names are matched before orderObj is consulted.
					String path = request.getPath().substring(1);
					if (path.equals("crossdomain.xml")) {
						String content = Utils.getFromAssets(cordova.getActivity(), "crossdomain.xml");
						sendRawResponse(response, content);
					} else if (path.equals("GetToys")) {
						sendResponse(response, true, generateToyWithoutType(), 200);
					} else if (path.equals("Battery")) {
						// With no "t", or "t=null", the first connected toy is used; an unknown
						// id, no connected toy or a null toyObj all give 402.
						String toyId = paramMap.getString("t");
						try {
							JSONObject toy;
							if (isEmpty(toyId)) {
								toy = getConnectToy();
							} else {
								if (toyObj.has(toyId)) {
									toy = toyObj.getJSONObject(toyId);
								} else {
									sendErrorResponse(response, 402);
									return;
								}
							}
							if (toy == null) {
								sendErrorResponse(response, 402);
								return;
							}
							sendResponse(response, true, toy.getInt("battery"), 200);
						} catch (Exception e) {
							e.printStackTrace();
							sendErrorResponse(response, 402);
							return;
						}
					} else if (!orderObj.has(path)) {
						sendErrorResponse(response, 400);
					} else {
						String toyId = paramMap.getString("t");
						String value = paramMap.getString("v");
						int code = checkOrder(path, toyId, value);
						if (code == 200) {
							Map<String, String> params = new HashMap<String, String>();
							params.put("path", path);
							// The path and the query keys, one value per key, go to JavaScript as
							// JSON shaped like {"type":"http","data":{"path":...}}.
							for (String key : paramMap.keySet()) {
								params.put(key, paramMap.getString(key));
							}
							Map<String, Object> data = new HashMap<String, Object>();
							data.put("type", "http");
							data.put("data", params);
							sendMessage("message", new Gson().toJson(data));

							Object tmpData = null;
							if (path.equals("StartMove")) {
								tmpData = address + ":" + port;
							}
							sendResponse(response, true, tmpData, code);
						} else {
							sendErrorResponse(response, code);
						}
					}
				}
			});
			sendMessage("didStart", null);
		}
	}

	/**
	 * Builds one object per toy with its id plus only type, name, status and nickName, so fields
	 * like battery are dropped. Gives an empty array when toyObj is null; an exception returns the
	 * objects built so far.
	 */
	private Object generateToyWithoutType() {
		JSONArray jsonArray = new JSONArray();
		try {
			if (toyObj != null) {
				Iterator<String> keys = toyObj.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					JSONObject toy = toyObj.getJSONObject(key);
					JSONObject newToy = new JSONObject();
					newToy.put("id", key);
					Iterator<String> toyKeys = toy.keys();
					List<String> showKeys = Arrays.asList("type", "name", "status", "nickName");
					while (toyKeys.hasNext()) {
						String toyKey = toyKeys.next();
						if (showKeys.contains(toyKey)) {
							newToy.put(toyKey, toy.get(toyKey));
						}
					}
					jsonArray.put(newToy);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonArray;
	}

	/**
	 * Accepts digit strings only, so "-1" fails; "99999999999" passes, but Integer.valueOf then
	 * throws and checkOrder returns 505.
	 */
	public boolean isInteger(String str) {
		if (isEmpty(str)) {
			return false;
		}
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		if (isNum.matches()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The literal "null" counts as empty, so "?t=null" behaves like a missing toy id.
	 */
	private boolean isEmpty(String str) {
		return str == null || str.trim().equals("") || str.trim().equals("null");
	}

	/**
	 * Returns the first toy, in toyObj key order, whose integer "status" is 1; a toy lacking an
	 * integer status throws.
	 */
	private JSONObject getConnectToy() throws Exception {
		if (toyObj != null) {
			Iterator<String> keys = toyObj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONObject jsonObject = toyObj.getJSONObject(key);
				if (jsonObject.getInt("status") == 1) {
					return jsonObject;
				}
			}
		}
		return null;
	}

	/**
	 * Codes: 401 for no toys or an unknown id, 402 for no connected toy or a chosen toy with
	 * status 0, 403 for a type outside the rule's "toys", 404 for a failed "max" check, 505 on
	 * exceptions, and 200 otherwise. E.g. rule {"toys":"X,Y","max":20} with a toy of type Y gives
	 * 200 for v=20 and 404 for v=25 or a missing v.
	 */
	private int checkOrder(String path, String toyId, String value) {
		int code = 402;
		try {
			if (toyObj != null && toyObj.keys().hasNext()) {
				JSONObject toy;
				if (isEmpty(toyId)) {
					toy = getConnectToy();
					if (toy == null) {
						return code;
					}
				} else {
					if (toyObj.has(toyId)) {
						toy = toyObj.getJSONObject(toyId);
						if (toy.getInt("status") == 0) {
							return code;
						}
					} else {
						return 401;
					}
				}

				String type = toy.getString("type");
				JSONObject order = orderObj.getJSONObject(path);
				// A substring test on the "toys" string, not a list lookup.
				if (!order.getString("toys").contains(type)) {
					code = 403;
				} else {
					code = 200;
					if (order.has("max") && (isEmpty(value) || !isInteger(value) || Integer.valueOf(value) > order.getInt("max"))) {
						code = 404;
					}
				}
			} else {
				code = 401;
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 505;
		}
		return code;
	}

	/**
	 * A null data removes the "data" key from the JSON. Keeping the callback lets the same
	 * JavaScript handler receive later events; with no callback held the event is dropped.
	 */
	private void sendMessage(String type, Object data) {
		JSONObject json = new JSONObject();
		try {
			json.put("type", type);
			json.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG, dataCallback + "sendMessage--------" + json);
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json);
		pluginResult.setKeepCallback(true);
		if (dataCallback != null) {
			dataCallback.sendPluginResult(pluginResult);
		}
	}

	private void sendErrorResponse(AsyncHttpServerResponse response, int code) {
		try {
			// If errorObj has no entry for the code, get throws and the request gets no reply.
			sendResponse(response, false, errorObj.get(String.valueOf(code)), code);
		} catch (Exception e) {

		}
	}

	/**
	 * The JSONP form is e.g. cb({"type":"ok","data":87,"code":200}); the code sits in the body
	 * only.
	 */
	private void sendResponse(AsyncHttpServerResponse response, boolean success, Object data, int code) {
		JSONObject json = new JSONObject();
		try {
			json.put("type", success ? "ok" : "error");
			if (data != null) {
				json.put("data", data);
			}
			json.put("code", code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (!Utils.isEmpty(jsonpCallback)) {
			String msg = json.toString();
			msg = jsonpCallback + "(" + msg + ")";
			response.send(msg);
		} else {
			response.send(json);
		}
	}

	private void sendRawResponse(AsyncHttpServerResponse response, String data) {
		if (!Utils.isEmpty(jsonpCallback)) {
			// The raw text is wrapped in single quotes, e.g. cb('...').
			response.send(jsonpCallback + "('" + data + "')");
		} else {
			response.send(data);
		}
	}

	private String getIP() {
		WifiManager wifiManager = (WifiManager)cordova.getActivity().getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			return null;
		}
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		String ip = intToIp(ipAddress);
		if (validateIP(ip)) {
			return ip;
		}
		return null;
	}

	private String intToIp(int ipAddress) {
		StringBuilder sb = new StringBuilder();
		sb.append(ipAddress & 0xFF).append(".");
		sb.append((ipAddress >> 8) & 0xFF).append(".");
		sb.append((ipAddress >> 16) & 0xFF).append(".");
		sb.append((ipAddress >> 24) & 0xFF);
		return sb.toString();
	}

	/**
	 * The first octet must be 1 to 255 without leading zeros; the other three allow 0 to 255 and
	 * forms such as "05" or "005".
	 */
	private static boolean validateIP(String ip) {
		if (ip == null) {
			return false;
		}
		String REGEX = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
		Pattern p = Pattern.compile(REGEX);
		Matcher matcher = p.matcher(ip);
		return matcher.matches();
	}
}
