package com.allania.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static void awaitSpeakerphone(AudioManager audioManager, boolean on) throws InterruptedException {
        long end = System.currentTimeMillis() + 6000;
        while (audioManager.isSpeakerphoneOn() != on && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    @Test
    public void headsetPlugSwitchesSpeakerphoneAfterItsWait() throws Exception {
        MainActivity activity = AppHost.start();
        AudioManager audioManager = (AudioManager) activity.getSystemService(AudioManager.class);
        audioManager.setSpeakerphoneOn(false);

        long sent = System.currentTimeMillis();
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        AppHost.idle();
        awaitSpeakerphone(audioManager, true);
        assertTrue(audioManager.isSpeakerphoneOn());
        assertTrue(System.currentTimeMillis() - sent >= 3000);

        audioManager.setMode(AudioManager.MODE_IN_CALL);
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        AppHost.idle();
        Thread.sleep(3500);
        assertTrue(audioManager.isSpeakerphoneOn());
        assertTrue(audioManager.getMode() == AudioManager.MODE_IN_CALL);

        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        AppHost.idle();
        awaitSpeakerphone(audioManager, false);
        assertFalse(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void isVisibleFollowsPauseAndResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(activity.isVisible());
        controller.pause();
        assertFalse(activity.isVisible());
        controller.resume();
        assertTrue(activity.isVisible());
    }

    @Test
    public void isTabletFromScreenSize() {
        MainActivity activity = AppHost.start();
        assertFalse(activity.isTablet(activity));
        RuntimeEnvironment.setQualifiers("+large");
        assertTrue(activity.isTablet(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void startDeletesLeftoverTempFile() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "allania");
        dir.mkdirs();
        File temp = new File(dir, "tempSoundPlay.3gp");
        assertTrue(temp.createNewFile());
        AppHost.start();
        assertFalse(temp.exists());
    }
}
