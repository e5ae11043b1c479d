/*
 * Gives the page one WebSocket at a time. "create" opens a connection and keeps its callback as an
 * event stream. Connection callbacks report "O" on open, "T" plus the text for each message, and
 * "C" on failure, close or end. Each connection carries the socketId that was current when it was
 * created; events from a connection whose id no longer matches are dropped and that socket is
 * closed. "send" and "close" act on the open socket held in ws.
 */
package com.allania.mobile.plugins;

import android.util.Log;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.WebSocket.StringCallback;

import java.util.Random;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;

public class WebSocketClient extends CordovaPlugin{

	private static final String TAG = "WebSocketClient";
	private AsyncHttpClient client;
	public WebSocket ws;
	private CallbackContext dataCallback;
	/**
	 * Id of the newest create; each WSConnectCallback compares its own copy against this field.
	 */
	private int socketId;
	
	private Random random;
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		client=AsyncHttpClient.getDefaultInstance();
		random=new Random();
	}
	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		try{
			if(action.equals("create")){
				Log.d(TAG,"create-----"+(args.isNull(0)?"":args.get(0)));
				// the previous socket is closed, so only one stays open
				if(ws!=null){
					ws.close();
				}
				dataCallback=callbackContext;
				ws=null;
				// Each create gets a new id from 0 to 9999. Events from an earlier connection
				// carry an older id, so they are dropped and that socket is closed.
				this.socketId=random.nextInt(10000);
				// Connects asynchronously; ws stays null until onCompleted accepts the socket, so
				// sends made before then are dropped.
				client.websocket(args.getString(0), null,new WSConnectCallback(this.socketId));
				// the create callback stays open for socket events
				return true;
			}else if(action.equals("send")){
				Log.d(TAG, "----send------>"+args.getString(0)+"isOpen:"+(ws!=null?ws.isOpen():"null"));
				if(ws!=null && ws.isOpen())
				ws.send(args.getString(0));
			}else if(action.equals("end")){
			}else if(action.equals("close")){
				Log.e(TAG, "close----");
				if(ws!=null){
					ws.close();
					ws=null;
				}
			}
			// Every action except create reaches this block, including "end" and unknown names. If
			// no event stream is stored yet, this call's callback becomes the stream; otherwise
			// the call just gets success.
			if(dataCallback==null){
				dataCallback=callbackContext;
			}else{
				callbackContext.success();
			}
		}catch(Exception e){
			// The error goes to the stored event stream, not to this call's callback, which gets
			// no reply.
			sendError();
		}
		return true;
	}

	public void sendMessage(String str) { 
		Log.e(TAG,"sendMessage--------"+str);  
		PluginResult result=new PluginResult(Status.OK, str);    
		// Keep-callback leaves the page's callback registered, so later events still arrive on it.
		result.setKeepCallback(true);
		if(dataCallback!=null && !dataCallback.isFinished()){
			dataCallback.sendPluginResult(result);  
		}
	}
	
	private void sendError(){    
		PluginResult result=new PluginResult(Status.ERROR);    
		result.setKeepCallback(true);
		if(dataCallback!=null && !dataCallback.isFinished()){
			dataCallback.sendPluginResult(result);  
		}
	}
	
	class WSConnectCallback implements AsyncHttpClient.WebSocketConnectCallback{
		private int socketId;
		private WebSocket webSocket;
		public WSConnectCallback(int socketId){
			this.socketId=socketId;
		}
		private void sendMessageToPlugin(String s){
			// Only the newest connection may reach the page.
			if(WebSocketClient.this.socketId==this.socketId){
				WebSocketClient.this.sendMessage(s);
			}else{
				Log.e(TAG, "过期信息"+s);
				if(webSocket!=null){
					webSocket.close();
				}
			}
		}
		
		@Override
		public void onCompleted(Exception e, WebSocket webSocket) {
			if (e != null) {
				e.printStackTrace();
			}
			// A null socket means the connect failed, so the page gets "C".
			if (webSocket == null) {
				// error
				sendMessageToPlugin("C");
			} else {
				this.webSocket=webSocket;
				if(WebSocketClient.this.socketId!=this.socketId){
					Log.e(TAG, "过期socket");
					webSocket.close();
					return;
				}
				System.err.println("连接成功");
				// ws is assigned before "O", so the page can send as soon as it opens. The message
				// and close callbacks are set after it.
				WebSocketClient.this.ws=webSocket;
				sendMessageToPlugin("O");
				
				webSocket.setStringCallback(new StringCallback() {
					public void onStringAvailable(String s) {
						sendMessageToPlugin("T"+s);
					}
				});
				webSocket.setClosedCallback(new CompletedCallback() {
					@Override
					public void onCompleted(Exception e) {
						if(e!=null)
						e.printStackTrace();
						sendMessageToPlugin("C");
					}
				});
				webSocket.setEndCallback(new CompletedCallback() {
					@Override
					public void onCompleted(Exception e) {
						if(e!=null)
						e.printStackTrace();
						sendMessageToPlugin("C");
					}
				});
			}
		}
	}
}
