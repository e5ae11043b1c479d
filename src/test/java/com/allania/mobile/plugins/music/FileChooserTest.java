/*
 * Drives the FileChooser plugin under Robolectric the way the web side does: it registers a
 * listener, opens the audio picker, answers with a content URI served by a stub provider, and
 * checks the JSON events the listener receives. Status "1" marks playing, and "2" is expected
 * after pause, stop, end of track, a failed load or a cancelled pick. A shadow Visualizer supplies
 * capture sizes, and the tests reach the plugin's AudioUtil and its visualizer by reflection to
 * feed FFT captures and inspect the player.
 */
package com.allania.mobile.plugins.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Looper;

import com.allania.mobile.AppHost;
import com.allania.mobile.MainActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileChooserTest.ShadowDeviceVisualizer.class)
public class FileChooserTest {

    /**
     * The picked track, served by the stub provider registered under authority "media";
     * ShadowMediaPlayer's media info and exceptions are keyed by this URI's data source.
     */
    static final Uri SONG = Uri.parse("content://media/external/audio/media/7");

    /** Test shadow: Robolectric's Visualizer has no capture sizes; a device's range stands in. */
    @Implements(Visualizer.class)
    public static class ShadowDeviceVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            // Index 0 is the smallest capture size and index 1 the largest.
            return new int[] {128, 1024};
        }
    }

    /** The media provider's row for the picked track. */
    public static class Media extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The columns come from the caller's projection, so the three values map to the
            // requested columns by position, and a projection of another length makes addRow
            // throw.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"/sdcard/Music/song.mp3", "Song", "audio/mpeg"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        /**
         * Writes are stubs that change nothing and report no rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Looks only at the owner's own class through getDeclaredField, so an inherited field or a
     * wrong name throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Builds the exact JSON text of a status event; data is inserted unescaped, so only plain
     * values such as "1" or "2" fit.
     */
    private static String status(String data) {
        return "{\"type\":\"status\",\"data\":\"" + data + "\"}";
    }

    /** Opens the picker as the web side does; gives the picker's intent. */
    private static Intent open(MainActivity activity, FileChooser plugin, AppHost.Callback events) {
        // The listener is registered before "open" so that the events callback is in place for the
        // picker's later messages.
        assertTrue(AppHost.exec(plugin, "listener", "[]", events));
        AppHost.exec(plugin, "open", "[]", new AppHost.Callback(activity));
        // The chooser that was started wraps the real GET_CONTENT pick in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("audio/*", pick.getType());
        // The chooser is returned rather than the inner pick, because receiveResult must be given
        // the intent that was actually started.
        return chooser;
    }

    /** The media provider's one-minute song, picked and playing. */
    private static FileChooser playSong(MainActivity activity, AppHost.Callback events) {
        Robolectric.setupContentProvider(Media.class, "media");
        // MediaInfo(60000, 0) gives a 60 000 ms track with no preparation delay; the end-of-track
        // check idles past that.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, SONG), new ShadowMediaPlayer.MediaInfo(60000, 0));
        FileChooser plugin = AppHost.plugin(activity, "FileChooser");
        // The result carries SONG as its data, as a picker returning a chosen file does.
        shadowOf(activity).receiveResult(open(activity, plugin, events), Activity.RESULT_OK, new Intent().setData(SONG));
        // Waits on status "1" for playing; by then the title from the provider's row is expected
        // among the messages.
        events.await(status("1"));
        assertTrue(events.messages().contains("{\"type\":\"title\",\"data\":\"Song\"}"));
        return plugin;
    }

    @Test
    public void pickedTrackPlaysSendsLevelsAndEnds() throws Exception {
        MainActivity activity = AppHost.start();
        AppHost.Callback events = new AppHost.Callback(activity);
        FileChooser plugin = playSong(activity, events);

        // the first loud capture is a beat (20); a steady sound falls to 2
        for (double[] history : AudioUtil.fftAverage) {
            // fftAverage is static, so it is zeroed here to keep captures from earlier tests from
            // shifting this test's levels.
            Arrays.fill(history, 0);
        }
        AudioUtil audioUtil = (AudioUtil) field(plugin, "audioUtil");
        Visualizer visualizer = (Visualizer) field(audioUtil, "visualizer");
        shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                // Every FFT byte is 10 on every capture, a steady sound.
                Arrays.fill(fft, (byte) 10);
                return Visualizer.SUCCESS;
            }
        });
        for (int i = 0; i < 20; i++) {
            shadowOf(visualizer).triggerDataCapture();
        }
        // Counted back 20 from the end, this is the first capture's data message.
        assertEquals("{\"type\":\"data\",\"data\":\"20\"}", events.messages().get(events.messages().size() - 20));
        assertEquals("{\"type\":\"data\",\"data\":\"2\"}", events.last());

        // the end of the track
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(status("2"), events.last());
        assertFalse(audioUtil.isPlaying());
    }

    @Test
    public void playOrPauseTogglesAndStopMusicStops() throws Exception {
        MainActivity activity = AppHost.start();
        AppHost.Callback events = new AppHost.Callback(activity);
        FileChooser plugin = playSong(activity, events);
        AudioUtil audioUtil = (AudioUtil) field(plugin, "audioUtil");
        // The first visualizer is kept so that the test can later check that resuming released it.
        Visualizer first = (Visualizer) field(audioUtil, "visualizer");

        // The first toggle pauses and sends status "2"; the second resumes and sends "1".
        AppHost.exec(plugin, "playOrPause", "[]", new AppHost.Callback(activity));
        assertEquals(status("2"), events.last());
        assertFalse(audioUtil.isPlaying());
        AppHost.exec(plugin, "playOrPause", "[]", new AppHost.Callback(activity));
        assertEquals(status("1"), events.last());
        assertTrue(audioUtil.mPlayer.isPlaying());
        // the first play's visualizer is released
        assertThrows(IllegalStateException.class, first::getEnabled);

        // stopMusic both stops playback and drops the player reference.
        AppHost.exec(plugin, "stopMusic", "[]", new AppHost.Callback(activity));
        assertEquals(status("2"), events.last());
        assertFalse(audioUtil.isPlaying());
        assertEquals(null, audioUtil.mPlayer);
    }

    @Test
    public void pickedTrackThatCantPlaySendsStatus2() throws Exception {
        MainActivity activity = AppHost.start();
        Robolectric.setupContentProvider(Media.class, "media");
        // The player throws this IOException when given the song's data source, so the picked
        // track can't load.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, SONG), new IOException("unsupported"));
        FileChooser plugin = AppHost.plugin(activity, "FileChooser");
        AppHost.Callback events = new AppHost.Callback(activity);
        shadowOf(activity).receiveResult(open(activity, plugin, events), Activity.RESULT_OK, new Intent().setData(SONG));
        // Polls every 20 ms for up to 5 s until four results are in; after the deadline, the
        // assertion below reports whatever arrived.
        long end = System.currentTimeMillis() + 5000;
        while (events.results.size() < 4 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The exact order is checked: two "2" statuses, then the title, then a final "2".
        assertEquals(Arrays.asList(status("2"), status("2"), "{\"type\":\"title\",\"data\":\"Song\"}", status("2")), events.messages());
        // A track that fails to load leaves no player behind.
        assertEquals(null, ((AudioUtil) field(plugin, "audioUtil")).mPlayer);
    }

    @Test
    public void cancelledPickSendsStatus2() {
        MainActivity activity = AppHost.start();
        FileChooser plugin = AppHost.plugin(activity, "FileChooser");
        AppHost.Callback events = new AppHost.Callback(activity);
        Intent chooser = open(activity, plugin, events);
        // Earlier results are cleared so only what cancelling sends is checked.
        events.results.clear();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(status("2")), events.messages());
    }
}
