package com.allania.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsOverlayLoadsLaunchPageAndResolvesPlugins() {
        MainActivity activity = AppHost.start();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        int[][] views = {
                {R.id.stopVideo, R.drawable.video_stop},
                {R.id.switchMode, R.drawable.mode_control},
                {R.id.recordStart, R.drawable.record_start},
                {R.id.recordStop, R.drawable.record_stop},
                {R.id.imageRed, R.drawable.video_time},
                {R.id.imageWhite, R.drawable.video_time_white},
        };
        for (int[] view : views) {
            View v = activity.findViewById(view[0]);
            assertNotNull(v.getBackground());
            assertEquals(view[1], shadowOf(v.getBackground()).getCreatedFromResId());
        }
        assertNotNull(activity.findViewById(R.id.container));
        assertEquals("Rec 00:00", ((TextView) activity.findViewById(R.id.recordTimer)).getText().toString());

        WebView webView = (WebView) AppHost.webView(activity).getView();
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());

        String[][] features = {
                {"BTPlugin", "com.allania.mobile.plugins.bt.BTPlugin"},
                {"BTPluginNew", "com.allania.mobile.plugins.bt.BTPluginNew"},
                {"WebSocketClient", "com.allania.mobile.plugins.WebSocketClient"},
                {"WebSocketLocalServer", "com.allania.mobile.plugins.WebSocketLocalServer"},
                {"FileChooser", "com.allania.mobile.plugins.music.FileChooser"},
                {"ControlPlugin", "com.allania.mobile.plugins.videoControl.ControlPlugin"},
                {"AudioRecorderPlugin", "com.allania.mobile.plugins.recordAudio.AudioRecorderPlugin"},
                {"SoundVibrationPlugin", "com.allania.mobile.plugins.recordAudio.SoundVibrationPlugin"},
        };
        for (String[] feature : features) {
            CordovaPlugin plugin = AppHost.plugin(activity, feature[0]);
            assertNotNull(feature[0], plugin);
            assertEquals(feature[1], plugin.getClass().getName());
        }
    }
}
