/*
 * Hosts the Cordova web app in a portrait, always-on window and lays a native overlay of controls
 * over it. onCreate builds a RelativeLayout with a stop button, three hidden and disabled buttons,
 * two hidden time icons and a hidden "Rec 00:00" label, sizing each from dp values through dpToPx.
 * It then inserts the layout into the window's decor view. It also registers a headset broadcast
 * receiver, whose events switch the speakerphone from a background thread after a delay, and it
 * deletes two leftover files from external storage. The static winWidth and audioManager are set
 * here and shared with that thread.
 */
package com.allania.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    private static String tag = "MainActivity";
    /**
     * Screen width in pixels, filled in during onCreate; it stays 0 until then.
     */
    public static int winWidth = 0;

    /**
     * Fetched in onCreate, and fetched again by the speaker thread if it is still null there.
     */
    public static AudioManager audioManager = null;

    private HeadsetPlugReceiver headsetPlugReceiver; //檢測是否插入耳機

    /**
     * Starts true and follows the lifecycle: onPause clears it and onResume sets it again.
     */
    private boolean isVisible = true;  //程序是否可見

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // winWidth is measured only once below, in this fixed orientation, and the stop button is
        // centred from it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//強制為豎屏

        // launchUrl is inherited from CordovaActivity; the page starts loading before the overlay
        // is added.
        super.loadUrl(launchUrl);

        // 保持屏幕常亮
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //動態添加停止按鈕
        ViewGroup view = (ViewGroup) this.getWindow().getDecorView();
        // Every overlay control is a child of this one container, so their RIGHT_OF rules can
        // refer to each other's ids.
        RelativeLayout container = new RelativeLayout(this);
        container.setClickable(true);
        container.setId(R.id.container);
        RelativeLayout.LayoutParams cLayoutParams = new RelativeLayout.LayoutParams(0, 0);
        container.setLayoutParams(cLayoutParams);
        container.setBackgroundColor(Color.TRANSPARENT);

        Button stopVideo = new Button(this);
        stopVideo.setId(R.id.stopVideo);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            stopVideo.setAlpha(1);
        }
        stopVideo.setBackgroundResource(R.drawable.video_stop);
        RelativeLayout.LayoutParams bLayoutParams = new RelativeLayout.LayoutParams(dpToPx(45), dpToPx(60));
        bLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        winWidth = dm.widthPixels;
        System.err.println("width------------------------------------"+winWidth);
        // Centres the stop button horizontally: on a 1080 px wide screen at density 3, dpToPx(45)
        // is 135, so the left margin is (1080 - 135) / 2 = 472 px.
        int marginLeft = (winWidth-dpToPx(45))/2;
        bLayoutParams.setMargins(marginLeft, 0, 0, dpToPx(0));
        stopVideo.setLayoutParams(bLayoutParams);
        // Index 0 puts each new child first in drawing order, so views added later are drawn
        // beneath the ones added earlier.
        container.addView(stopVideo,0);

        Button switchMode = new Button(this);
        switchMode.setId(R.id.switchMode);
        switchMode.setBackgroundResource(R.drawable.mode_control);
        RelativeLayout.LayoutParams bToyLayoutParams = new RelativeLayout.LayoutParams(dpToPx(95), dpToPx(60));
        bToyLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Sits right of the stop button with a 25 dp gap, and stays hidden and disabled until
        // other code shows it.
        bToyLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.stopVideo);
        bToyLayoutParams.setMargins(dpToPx(25), 0, 0, dpToPx(0));
        switchMode.setLayoutParams(bToyLayoutParams);
        switchMode.setEnabled(false);
        switchMode.setVisibility(View.INVISIBLE);
        container.addView(switchMode,0);

        Button recordStart = new Button(this);
        recordStart.setId(R.id.recordStart);
        recordStart.setBackgroundResource(R.drawable.record_start);
        RelativeLayout.LayoutParams bRecordStartLayoutParams = new RelativeLayout.LayoutParams(dpToPx(45), dpToPx(60));
        bRecordStartLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // recordStart and recordStop use the same rules and margins, so both occupy the one slot
        // to the right of switchMode.
        bRecordStartLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.switchMode);
        bRecordStartLayoutParams.setMargins(dpToPx(25), 0, 0, dpToPx(0));
        recordStart.setLayoutParams(bRecordStartLayoutParams);
        recordStart.setEnabled(false);
        recordStart.setVisibility(View.INVISIBLE);
        container.addView(recordStart,0);

        Button recordStop = new Button(this);
        recordStop.setId(R.id.recordStop);
        recordStop.setBackgroundResource(R.drawable.record_stop);
        RelativeLayout.LayoutParams bRecordStopLayoutParams = new RelativeLayout.LayoutParams(dpToPx(45), dpToPx(60));
        bRecordStopLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bRecordStopLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.switchMode);
        bRecordStopLayoutParams.setMargins(dpToPx(25), 0, 0, dpToPx(0));
        recordStop.setLayoutParams(bRecordStopLayoutParams);
        recordStop.setEnabled(false);
        recordStop.setVisibility(View.INVISIBLE);
        container.addView(recordStop,0);

        ImageView imageRed = new ImageView(this);
        imageRed.setId(R.id.imageRed);
        imageRed.setBackgroundResource(R.drawable.video_time);
        RelativeLayout.LayoutParams bImageRedLayoutParams = new RelativeLayout.LayoutParams(dpToPx(20), dpToPx(20));
        bImageRedLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        bImageRedLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The red and white icons share this position, 20 dp from the left and 27 dp from the top,
        // so whichever is visible shows there.
        bImageRedLayoutParams.setMargins(dpToPx(20), dpToPx(27), 0, 0);
        imageRed.setLayoutParams(bImageRedLayoutParams);
        imageRed.setVisibility(View.INVISIBLE);
        container.addView(imageRed,0);

        ImageView imageWhite = new ImageView(this);
        imageWhite.setId(R.id.imageWhite);
        imageWhite.setBackgroundResource(R.drawable.video_time_white);
        RelativeLayout.LayoutParams bImageWhiteLayoutParams = new RelativeLayout.LayoutParams(dpToPx(20), dpToPx(20));
        bImageWhiteLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        bImageWhiteLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        bImageWhiteLayoutParams.setMargins(dpToPx(20), dpToPx(27), 0, 0);
        imageWhite.setLayoutParams(bImageWhiteLayoutParams);
        imageWhite.setVisibility(View.INVISIBLE);
        container.addView(imageWhite,0);

        TextView recordTimer = new TextView(this);
        recordTimer.setId(R.id.recordTimer);
        RelativeLayout.LayoutParams bRecordTimerLayoutParams = new RelativeLayout.LayoutParams(dpToPx(150), dpToPx(30));
        bRecordTimerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The label starts at imageRed's right edge, 7 dp further along.
        bRecordTimerLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.imageRed);
        bRecordTimerLayoutParams.setMargins(dpToPx(7), dpToPx(20), 0, 0);
        recordTimer.setLayoutParams(bRecordTimerLayoutParams);
        recordTimer.setTextColor(Color.RED);
        // The size is given in raw pixels after dp conversion, so it scales with density but
        // ignores the user's font-scale setting.
        recordTimer.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(24));
        recordTimer.setText("Rec 00:00");
        recordTimer.setVisibility(View.INVISIBLE);
        container.addView(recordTimer,0);
        // Index 1 makes the container the decor view's second child, drawn above whatever sits at
        // index 0.
        view.addView(container,1);

        //動態註冊 拔插耳機
        //註冊廣播接收者
        IntentFilter intentFilter = new IntentFilter();
        // This broadcast is sticky, so registering delivers the current headset state at once and
        // triggers a speaker update.
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        headsetPlugReceiver = new HeadsetPlugReceiver();
        //註冊廣播
        registerReceiver(headsetPlugReceiver, intentFilter);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        //删除临时文件
        try {
            // Both paths sit under the external storage root; any exception is swallowed by the
            // empty catch and onCreate carries on.
            String mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
            File file=new File(mFileName+"/allania/tempSoundPlay.3gp");
            File file1=new File(mFileName+"/lovense/Ozh8J4Z3UTUBBLyvyU1i");
            if(file.exists()){
                file.delete();
            }
            if(file1.exists()){
                file1.delete();
            }
        }
        catch (Exception e) {
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        isVisible = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; the receiver stays registered for the
        // activity's whole life.
        unregisterReceiver(headsetPlugReceiver);
    }

    @Override
    protected void onResume(){
        super.onResume();
        isVisible = true;
    }

    /**
     * True while the activity is between onResume and onPause.
     */
    public boolean isVisible(){
        return isVisible;
    }

    /**
     * Large and bigger screens count as tablets.
     */
    public boolean isTablet(Context context) {
        // Masking with SCREENLAYOUT_SIZE_MASK keeps only the size bits, so LARGE and XLARGE pass
        // while SMALL, NORMAL and UNDEFINED fail.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    private int dpToPx(int dp) {
        double screenDensity = this.getResources().getDisplayMetrics().density;
        // The cast truncates: 45 dp at density 2.75 gives 123.75, which is returned as 123.
        return (int) (dp * screenDensity);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    private int pxToDp(int px) {
        double screenDensity = this.getResources().getDisplayMetrics().density;
        // Also truncates: 100 px at density 3 gives 33.33, which is returned as 33.
        return (int) (px / screenDensity);
    }

    /**
     * 监测手机耳机插入 状态
     */
    public class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) { //耳机插拔时接收广播
            // Broadcasts without a state extra are ignored.
            if (intent.hasExtra("state")){
                // State 0 (unplugged) turns the speakerphone on and state 1 (plugged in) turns it
                // off; any other value does nothing.
                if (intent.getIntExtra("state", 0) == 0){
                    // 是否开外放喇叭
                    setAudioSoundByThread(true);
                }
                else if (intent.getIntExtra("state", 0) == 1){
                    // 是否开外放喇叭
                    setAudioSoundByThread(false);
                }
            }
        }
    }

    /**
     * 在子线程中修改audioManager
     */
    private void setAudioSoundByThread(final boolean isSpeakerphoneOn)
    {
        // Each call starts its own thread, so several quick plug events run in parallel and their
        // 3 s waits overlap.
        new Thread(new Runnable() {
            public void run() {
                try {
                    //线程休眠3秒
                    Thread.sleep(3000L);
                    if (audioManager == null) {
                        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    }
                    if (isSpeakerphoneOn) {
                        audioManager.setSpeakerphoneOn(true);
                    }
                    else {
                        audioManager.setSpeakerphoneOn(false);
                    }
                    // The mode is reset to MODE_NORMAL after every switch, in either direction.
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }
                catch (Exception e) {
                    // An interrupted sleep or an audio error only prints the stack trace, and the
                    // rest of that thread's steps are skipped.
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
