/*
 * Wraps a CameraEncoderCore in a single shared video encoder that encodes frames on whatever
 * thread runs it. prepare reads the video size, quality, max bitrate, I-frame interval and sample
 * rate from the account's camera settings, builds an EncodeConfig and creates the core, whose
 * input surface is then exposed through getEncoderSurface. run starts audio recording, then draws
 * frames until stopEncoder raises the stop flag, then sends a final frame and stops audio. When
 * run or clear finishes, the shared instance is dropped, so the next getInstance returns a new
 * encoder that must be prepared again.
 */
package com.jason.atom2.encoder.slow_motion;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import com.jason.atom2.encoder.CameraEncoderCore;
import com.jason.atom2.encoder.CameraRender;
import com.jason.atom2.encoder.EncodeConfig;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.common.CameraSize;

import java.io.File;

public class SlowVideoEncoder implements Runnable{
    private static final String TAG = "SlowVideoEncoder";

    /**
     * Set back to null at the end of run and in clear, so each recording session gets a fresh
     * instance from getInstance.
     */
    private static volatile SlowVideoEncoder slowVideoEncoder;

    private CameraEncoderCore cameraEncoderCore;

    private EncodeConfig encodeConfig = null;

    private Surface encoderSurface;

    /**
     * Volatile because stopEncoder writes it from another thread while the run loop keeps reading
     * it.
     */
    private volatile boolean isReadyStop = false;
    private boolean isThreadRunning = false;

    private boolean isNewError = false;
    private CameraRender.OnDelayRecorderDialogListener dialogListener;

    public static SlowVideoEncoder getInstance(){
        if (slowVideoEncoder == null) {
            synchronized (SlowVideoEncoder.class) {
                if (slowVideoEncoder == null) {
                    slowVideoEncoder = new SlowVideoEncoder();
                }
            }
        }
        return slowVideoEncoder;
    }

    public void prepare(String path) throws Exception {
        Log.d(TAG, "prepare: ");
        // The placeholder surface is released in both exit paths below. After a successful
        // prepare, encoderSurface points at the core's surface instead.
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        Surface placeholderSurface = new Surface(surfaceTexture);
        encoderSurface = placeholderSurface;

        isNewError = false;
        try {
            CameraSize cameraSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
            int videoQuality = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoQuality();
            // Bits per pixel is the max bitrate over the pixel count. Example: a max of 20,736,000
            // at 1920x1080 gives 10; quality 0 keeps 10 and then takes three fifths, giving 6 bits
            // per pixel; quality 1 subtracts 2 and halves, giving about 4.
            double constRate = Atom2Account.getInstance().userInfo.camera2Parameters.getMaxVideoBitRate() / (cameraSize.getWidth() * cameraSize.getHeight());
            double finalRage = constRate - videoQuality * 2 * (0.1f * constRate);
            if (videoQuality == 0) {
                finalRage = (finalRage * 3) / 5;
            } else {
                finalRage = finalRage / 2;
            }
            // Floors the per-pixel rate at 1, so high quality values still leave a positive
            // bitrate.
            if (finalRage < 1) {
                finalRage = 1;
            }
            int iframe = Atom2Account.getInstance().userInfo.camera2Parameters.getI_frame_interval();
            int sampleRate = (int) Atom2Account.getInstance().userInfo.camera2Parameters.getCurrentSampleRates();
            encodeConfig = new EncodeConfig(new File(path), cameraSize.getWidth(), cameraSize.getHeight(), (int) (cameraSize.getWidth() * cameraSize.getHeight() * finalRage), 60, iframe, 1, sampleRate, null);
        } catch (Exception e) {
            e.printStackTrace();
            isNewError = true;
            Log.e(TAG, "SlowVideoEncoder: " + e.getMessage());
        }
        // A settings failure frees both placeholder objects before throwing, so the caller gets no
        // surface.
        if (isNewError) {
            encoderSurface = null;
            placeholderSurface.release();
            surfaceTexture.release();
            throw new Exception("new SlowVideoEncoder error");
        }

        // If the core fails to build, encoderSurface stays null and the exception message is
        // rethrown. The finally block frees the placeholder either way.
        try {
            cameraEncoderCore = new CameraEncoderCore(encodeConfig, dialogListener);
            encoderSurface = cameraEncoderCore.getEncodeSurface();
        } catch (Exception e) {
            e.printStackTrace();
            encoderSurface = null;
            throw new Exception(e.getMessage());
        } finally {
            placeholderSurface.release();
            surfaceTexture.release();
        }
    }

    public Double getMICStatus() {
        if (cameraEncoderCore == null) {
            return 0d;
        } else {
            return cameraEncoderCore.getMICStatus();
        }
    }

    @Override
    public void run() {
        // Returns at once when prepare has not made a core, so run does nothing without it.
        if (cameraEncoderCore == null){
            return;
        }
        try {
            cameraEncoderCore.startAudioRecord();

            isThreadRunning = true;
            // Busy loop: each pass asks the core for a non-final frame until stopEncoder sets the
            // flag.
            while (!isReadyStop) {
                cameraEncoderCore.drawFrame(false);
            }
            // After the loop, one final drawFrame(true) runs before audio is stopped.
            cameraEncoderCore.drawFrame(true);
            cameraEncoderCore.stopAudioRecord(true,null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even on failure, so the shared instance is dropped and a later getInstance
            // starts fresh.
            cameraEncoderCore = null;
            isThreadRunning = false;
            slowVideoEncoder = null;
        }
    }

    /**
     * Does synchronously what the end of run does, then also resets the stop flag and the surface.
     */
    public void clear() {
        if (cameraEncoderCore != null) {
            cameraEncoderCore.drawFrame(true);
            cameraEncoderCore.stopAudioRecord(true,null);
            cameraEncoderCore = null;
        }

        isThreadRunning = false;
        isReadyStop = false;
        encoderSurface = null;
        slowVideoEncoder = null;
    }

    public Surface getEncoderSurface() {
        return encoderSurface;
    }

    public void setDialogListener(CameraRender.OnDelayRecorderDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    public void startEncoder() {
        isReadyStop = false;
    }

    /**
     * The surface is cleared here, but the core is only finished by the run loop once it sees the
     * flag.
     */
    public void stopEncoder() {
        isReadyStop = true;
        encoderSurface = null;
    }
}
