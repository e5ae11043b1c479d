/*
 * Measures microphone loudness and streams it to the JavaScript side as a level from 0 to 100.
 * "start" records to a fixed scratch file under the app folder only so that getMaxAmplitude() can
 * be read. updateMicStatus() then reschedules itself through the handler every SPACE ms for as
 * long as a recorder exists. Each reading becomes a decibel figure, is smoothed against the last
 * few readings, scaled, and sent through the callback kept from "start". "stop" ends the recorder
 * and deletes the scratch file, and the next tick then finds no recorder and stops polling.
 */
package com.allania.mobile.plugins.recordAudio;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class SoundVibrationPlugin extends CordovaPlugin {
    private static final String TAG = "SoundVibration";
    private Activity nowActivity = null;
    private MediaRecorder recorder = null;
    private File soundFile;
    private String outputPath = null;
    /**
     * Divisor for the raw amplitude; at 1 the amplitude is used as it is.
     */
    private int BASE = 1;
    /**
     * Delay in milliseconds between two amplitude polls.
     */
    private int SPACE = 300;
    private Handler handler;
    private CallbackContext dataCallback;
    /**
     * Holds the last maxCount decibel readings, oldest at the head, for the moving average.
     */
    private LinkedList<Integer> dbs = new LinkedList<Integer>();
    private int maxCount = 5;
    /**
     * Level and time of the last message sent, so an unchanged level is repeated only once every 2
     * seconds.
     */
    private int lastNum = 0;
    private long lastTime = 0;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.nowActivity = this.cordova.getActivity();
        nowActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        String mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
        File file = new File(mFileName + "/allania/");
        if (!file.exists()) {
            file.mkdir();
        }
        // Every start writes to this same path, so each session overwrites the scratch file.
        mFileName += "/allania/" + "Ozh8J4Z3UTUBBLyvyU1i";
        outputPath = mFileName;

        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        try {
            stopSound();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("start")) {
            dataCallback = callbackContext;
            startSound();
        } else if (action.equals("stop")) {
            stopSound();
            callbackContext.success();
        }
        return true;
    }

    private void startSound() {
        if (!isSdcardMounted()) {
            sendErrorResponse("No SD Card Found!");
            return;
        }
        // A recorder from an earlier start is stopped and released before a new one takes the
        // microphone.
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
        soundFile = new File(outputPath);
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        recorder.setOutputFile(soundFile.getAbsolutePath());
        try {
            recorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            // A recorder that is not prepared can't start; the microphone is let go.
            recorder.release();
            recorder = null;
            sendErrorResponse("Recorder failed to prepare!");
            return;
        }
        recorder.start();
        // A start during a session keeps one polling chain.
        handler.removeCallbacks(mUpdateMicStatusTimer);
        updateMicStatus();
    }

    private void stopSound() {
        // soundFile is null before the first start; the delete below then throws and the empty
        // catch swallows it.
        if (soundFile != null && soundFile.exists() && recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
        try {
            soundFile.delete();
        } catch (Exception e) {

        }
    }

    private void updateMicStatus() {
        if (recorder != null) {
            // Worked example: amplitude 10000 gives 20 * log10(10000) = 80, minus 50 = 30 dB. With
            // five readings of 30 the average is 30, so order = 30 - (30 - 12) = 12, and since db
            // > 8 it becomes 12 * 5 = 60. A ratio of 0 or 1 leaves db at 0.
            int ratio = recorder.getMaxAmplitude() / BASE;
            int db = 0;
            if (ratio > 1) {
                db = (int) (20 * Math.log10(ratio));
                db -= 50;
                if (db < 0) {
                    db = 0;
                }
            }
            dbs.add(db);
            if (dbs.size() > maxCount) {
                dbs.remove();
            }
            int avg = calculateAvg();
            int order = db;
            // From an average of 25 up, avg - 12 is subtracted; from 10 up, avg - 8; below 10 the
            // reading is divided by 3. Readings above the recent average therefore score higher.
            if (avg >= 30) {
                order -= avg - 12;
            } else if (avg >= 25) {
                order -= avg - 12;
            } else if (avg >= 10) {
                order -= avg - 8;
            } else {
                order /= 3;
            }
            Log.d("db", avg + "分贝值：" + db + " order:" + order);
            // Readings of 8 dB or less report 0; the others are scaled by 5 and clamped to 0..100.
            if (db > 8) {
                order *= 5;
                if (order > 100) {
                    order = 100;
                }
                if (order < 0) {
                    order = 0;
                }
            } else {
                order = 0;
            }
            long time = new Date().getTime();
            if (lastNum != order || time - lastTime >= 2000) {
                sendMessage(order + "");
                lastNum = order;
                lastTime = time;
            }

            handler.postDelayed(mUpdateMicStatusTimer, SPACE);
        }
    }

    private int calculateAvg() {
        int avg = 0;
        if (dbs.size() == 0) {
            avg = 0;
        } else {
            int sum = 0;
            for (Integer num : dbs) {
                if (num != null) {
                    sum += num;
                }
            }
            // Integer division truncates: readings 30, 30, 31 average to 30.
            avg = sum / dbs.size();
        }
        return avg;
    }

    /**
     * One shared instance, so removeCallbacks() in startSound() can find a pending poll.
     */
    private Runnable mUpdateMicStatusTimer = new Runnable() {
        public void run() {
            updateMicStatus();
        }
    };

    public boolean isSdcardMounted() {
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * keepCallback leaves the "start" callback open for further results; before any start, nothing
     * is sent.
     */
    private void sendMessage(String message) {
        PluginResult r = new PluginResult(PluginResult.Status.OK, message);
        r.setKeepCallback(true);
        if (dataCallback != null) {
            dataCallback.sendPluginResult(r);
        }
    }

    private void sendErrorResponse(String message) {
        PluginResult r = new PluginResult(PluginResult.Status.ERROR, message);
        r.setKeepCallback(true);
        if (dataCallback != null) {
            dataCallback.sendPluginResult(r);
        }
    }
}
