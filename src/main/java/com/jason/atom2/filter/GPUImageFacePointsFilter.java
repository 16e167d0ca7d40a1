/*
 * Runs the normal camera pass, then uses a second program of its own to draw the landmark vertices
 * of face 0 from getLandmarkEngine as 8-pixel points over the result. The point program is built
 * in onInit next to the base program and deleted in onDestroy. Subclasses can swap the base
 * shaders through the protected constructor and the landmark source by overriding
 * getLandmarkEngine.
 */
package com.jason.atom2.filter;

import android.opengl.GLES20;

import com.brimevio.main.hyperlandmark.jni.landmark.LandmarkEngine;

import java.nio.FloatBuffer;

/**
 * Draws the camera image, then the landmark points of the first preview face (LandmarkEngine,
 * GL space -1..1) as red dots.
 */
public class GPUImageFacePointsFilter extends GPUImageFilter {

    private static final String POINT_VERTEX_SHADER = "" +
            "attribute vec4 aPosition;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = aPosition;\n" +
            "    gl_PointSize = 8.0;\n" +
            "}";

    private static final String POINT_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_FragColor = vec4(1.0, 0.0, 0.0, 1.0);\n" +
            "}";

    private int mPointProgram;
    private int mPointPosition;

    public GPUImageFacePointsFilter() {
        super();
    }

    protected GPUImageFacePointsFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();
        mPointProgram = OpenGLUtils.loadProgram(POINT_VERTEX_SHADER, POINT_FRAGMENT_SHADER);
        mPointPosition = GLES20.glGetAttribLocation(mPointProgram, "aPosition");
    }

    /** The engine whose first face is drawn. */
    protected LandmarkEngine getLandmarkEngine() {
        return LandmarkEngine.getInstance();
    }

    @Override
    public int onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        int result = super.onDraw(textureId, cubeBuffer, textureBuffer);
        // Points are drawn only after a successful base draw and only while the engine reports a
        // face.
        if (result != ON_DRAWN || !getLandmarkEngine().hasFace()) {
            return result;
        }
        float[] points = getLandmarkEngine().getOneFace(0).vertexPoints;
        if (points == null || points.length < 2) {
            return result;
        }
        GLES20.glUseProgram(mPointProgram);
        // A new buffer is built on every draw, so each draw uses the current points.
        FloatBuffer pointBuffer = OpenGLUtils.createFloatBuffer(points);
        GLES20.glVertexAttribPointer(mPointPosition, 2, GLES20.GL_FLOAT, false, 0, pointBuffer);
        GLES20.glEnableVertexAttribArray(mPointPosition);
        // vertexPoints holds x, y pairs, so the count is half the length; an odd length drops the
        // last value, e.g. 5 floats give 2 points.
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, points.length / 2);
        // Disables the attribute again so it does not stay enabled for the next pass's program.
        GLES20.glDisableVertexAttribArray(mPointPosition);
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPointProgram != 0) {
            GLES20.glDeleteProgram(mPointProgram);
            mPointProgram = 0;
        }
    }
}
