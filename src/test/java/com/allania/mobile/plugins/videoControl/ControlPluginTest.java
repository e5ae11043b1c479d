/*
 * Checks the video control panel plugin under Robolectric. Taps on the activity's buttons must
 * reach the listener registered in setUp as JSON events, and actions from the web side must change
 * the panel's views: the switch-mode tag and drawable, the recording timer and its red and white
 * images, the container's size, and the centring of the button row. Each action goes through exec,
 * which asserts that the action was handled and calls AppHost.idle before any view is inspected.
 */
package com.allania.mobile.plugins.videoControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allania.mobile.AppHost;
import com.allania.mobile.MainActivity;
import com.allania.mobile.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlPluginTest {

    private MainActivity activity;
    private ControlPlugin plugin;
    private AppHost.Callback listener;

    @Before
    public void setUp() {
        activity = AppHost.start();
        plugin = AppHost.plugin(activity, "ControlPlugin");
        listener = new AppHost.Callback(activity);
        // Every later tap event goes to this one listener.
        assertTrue(AppHost.exec(plugin, "initListener", "[]", listener));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private int px(int dp) {
        // The int cast truncates; for example, density 1.5 turns 5 dp into 7 px.
        return (int) (dp * activity.getResources().getDisplayMetrics().density);
    }

    private void exec(String action, String args) {
        assertTrue(AppHost.exec(plugin, action, args, new AppHost.Callback(activity)));
        AppHost.idle();
    }

    @Test
    public void tapsSendTypeAndData() {
        view(R.id.stopVideo).performClick();
        // A switchMode tap sends toy "YES" in control mode and "NO" once setSwitchBtnMode(true)
        // has set the "sex" tag.
        view(R.id.switchMode).performClick();
        exec("setSwitchBtnMode", "[true]");
        assertEquals("sex", view(R.id.switchMode).getTag());
        assertEquals(R.drawable.mode_sex, shadowOf(view(R.id.switchMode).getBackground()).getCreatedFromResId());
        view(R.id.switchMode).performClick();
        exec("setSwitchBtnMode", "[false]");
        assertEquals(R.drawable.mode_control, shadowOf(view(R.id.switchMode).getBackground()).getCreatedFromResId());
        view(R.id.switchMode).performClick();
        // A recordStop tap sends record "NO".
        view(R.id.recordStop).performClick();

        // Five taps give five events; the actions answer on their own callbacks, not the listener.
        assertEquals(5, listener.results.size());
        assertEquals("{\"type\":\"video\",\"data\":\"close\"}", listener.messages().get(0));
        assertEquals("{\"type\":\"toy\",\"data\":\"YES\"}", listener.messages().get(1));
        assertEquals("{\"type\":\"toy\",\"data\":\"NO\"}", listener.messages().get(2));
        assertEquals("{\"type\":\"toy\",\"data\":\"YES\"}", listener.messages().get(3));
        assertEquals("{\"type\":\"record\",\"data\":\"NO\"}", listener.messages().get(4));
        assertTrue(listener.results.get(0).getKeepCallback());
    }

    @Test
    public void recordingRunsTimerAndStopRecordResets() throws Exception {
        TextView timer = (TextView) activity.findViewById(R.id.recordTimer);
        // The record controls are shown before the start button is tapped.
        exec("showRecord", "[]");
        view(R.id.recordStart).performClick();
        assertEquals("{\"type\":\"record\",\"data\":\"YES\"}", listener.last());
        AppHost.idle();
        assertEquals(View.VISIBLE, view(R.id.recordStop).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.recordStart).getVisibility());
        assertEquals(View.VISIBLE, timer.getVisibility());

        // the first tick comes at once, then one a second: red, then white
        long end = System.currentTimeMillis() + 5000;
        boolean red = false;
        // The timer runs in real time, so the loop polls every 20 ms for up to 5 s until the
        // second tick.
        while (!"Rec 00:01".equals(timer.getText().toString()) && System.currentTimeMillis() < end) {
            AppHost.idle();
            // Seeing the red image while the text reads 00:00 proves the first tick showed red.
            if ("Rec 00:00".equals(timer.getText().toString()) && view(R.id.imageRed).getVisibility() == View.VISIBLE) {
                red = true;
            }
            Thread.sleep(20);
        }
        assertTrue(red);
        assertEquals("Rec 00:01", timer.getText().toString());
        assertEquals(View.VISIBLE, view(R.id.imageWhite).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.imageRed).getVisibility());

        exec("stopRecord", "[]");
        // The wait runs past one 1 s tick, so the checks show that no later tick restarts the
        // timer or the images.
        Thread.sleep(1200);
        AppHost.idle();
        assertEquals("Rec 00:00", timer.getText().toString());
        assertEquals(View.INVISIBLE, timer.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.recordStart).getVisibility());
        assertTrue(view(R.id.recordStart).isEnabled());
        assertEquals(View.INVISIBLE, view(R.id.recordStop).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.imageRed).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.imageWhite).getVisibility());
    }

    @Test
    public void panelSizes() {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        View container = view(R.id.container);

        exec("showPanel", "[]");
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().width);
        // The panel fills the width, and its height is the screen minus 5 dp.
        assertEquals(dm.heightPixels - px(5), container.getLayoutParams().height);

        exec("resize", "[100, 200]");
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().width);
        // The second resize argument, 200, takes that many dp more off the height; with density 1
        // and a 800 px screen this gives 800 − 200 − 5 = 595.
        assertEquals(dm.heightPixels - px(200) - px(5), container.getLayoutParams().height);

        exec("showRecord", "[]");
        // closePanel shrinks the container to zero and disables and hides the record buttons, even
        // after showRecord.
        exec("closePanel", "[]");
        assertEquals(0, container.getLayoutParams().width);
        assertEquals(0, container.getLayoutParams().height);
        assertFalse(view(R.id.recordStart).isEnabled());
        assertEquals(View.INVISIBLE, view(R.id.recordStart).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.recordStop).getVisibility());
    }

    @Test
    public void switchButtonShownHiddenAndRowRecentred() {
        RelativeLayout.LayoutParams stop = (RelativeLayout.LayoutParams) view(R.id.stopVideo).getLayoutParams();
        RelativeLayout.LayoutParams record = (RelativeLayout.LayoutParams) view(R.id.recordStart).getLayoutParams();

        exec("enableSwitchBtn", "[true]");
        assertEquals(View.VISIBLE, view(R.id.switchMode).getVisibility());
        assertTrue(view(R.id.switchMode).isEnabled());
        // stopVideo's left margin centres a row of the given dp width; for example, winWidth 480
        // at density 1 gives (480 − 165) / 2 = 157.
        assertEquals((MainActivity.winWidth - px(165)) / 2, stop.leftMargin);
        // recordStart sits right of switchMode while the switch is shown, and right of stopVideo
        // once it is hidden.
        assertEquals(R.id.switchMode, record.getRules()[RelativeLayout.RIGHT_OF]);

        exec("showRecord", "[]");
        assertEquals((MainActivity.winWidth - px(235)) / 2, stop.leftMargin);

        exec("enableSwitchBtn", "[false]");
        assertEquals(View.INVISIBLE, view(R.id.switchMode).getVisibility());
        assertFalse(view(R.id.switchMode).isEnabled());
        assertEquals((MainActivity.winWidth - px(115)) / 2, stop.leftMargin);
        assertEquals(R.id.stopVideo, record.getRules()[RelativeLayout.RIGHT_OF]);

        // An unknown action is not handled, so exec returns false.
        assertFalse(AppHost.exec(plugin, "unknown", "[]", new AppHost.Callback(activity)));
    }
}
