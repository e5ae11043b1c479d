package com.allania.mobile.plugins.recordAudio;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Test shadow: the microphone. Its level is set by the test, and a started recording writes its
 * output file, as the device's recorder does.
 */
@Implements(MediaRecorder.class)
public class ShadowMic extends ShadowMediaRecorder {
    public static volatile int amplitude;

    @Implementation
    protected int getMaxAmplitude() {
        return amplitude;
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        try {
            new File(getOutputPath()).createNewFile();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
