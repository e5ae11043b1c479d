/*
 * A Cordova plugin that picks an audio file, plays it through AudioUtil and streams events to
 * JavaScript. The "listener" action must come first: it keeps its callback and creates the
 * AudioUtil and MyListener that the other actions use. "open" stops playback and starts a system
 * picker. onActivityResult then maps a file Uri to a MediaStore content Uri, sends the title and
 * starts playback on the Cordova thread pool. Each event is a JSON object {type, data}: "title",
 * "status" ("1" playing, "2" stopped) or "data" with a level.
 */
package com.allania.mobile.plugins.music;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class FileChooser extends CordovaPlugin{

    private static final String TAG = "FileChooser";

	private static final String ACTION_OPEN = "open";
	private static final String ACTION_PLAYORPAUSE = "playOrPause";
	private static final String ACTION_STOPMUSIC = "stopMusic";
	private static final String ACTION_LISTENER = "listener";
	
	private static final int PICK_FILE_REQUEST = 1;
	private static final int REQUEST_MEDIA = 2;



	/**
	 * The callback kept from "listener"; every event goes here.
	 */
	private CallbackContext dataCallback;
	private Activity activity;
	/**
	 * The last picked track, replayed by playOrPauseMusic.
	 */
	private Uri uri;
	private AudioUtil audioUtil;
	private MyListener musicPlayListener;
	

	@Override
	public boolean execute(String action, CordovaArgs args,
			CallbackContext callbackContext) throws JSONException {
		if (action.equals(ACTION_LISTENER)) {
			dataCallback = callbackContext;
			this.activity=cordova.getActivity();
			audioUtil=new AudioUtil(cordova.getActivity());

			// A true result with -1 means the track ended, so it reports stopped and releases the
			// effects. Other integers are visualizer levels, and false results send nothing from
			// here.
			musicPlayListener = new MyListener() {
                    @Override
					public void callback(boolean result, Object message) {
						int order=0;
						if(result) {
							order=(Integer) message; 
							if(order==-1) {
								sendMessage("status","2");
								audioUtil.stopAnalysisMusic();
							}else {
								sendMessage("data",""+order);
							}
						}
					}
				};

		} else if (action.equals(ACTION_OPEN)) {
			chooseFile();
		} else if (action.equals(ACTION_PLAYORPAUSE)) {
			playOrPauseMusic();
		} else if (action.equals(ACTION_STOPMUSIC)) {
			stopMusic();
		}else{
			// Returning false makes Cordova report the action as invalid.
			return false;
		}
		return true;
	}




	private void sendMessage(String type,String data) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, json);
        // Keeping the callback lets the one JavaScript callback receive many results.
        result.setKeepCallback(true);
        dataCallback.sendPluginResult(result);
    }

	

    public void chooseFile() {
    	stopMusic();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Asks the picker for content stored on the device only.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        Intent chooser = Intent.createChooser(intent, "Select File");
        cordova.startActivityForResult(this, chooser, PICK_FILE_REQUEST);
    }

    /**
     * Stopping releases the player, so the next call restarts the track from the beginning rather
     * than resuming.
     */
    public void playOrPauseMusic(){
    	if( audioUtil.isPlaying()){
    		audioUtil.stop();
    		sendMessage("status","2");
    	}else{
    		audioUtil.startAnalysisMusic(uri, musicPlayListener);
    		// a track that can't be played leaves the status at 2
    		sendMessage("status", audioUtil.isPlaying() ? "1" : "2");
    	}
    }

    private void stopMusic(){
		sendMessage("status","2");
    	if(audioUtil!=null){
    		audioUtil.stopAnalysisMusic();
    	}
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Results that arrive before "listener" has set dataCallback are ignored.
    	if (requestCode == PICK_FILE_REQUEST && dataCallback != null) {
			if(resultCode == Activity.RESULT_OK){
				uri = data.getData();
				if (uri !=null) {

		            if(uri.getScheme().equals("file")) {
		                uri = getUriFromPath(uri);
		            }
					// Only content Uris whose text contains "audio" go on; any other pick sends
					// nothing.
					if (uri.getScheme().equals("content")&&uri.toString().toLowerCase().contains("audio")) {
							stopMusic();
	
							Cursor cursor = null;
							try {
					
								// Column 0 is the file path, column 1 the title (read below by
								// index) and column 2 the MIME type.
								String[] proj = {MediaStore.Images.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.MIME_TYPE};
								cursor = activity.getContentResolver().query(uri, proj, null, null, null);
								if(cursor != null) {
									int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
									cursor.moveToFirst();
									System.err.println("-----"+cursor.getString(column_index));
									
									String musicName=cursor.getString(1);
									sendMessage("title",musicName);// 获取音乐名
									// onActivityResult runs on the main thread, and starting
									// playback prepares synchronously, so it runs on the pool
									// instead.
									cordova.getThreadPool().execute(new Runnable(){
											@Override
											public void run() {
												playOrPauseMusic();
											}
										});
	
								}
							} finally {
								if (cursor != null) {
									cursor.close();
								}

							}
	

						
	
	
					}
				}else {
					// A result without a Uri reports stopped.
					sendMessage("status","2");
					
				}
				
			}else {
				// A cancelled or failed pick reports stopped.
				sendMessage("status","2");
			}
    	}
		
    }


    /**
     * Finds the MediaStore audio row whose data path equals the decoded path and returns its
     * content Uri. Without a match it returns the Uri it was given.
     */
    private Uri getUriFromPath(Uri fileUri) {
        Log.d(TAG,"uri is " + fileUri);
        if(fileUri.getScheme().equals("file")) {
            String path = uri.getEncodedPath();
            Log.d(TAG,"path1 is " + path);
            if(path != null) {
                path = Uri.decode(path);
                Log.d(TAG,"path2 is " + path);
                ContentResolver cr = activity.getContentResolver();
                StringBuffer buff = new StringBuffer();
                buff.append("(")
                        .append(MediaStore.Images.ImageColumns.DATA)
                        .append("=")
                        .append("?")
                        .append(")");
                Cursor cur = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID },
                        buff.toString(), new String[] { path }, null );
                int index = 0;
                // Keeps the id of the last matching row; 0 means no row matched.
                for(cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                    index = cur.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                    index = cur.getInt(index);
                }
                cur.close();
                if(index != 0) {
                    Uri contentUri  = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI +"/" + index);
                    Log.d(TAG,"contentUri is " + contentUri);
                    if(contentUri != null) {
                        fileUri = contentUri;
                    }
                }
            }
        }
        return fileUri;
    }
}
