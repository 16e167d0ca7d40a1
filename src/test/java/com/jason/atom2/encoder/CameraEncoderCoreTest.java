/*
 * Builds a CameraEncoderCore for an output file in the cache directory, draws one frame and stops
 * recording without saving. It then checks three results: the config's completion callback ran
 * once, the helper listener got no path, and the file no longer exists. An AtomicInteger and an
 * AtomicReference collect the callback results, because the anonymous listeners cannot assign
 * local variables. The checks run right after stopAudioRecord returns, so they rely on those
 * callbacks having been made before it returns. An account is created and initialised first.
 */
package com.jason.atom2.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.RectF;

import com.jason.atom2.helper.OnHelperListener;
import com.jason.common.model.atom2.Atom2Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Job C6 (record video, GL path): a recording stopped without saving is deleted, reports no path,
 * and still tells the config's listener it completed (VideoHelper resets its state there).
 */
@RunWith(RobolectricTestRunner.class)
public class CameraEncoderCoreTest {

    @Test
    public void c6_discardedRecordingIsDeletedAndCompletes() throws Exception {
        Atom2Account.createAccount(RuntimeEnvironment.getApplication()).initAccount();
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "c6.mp4");
        final AtomicInteger completed = new AtomicInteger();
        EncodeConfig config = new EncodeConfig(out, 1280, 720, 4_000_000, 30, 1, 1, 44100,
                new CameraEncoderCore.CameraEncoerCoreListener() {
                    @Override
                    public void onCameraEncoerCompleted() {
                        completed.incrementAndGet();
                    }

                    @Override
                    public void onCameraEncoerFrame() {
                    }
                });
        CameraEncoderCore core = new CameraEncoderCore(config, null);
        // The core reports the file given in the config as its current path before anything is
        // recorded.
        assertEquals(out.getAbsolutePath(), core.getCurrentPath());

        final AtomicReference<String> path = new AtomicReference<>();
        // One frame is drawn so the stop follows a recording that has already begun.
        core.drawFrame(true);
        // false stops without saving; the listener below records whichever outcome it reports.
        core.stopAudioRecord(false, new OnHelperListener() {
            @Override public void onCompletedPath(String p) { path.set(p); }
            // A failure stores a non-null marker, so it fails the assertNull below instead of
            // passing unnoticed.
            @Override public void onFailed(String msg) { path.set("failed"); }
            @Override public void onObjectTrack(RectF rectF) { }
            @Override public void onObjectTrackFailed() { }
            @Override public void onGestureListener(boolean switchSixAxis, int gesture_id) { }
            @Override public void onPhotoPicture(boolean is_start, boolean isTimer) { }
            @Override public void onDelayFrame(int currentFrame, boolean isDrawSp) { }
            @Override public void onLoseHand() { }
        });

        assertEquals(1, completed.get());
        // Null means onCompletedPath was either not called or called with null, and onFailed was
        // not called.
        assertNull(path.get());
        assertFalse(out.exists());
    }
}
