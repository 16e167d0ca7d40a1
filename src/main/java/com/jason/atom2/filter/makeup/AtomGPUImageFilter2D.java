package com.jason.atom2.filter.makeup;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Plain copy of a 2D texture: onDraw into its frame buffer (a chain step), drawFrame into the
 * frame buffer currently bound (screen, encoder or offscreen surface; the last step).
 */
public class AtomGPUImageFilter2D extends AtomGPUImageFilter {

    public AtomGPUImageFilter2D() {
        super(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public AtomGPUImageFilter2D(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    /**
     * Returns false without drawing when not initialised or given no texture.
     */
    public boolean drawFrame(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        if (!mIsInitialized || textureId == -1) {
            return false;
        }
        GLES20.glViewport(0, 0, mOutputWidth, mOutputHeight);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(mGLProgId);
        runPendingOnDrawTasks();
        drawTexture(textureId, cubeBuffer, textureBuffer);
        return true;
    }
}
