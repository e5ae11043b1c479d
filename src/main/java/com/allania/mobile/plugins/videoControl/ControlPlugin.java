/*
 * Bridges the native call-screen controls and the JavaScript layer. Taps on the stop-video,
 * mode-switch and record buttons become {type, data} JSON results on the callback saved by
 * "initListener", which is kept open so it can carry many events; "initListener" must therefore
 * come before any tap. JavaScript drives the other direction through execute(), whose actions
 * resize or collapse the container, show or hide the controls and reset the recording display,
 * each posted to the UI thread. While recording, a Timer ticks each second into a Handler on the
 * UI thread that updates the "Rec mm:ss" label and blinks the indicator, until stopRecord()
 * cancels it.
 */
package com.allania.mobile.plugins.videoControl;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allania.mobile.MainActivity;
import com.allania.mobile.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class ControlPlugin extends CordovaPlugin {
    private static final String TAG = "ControlPlugin";

    private Activity nowActivity = null;
    private CallbackContext dataCallback;
    private Button stopVideo;
    private Button switchMode;
    private RelativeLayout container;

    /**
     * Screen height in pixels, taken once at initialize; every container height is computed from
     * it.
     */
    private int winHeight = 0;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.nowActivity = this.cordova.getActivity();
        DisplayMetrics dm = new DisplayMetrics();
        nowActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        winHeight = dm.heightPixels;

        // Views come from the activity's layout, so that layout must already be set when the
        // plugin initializes.
        container = nowActivity.findViewById(R.id.container);
        stopVideo = nowActivity.findViewById(R.id.stopVideo);
        switchMode = nowActivity.findViewById(R.id.switchMode);
        stopVideo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only reports the tap; closing the video is left to the JavaScript side.
                sendMessage("video", "close");
            }
        });
        switchMode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag is set by "setSwitchBtnMode"; "sex" sends NO, and any other tag,
                // including none yet, sends YES.
                final String tag = (String) switchMode.getTag();
                nowActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if ("sex".equals(tag)) {
                            sendMessage("toy", "NO");
                        } else {
                            sendMessage("toy", "YES");
                        }
                    }
                });
            }
        });
        recordStart = nowActivity.findViewById(R.id.recordStart);
        recordStop = nowActivity.findViewById(R.id.recordStop);
        recordStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Set before the UI update is posted, so reMarginLeft() already sees recording as
                // active.
                isRecord = true;
                sendMessage("record", "YES");
                nowActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        recordStart.setVisibility(View.INVISIBLE);
                        recordStart.setEnabled(false);

                        recordStop.setVisibility(View.VISIBLE);
                        recordStop.setEnabled(true);

                        recordTimer.setVisibility(View.VISIBLE);
                        final long startTime = new Date().getTime();
                        timer = new Timer();
                        // Created inside the UI-thread runnable, so handleMessage runs on the UI
                        // thread and may touch views, while the TimerTask posts to it from the
                        // timer's own thread.
                        final Handler handler = new Handler() {
                            public void handleMessage(Message msg) {
                                switch (msg.what) {
                                    case 1:
                                        // Example: 125300 ms elapsed gives min 2 and sec (125300 -
                                        // 120000) / 1000 = 5, shown as "Rec 02:05"; 125 whole
                                        // seconds is odd, so the white image shows.
                                        long elapsed = new Date().getTime() - startTime;
                                        long min = elapsed / (60 * 1000);
                                        String sMin = min + "";
                                        if (min < 10) {
                                            sMin = "0" + sMin;
                                        }
                                        long sec = (elapsed - 60 * min * 1000) / 1000;
                                        String sSec = sec + "";
                                        if (sec < 10) {
                                            sSec = "0" + sSec;
                                        }
                                        recordTimer.setText("Rec " + sMin + ":" + sSec);
                                        // Blink the record indicator once per second
                                        if (elapsed / 1000 % 2 == 1) {
                                            imageWhite.setVisibility(View.VISIBLE);
                                            imageRed.setVisibility(View.INVISIBLE);
                                        } else {
                                            imageWhite.setVisibility(View.INVISIBLE);
                                            imageRed.setVisibility(View.VISIBLE);
                                        }
                                        break;
                                }
                                super.handleMessage(msg);
                            }
                        };
                        TimerTask task = new TimerTask() {
                            public void run() {
                                Message message = new Message();
                                message.what = 1;
                                handler.sendMessage(message);
                            }
                        };
                        // Starting at the current date makes the first tick run at once, then
                        // every 1000 ms.
                        timer.schedule(task, new Date(), 1000);

                    }
                });
            }
        });
        recordStop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The views are not reset here; that waits for JavaScript to call "stopRecord".
                sendMessage("record", "NO");
            }
        });
        recordTimer = nowActivity.findViewById(R.id.recordTimer);
        imageRed = nowActivity.findViewById(R.id.imageRed);
        imageWhite = nowActivity.findViewById(R.id.imageWhite);
    }

    @Override
    public void onDestroy() {
        // the record timer would keep ticking into the activity's views
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Static, so the flag is shared by all instances of this plugin.
     */
    private static boolean isRecord = false;

    /**
     * The timer is cancelled on the calling thread and cleared, so a second call skips it; the
     * views and isRecord are reset on the UI thread.
     */
    private void stopRecord() {
        if (timer != null) {
            try {
                timer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            timer = null;
        }
        nowActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                isRecord = false;
                recordStop.setVisibility(View.INVISIBLE);
                recordStop.setEnabled(false);

                recordStart.setVisibility(View.VISIBLE);
                recordStart.setEnabled(true);

                recordTimer.setVisibility(View.INVISIBLE);
                recordTimer.setText("Rec 00:00");
                imageRed.setVisibility(View.INVISIBLE);
                imageWhite.setVisibility(View.INVISIBLE);
            }
        });

    }

    private Button recordStart, recordStop;
    private TextView recordTimer;
    private ImageView imageRed, imageWhite;
    /**
     * Replaced on each record start; onDestroy and stopRecord cancel whichever timer is current.
     */
    Timer timer;

    /**
     * addRule on the same RIGHT_OF verb replaces the earlier anchor, so the record buttons follow
     * the switch button only while it is enabled.
     */
    private void reMarginLeft() {

        nowActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Total width in dp of the visible buttons, used to center the row
                int width = 45;
                // The casts require both record buttons to sit directly in a RelativeLayout.
                RelativeLayout.LayoutParams bRecordStartLayoutParams = (RelativeLayout.LayoutParams) recordStart.getLayoutParams();
                RelativeLayout.LayoutParams bRecordStopLayoutParams = (RelativeLayout.LayoutParams) recordStop.getLayoutParams();
                if (switchMode.isEnabled()) {
                    width = 140 + 25;
                    bRecordStartLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.switchMode);
                    bRecordStopLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.switchMode);
                } else {
                    bRecordStartLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.stopVideo);
                    bRecordStopLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.stopVideo);
                }
                if (recordStart.isEnabled() || recordStop.isEnabled()) {


                    width += 45 + 25;
                }

                RelativeLayout.LayoutParams bLayoutParams = (RelativeLayout.LayoutParams) stopVideo.getLayoutParams();
                // Example: switch enabled and a record button enabled give 165 + 70 = 235 dp; at
                // density 2 that is 470 px, and with winWidth 1080 the left margin is (1080 - 470)
                // / 2 = 305 px.
                int marginLeft = (MainActivity.winWidth - dpToPx(width)) / 2;

                bLayoutParams.setMargins(marginLeft, 0, 0, dpToPx(0));
                stopVideo.setLayoutParams(bLayoutParams);
                // "showRecord" enables the start button; while recording is active, this puts the
                // stop button back instead.
                if (isRecord) {
                    recordStart.setEnabled(false);
                    recordStart.setVisibility(View.INVISIBLE);

                    recordStop.setEnabled(true);
                    recordStop.setVisibility(View.VISIBLE);
                }
            }


        });
    }

    /**
     * Truncates toward zero: 5 dp at density 2.625 is 13.125, returned as 13 px.
     */
    private int dpToPx(int dp) {
        double screenDensity = nowActivity.getResources().getDisplayMetrics().density;
        return (int) (dp * screenDensity);
    }

    /**
     * A failed put still sends the partly filled object; dataCallback must already be set by
     * "initListener".
     */
    private void sendMessage(String type, String data) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PluginResult r = new PluginResult(PluginResult.Status.OK, json);
        r.setKeepCallback(true);
        dataCallback.sendPluginResult(r);
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        System.err.println("ControlPlugin------action:--" + action + "----" + (args.isNull(0) ? "" : args.get(0)));
        if (action.equals("initListener")) {
            dataCallback = callbackContext;
        } else if (action.equals("showPanel")) {

            nowActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Full width, with the screen height less 5 dp.
                    FrameLayout.LayoutParams sLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, winHeight - dpToPx(5));
                    container.setLayoutParams(sLayoutParams);
                }
            });
        } else if (action.equals("closePanel")) {

            nowActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A 0 by 0 size collapses the container, and both record buttons are hidden as
                    // well.
                    FrameLayout.LayoutParams sLayoutParams = new FrameLayout.LayoutParams(0, 0);
                    container.setLayoutParams(sLayoutParams);
                    recordStart.setEnabled(false);
                    recordStart.setVisibility(View.INVISIBLE);
                    recordStop.setEnabled(false);
                    recordStop.setVisibility(View.INVISIBLE);
                }
            });

        } else if (action.equals("enableSwitchBtn")) {
            // getBoolean throws JSONException when the first argument is missing or not a boolean,
            // and the exception leaves execute.
            final boolean isEnable = args.getBoolean(0);
            nowActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    switchMode.setEnabled(isEnable);
                    if (isEnable) {
                        switchMode.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE keeps the view's space, and reMarginLeft() then re-centers the
                        // row from isEnabled().
                        switchMode.setVisibility(View.INVISIBLE);
                    }
                    reMarginLeft();
                }
            });
        } else if (action.equals("setSwitchBtnMode")) {
            // The mode sets both the background and the tag that the switch button's listener
            // reads.
            final boolean isSex = args.getBoolean(0);
            nowActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (isSex) {
                        switchMode.setBackgroundResource(R.drawable.mode_sex);
                        switchMode.setTag("sex");

                    } else {
                        switchMode.setBackgroundResource(R.drawable.mode_control);
                        switchMode.setTag("control");

                    }
                }
            });
        } else if (action.equals("resize")) {
            // Only height changes the layout: it is taken in dp off the screen height, along with
            // the fixed 5 dp.
            final int width = args.getInt(0);
            final int height = args.getInt(1);
            System.err.println("width:" + width + "------height:" + height);
            nowActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Example: winHeight 1920, height 100 and density 3 give 1920 - 300 - 15 =
                    // 1605 px.
                    FrameLayout.LayoutParams sLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, winHeight - dpToPx(height) - dpToPx(5));
                    container.setLayoutParams(sLayoutParams);
                }
            });

        } else if (action.equals("showRecord")) {
            nowActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    recordStart.setEnabled(true);
                    recordStart.setVisibility(View.VISIBLE);

                    recordStop.setEnabled(false);
                    recordStop.setVisibility(View.INVISIBLE);
                    // reMarginLeft() is called from this UI-thread runnable, so its own
                    // runOnUiThread runs at once, after the changes above.
                    reMarginLeft();
                }
            });
        } else if (action.equals("stopRecord")) {
            stopRecord();
        } else {
            // Returning false makes Cordova answer the call with an invalid-action error.
            return false;
        }
        return true;
    }

}
