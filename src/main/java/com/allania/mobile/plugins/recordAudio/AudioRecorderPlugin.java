package com.allania.mobile.plugins.recordAudio;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioRecorderPlugin extends CordovaPlugin {
    private static final String TAG = "RecordAudio";
    private Activity nowActivity = null;
    private MediaRecorder mRecorder = null;
    private String audioFileName;
    private String jid;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public void onDestroy() {
        try {
            stopRecording();
        } catch (Exception e) {
            System.err.println(e);
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        System.err.println("------action:--" + action + "----" + (args.isNull(0) ? "" : args.get(0)));
        if (action.equals("record")) {
            // jid and audioFileName stay set until the next "record", and "recordStop" sends them
            // back.
            jid = args.getString(0);
            // The current time in milliseconds becomes the file name, so each recording gets its
            // own file.
            startRecording(new Date().getTime() + "");
            if (mRecorder == null) {
                callbackContext.error("start failed");
            }
        } else if (action.equals("recordStop")) {
            try {
                stopRecording();
            } catch (Exception e) {
                System.err.println(e);
            }
            JSONObject json = new JSONObject();
            json.put("jid", jid);
            json.put("path", audioFileName);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json);
            callbackContext.sendPluginResult(pluginResult);

        } else if (action.equals("removeFile")) {
            String filePath = args.getString(0);
            File file = new File(filePath);
            File baseDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/allania");
            if (isInsideFolder(baseDir, file)) {
                file.delete();
            }
        } else if (action.equals("removeAllFiles")) {
            String mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
            File file = new File(mFileName + "/allania");
            removeAllFiles(file);
        }
        // Every action, even an unknown one, reports success. Only "recordStop" sends a result,
        // and "record" an error when it can't start.
        return true;
    }

    /**
     * Builds a fresh MediaRecorder that writes <millis>.3gp under the app folder. When it can't
     * start, it is released and mRecorder and audioFileName are left null.
     */
    private void startRecording(String fileName) {
        Log.d(TAG, "startRecording --" + fileName);
        String mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
        File file = new File(mFileName + "/allania/");
        // mkdir() creates only the last folder, so external storage must already exist.
        if (!file.exists()) {
            file.mkdir();
        }
        mFileName += "/allania/" + fileName + ".3gp";
        audioFileName = mFileName;

        // A recording still running is ended first, so its recorder and the microphone are freed.
        stopRecording();
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            mRecorder.prepare();
        } catch (Exception e) {
            Log.e(TAG, "prepare() failed");
        }
        try {
            mRecorder.start();
        } catch (Exception e) {
            Log.e(TAG, "start failed");
            mRecorder.release();
            mRecorder = null;
            audioFileName = null;
        }
    }

    /**
     * The recorder is set to null after release, so a second call does nothing. It is released
     * even when stop throws.
     */
    private void stopRecording() {
        try {
            Log.d(TAG, "stopRecording --");
            if (mRecorder != null) {
                mRecorder.stop();
                mRecorder.release();
                mRecorder = null;
            }
        } catch (Exception e) {
            System.err.println(e);
            mRecorder.release();
            mRecorder = null;
        }
    }

    private boolean isInsideFolder(File baseDir, File file) {
        try {
            // The trailing separator stops a sibling such as "allania2" from matching the prefix.
            // The base folder itself never matches. Canonical paths resolve ".." and symlinks
            // before the comparison.
            String base = baseDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes only the direct children of the folder. A subfolder that still holds files stays,
     * because File.delete() fails on a non-empty directory.
     */
    private void removeAllFiles(File file) {
        // listFiles() returns null when the path is not a directory or cannot be read.
        File[] fs = file.listFiles();
        if (fs == null || fs.length == 0) {
            return;
        }
        for (int i = 0; i < fs.length; i++) {
            fs[i].delete();
        }
    }

}
