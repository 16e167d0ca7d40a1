package com.jason.atom2.encoder;

import android.opengl.EGLContext;

import java.io.File;

/**
 * Settings of one GL recording: output file, video size, bit rate, frame rate, key-frame
 * interval, audio source and sample rate, the EGL context to share, and who hears of completion.
 */
public class EncodeConfig {
    public EGLContext mEglContext;
    public final File mOutputFile;
    public final int mWidth;
    public final int mHeight;
    public final int mBitRate;
    public final int mFrameRate;
    public final int mFrameInterval;
    public final int mAudioSource;
    public final int mAudioSampleRate;
    private final CameraEncoderCore.CameraEncoerCoreListener cameraEncoerCoreListener;

    public EncodeConfig(File outputFile, int width, int height, int bitRate, int frameRate,
                        int frameInterval, int audioSource, int audioSampleRate,
                        CameraEncoderCore.CameraEncoerCoreListener listener) {
        mOutputFile = outputFile;
        mWidth = width;
        mHeight = height;
        mBitRate = bitRate;
        mFrameRate = frameRate;
        mFrameInterval = frameInterval;
        mAudioSource = audioSource;
        mAudioSampleRate = audioSampleRate;
        cameraEncoerCoreListener = listener;
    }

    /** The context the encoder thread shares textures with (the current GL context). */
    public void updateEglContext(EGLContext eglContext) {
        mEglContext = eglContext;
    }

    public CameraEncoderCore.CameraEncoerCoreListener getCameraEncoerCoreListener() {
        return cameraEncoerCoreListener;
    }
}
