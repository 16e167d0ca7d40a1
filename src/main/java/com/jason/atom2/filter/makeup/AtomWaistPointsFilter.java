/*
 * Copies the input texture into the filter's frame buffer, then draws the torso points of the
 * default waist model as 12-pixel green dots on top. Dots are drawn only when the waist engine
 * reports a body. A second small program, built in onInit and deleted in onDestroy, draws the
 * dots, and mPoints and mPointsBuffer are refilled on every frame.
 */
package com.jason.atom2.filter.makeup;

import android.opengl.GLES20;

import com.jason.atom2.filter.OpenGLUtils;
import com.brimevio.main.hyperlandmark.jni.landmark.LandmarkEngineWaist;

import java.nio.Buffer;
import java.nio.FloatBuffer;

/**
 * Debug view of the torso mesh: copies the input and draws the LandmarkEngineWaist points of the
 * preview on top as dots.
 */
public class AtomWaistPointsFilter extends AtomGPUImageFilter {
    private static final String TAG = "AtomWaistPointsFilter";

    /**
     * Positions are passed straight to gl_Position, so the engine's points are taken as clip-space
     * coordinates in -1..1.
     */
    private static final String POINTS_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    gl_PointSize = 12.0;\n" +
            "}";

    private static final String POINTS_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_FragColor = vec4(0.2, 0.8, 0.2, 1.0);\n" +
            "}";

    private int mPointsProgram;
    private int mPointsPosition;
    /**
     * 32 floats give 16 x,y points, so 16 dots are drawn.
     */
    private final float[] mPoints = new float[32];
    private final FloatBuffer mPointsBuffer = OpenGLUtils.createFloatBuffer(mPoints);

    public AtomWaistPointsFilter() {
        super(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        mPointsProgram = OpenGLUtils.loadProgram(POINTS_VERTEX_SHADER, POINTS_FRAGMENT_SHADER);
        mPointsPosition = GLES20.glGetAttribLocation(mPointsProgram, "position");
    }

    @Override
    public int onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // The buffer is bound before the initialisation check, so the early return still pairs it
        // with unBindFrameBuffer.
        bindFrameBuffer();
        runPendingOnDrawTasks();
        if (!mIsInitialized) {
            return unBindFrameBuffer();
        }
        drawTexture(textureId, cubeBuffer, textureBuffer);
        // This always uses the default model, unlike AtomWaistFilter, which picks the image or
        // video model.
        int model = LandmarkEngineWaist.WAIST_MODEL_DEFAULT;
        if (LandmarkEngineWaist.getInstance().hasObject(model)) {
            LandmarkEngineWaist.getInstance().calculateObjectPoints(mPoints, 0, model);
            ((Buffer) mPointsBuffer).position(0);
            // The buffer is rewound before the put and again after it, so GL reads from the first
            // float.
            mPointsBuffer.put(mPoints);
            ((Buffer) mPointsBuffer).position(0);
            // The dot program replaces the copy program, and the dots land in the same frame
            // buffer over the copied image.
            GLES20.glUseProgram(mPointsProgram);
            GLES20.glVertexAttribPointer(mPointsPosition, 2, GLES20.GL_FLOAT, false, 0, mPointsBuffer);
            GLES20.glEnableVertexAttribArray(mPointsPosition);
            GLES20.glDrawArrays(GLES20.GL_POINTS, 0, mPoints.length / 2);
            GLES20.glDisableVertexAttribArray(mPointsPosition);
        }
        return unBindFrameBuffer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Zeroing the handle makes a second destroy skip the delete.
        if (mPointsProgram != 0) {
            GLES20.glDeleteProgram(mPointsProgram);
            mPointsProgram = 0;
        }
    }
}
