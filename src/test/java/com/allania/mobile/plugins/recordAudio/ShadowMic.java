package com.allania.mobile.plugins.recordAudio;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Test shadow: the microphone. Its level is set by the test, and a started recording writes its
 * output file, as the device's recorder does. Like a device's recorder, it can't prepare without
 * its output folder, start unprepared or while the microphone is busy, or stop before audio came in.
 */
@Implements(MediaRecorder.class)
public class ShadowMic extends ShadowMediaRecorder {
    public static volatile int amplitude;
    public static volatile boolean busy;
    public static volatile boolean silent;

    @Implementation
    protected int getMaxAmplitude() {
        return amplitude;
    }

    @Implementation
    @Override
    protected void prepare() {
        if (!new File(getOutputPath()).getParentFile().isDirectory()) {
            throw new IllegalStateException("can't open " + getOutputPath());
        }
        super.prepare();
    }

    @Implementation
    @Override
    protected void start() {
        if (busy || getState() != STATE_PREPARED) {
            throw new IllegalStateException("start failed");
        }
        super.start();
        try {
            new File(getOutputPath()).createNewFile();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Implementation
    @Override
    protected void stop() {
        if (silent || getState() != STATE_RECORDING) {
            throw new RuntimeException("stop failed");
        }
        super.stop();
    }
}
