package com.jason.host;

import android.graphics.SurfaceTexture;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the phone's media recorder service writing its output file. Robolectric's
 * MediaRecorder keeps its state but writes nothing; this one counts the frames the camera writes
 * into its input surface while recording and, on stop(), writes the output file as an MP4
 * container: an "ftyp" box and an "mdat" box holding one small sample per frame received. The
 * file has no playable media; it is there so the app finds, indexes and lists what it recorded.
 */
@Implements(MediaRecorder.class)
public class ShadowMediaRecorderHost extends ShadowMediaRecorder {
    private static final int SAMPLE_BYTES = 16;
    private static volatile ShadowMediaRecorderHost last;
    private volatile int frames;
    private volatile boolean recording;
    private SurfaceTexture counted;

    @Implementation
    @Override
    protected void start() {
        super.start();
        last = this;
        frames = 0;
        recording = true;
        SurfaceTexture texture = ReflectionHelpers.getField(this, "recordingSurfaceTexture");
        if (texture != null && texture != counted) {
            counted = texture;
            texture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    if (recording) {
                        frames++;
                    }
                }
            }, new Handler(Looper.getMainLooper()));
        }
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        recording = false;
        String path = getOutputPath();
        if (path == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            ByteBuffer ftyp = ByteBuffer.allocate(24);
            ftyp.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200)
                    .put("isommp41".getBytes(StandardCharsets.US_ASCII));
            out.write(ftyp.array());
            int samples = Math.max(1, frames);
            ByteBuffer mdat = ByteBuffer.allocate(8 + samples * SAMPLE_BYTES);
            mdat.putInt(mdat.capacity()).put("mdat".getBytes(StandardCharsets.US_ASCII));
            out.write(mdat.array());
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + path, e);
        }
    }

    /** The recorder started last (null before any recording). */
    public static ShadowMediaRecorderHost last() {
        return last;
    }

    /** Frames received from the camera during the last recording. */
    public int getFrames() {
        return frames;
    }
}
