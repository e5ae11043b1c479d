/*
 * Exercises two recording plugins against ShadowMic, a MediaRecorder shadow whose level and busy
 * and silent flags the tests set. AudioRecorderPlugin is checked for its record and recordStop
 * answers, for releasing recorders that are replaced or fail, and for deleting files only inside
 * the "allania" folder on external storage. SoundVibrationPlugin is checked for the level stream
 * it sends while recording and for its errors when storage or the folder is missing.
 */
package com.allania.mobile.plugins.recordAudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;

import com.allania.mobile.AppHost;
import com.allania.mobile.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMic.class)
public class RecordingTest {

    private MainActivity activity;
    private File folder;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // ShadowMic's flags are static, so they are reset before each test to keep a busy or
        // silent microphone from carrying over.
        ShadowMic.busy = false;
        ShadowMic.silent = false;
        activity = AppHost.start();
        // The folder on external storage where recordings are expected to go.
        folder = new File(Environment.getExternalStorageDirectory(), "allania");
    }

    private AppHost.Callback exec(CordovaPlugin plugin, String action, String args) {
        AppHost.Callback callback = new AppHost.Callback(activity);
        // The assertion requires that the plugin handled the action.
        assertTrue(AppHost.exec(plugin, action, args, callback));
        return callback;
    }

    @Test
    public void recordThenStopAnswersJidAndPath() throws Exception {
        CordovaPlugin plugin = AppHost.plugin(activity, "AudioRecorderPlugin");
        exec(plugin, "record", "[\"jid-1\"]");
        // recordStop's last message is a JSON object with the jid given to record and the saved
        // file's path.
        JSONObject answer = new JSONObject(exec(plugin, "recordStop", "[]").last());
        assertEquals("jid-1", answer.getString("jid"));
        File file = new File(answer.getString("path"));
        assertEquals(folder.getCanonicalFile(), file.getParentFile().getCanonicalFile());
        // The name must be digits followed by ".3gp", for example "1712.3gp".
        assertTrue(file.getName().matches("\\d+\\.3gp"));
        // The file exists because ShadowMic.start creates its output file.
        assertTrue(file.exists());
    }

    private static MediaRecorder recorder(CordovaPlugin plugin) throws Exception {
        // The private field is read from AudioRecorderPlugin itself, whatever the plugin's runtime
        // class.
        Field field = AudioRecorderPlugin.class.getDeclaredField("mRecorder");
        field.setAccessible(true);
        return (MediaRecorder) field.get(plugin);
    }

    @Test
    public void recordersAreReleasedWhenReplacedOrFailing() throws Exception {
        CordovaPlugin plugin = AppHost.plugin(activity, "AudioRecorderPlugin");
        exec(plugin, "record", "[\"jid-1\"]");
        // The first recorder is kept to check that the second record released it.
        MediaRecorder first = recorder(plugin);
        exec(plugin, "record", "[\"jid-2\"]");
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());

        // stop fails right after start, and the recorder is let go all the same
        ShadowMic.silent = true;
        // The second recorder is taken before stopping, because a failed stop should leave the
        // plugin with no recorder at all.
        MediaRecorder second = recorder(plugin);
        exec(plugin, "recordStop", "[]");
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(second).getState());
        assertNull(recorder(plugin));

        // a busy microphone: record answers an error and recordStop gives no path
        ShadowMic.busy = true;
        AppHost.Callback record = exec(plugin, "record", "[\"jid-3\"]");
        // getStatus returns an int, so it is compared against the enum's ordinal.
        assertEquals(PluginResult.Status.ERROR.ordinal(), record.results.get(0).getStatus());
        assertNull(recorder(plugin));
        // Even after a failed record, recordStop still answers with that record's jid.
        JSONObject answer = new JSONObject(exec(plugin, "recordStop", "[]").last());
        assertEquals("jid-3", answer.getString("jid"));
        assertFalse(answer.has("path"));
    }

    @Test
    public void removeFileOnlyInsideFolderAndRemoveAll() throws Exception {
        CordovaPlugin plugin = AppHost.plugin(activity, "AudioRecorderPlugin");
        folder.mkdirs();
        File inside = new File(folder, "a.3gp");
        File other = new File(folder, "b.3gp");
        File outside = new File(Environment.getExternalStorageDirectory(), "keep.3gp");
        for (File f : Arrays.asList(inside, other, outside)) {
            assertTrue(f.createNewFile());
        }
        // Three removals: one inside the folder, one outside by its absolute path, and one
        // reaching outside through "..". Only the first may delete anything.
        exec(plugin, "removeFile", "[\"" + inside.getPath() + "\"]");
        exec(plugin, "removeFile", "[\"" + outside.getPath() + "\"]");
        exec(plugin, "removeFile", "[\"" + folder.getPath() + "/../keep.3gp\"]");
        assertFalse(inside.exists());
        assertTrue(outside.exists());
        assertTrue(other.exists());

        exec(plugin, "removeAllFiles", "[]");
        // removeAllFiles empties the folder but leaves files beside it.
        assertEquals(0, folder.listFiles().length);
        assertTrue(outside.exists());
    }

    @Test
    public void soundLevelsFollowTheMicrophoneUntilStop() throws Exception {
        CordovaPlugin plugin = AppHost.plugin(activity, "SoundVibrationPlugin");
        ShadowMic.amplitude = 10000;
        AppHost.Callback levels = exec(plugin, "start", "[]");
        // 20*log10(10000) - 50 = 30 dB, averaging 30: (30 - 18) * 5
        assertEquals(Arrays.asList("\"60\""), levels.messages());
        // The callback is kept, so later levels arrive on the same one.
        assertTrue(levels.results.get(0).getKeepCallback());

        // unchanged levels every 300 ms are not sent again before 2 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, levels.results.size());
        // The 2 s gap is waited in real time, while the 300 ms ticks run on the main looper's
        // clock.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Arrays.asList("\"60\"", "\"60\""), levels.messages());

        // 20·log10(100) − 50 gives −10 dB, and the level sent drops to "0".
        ShadowMic.amplitude = 100;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("\"0\"", levels.last());

        // The level stream records into this file in the folder, and stop must delete it.
        File temp = new File(folder, "Ozh8J4Z3UTUBBLyvyU1i");
        assertTrue(temp.exists());
        exec(plugin, "stop", "[]");
        assertFalse(temp.exists());
        ShadowMic.amplitude = 10000;
        // After stop, a loud microphone and 3 s of ticks add nothing, so the count stays at three.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(3, levels.results.size());
    }

    @Test
    public void startWithoutSdCardOrFolderSendsError() {
        CordovaPlugin plugin = AppHost.plugin(activity, "SoundVibrationPlugin");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        AppHost.Callback levels = exec(plugin, "start", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), levels.results.get(0).getStatus());
        // The message is a JSON string, hence the quotes.
        assertEquals("\"No SD Card Found!\"", levels.results.get(0).getMessage());
        // nothing records, so no level follows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, levels.results.size());
        // Stopping here, with nothing recording, must still be accepted.
        exec(plugin, "stop", "[]");

        // without its folder the recorder can't prepare
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // delete only succeeds on an empty folder, and the assertion requires that it did.
        assertTrue(folder.delete());
        levels = exec(plugin, "start", "[]");
        assertEquals(Arrays.asList("\"Recorder failed to prepare!\""), levels.messages());
        assertEquals(PluginResult.Status.ERROR.ordinal(), levels.results.get(0).getStatus());
    }
}
