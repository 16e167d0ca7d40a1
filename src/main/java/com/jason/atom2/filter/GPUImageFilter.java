/*
 * Wraps one GL shader program that draws a textured quad, with a queue of GL tasks that runs at
 * the start of each draw. The calls go in this order: init on a thread with a current EGL context,
 * then onOutputSizeChanged, then onDraw for each frame, then destroy. Subclasses read uniform
 * locations in onInit, queue one-time values through setFloat in onInitialized, and set per-frame
 * uniforms in onDrawArraysPre. Brightness and the scale matrix are kept in fields and uploaded on
 * every draw.
 */
package com.jason.atom2.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * Draws a texture over the quad with one shader program. The default shaders sample the camera's
 * external OES texture; GPUImageFilter2D samples a 2D texture. Subclasses pass their own shaders
 * and set their uniforms in onInit / onDrawArraysPre.
 */
public class GPUImageFilter {
    private static final String TAG = "GPUImageFilter";

    /**
     * Position goes through scaleMatrix, which stays identity until setScaleMatrix is called, so
     * by default the input covers the whole viewport.
     */
    public static final String NO_FILTER_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "uniform mat4 scaleMatrix;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = scaleMatrix * position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    public static final String NO_FILTER_FRAGMENT_SHADER = "" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "uniform float brightness;\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = vec4(color.rgb * brightness, color.a);\n" +
            "}";

    public static final int NO_TEXTURE = -1;
    /**
     * Returned by onDraw: NOT_INIT when nothing was drawn, ON_DRAWN after the quad was drawn.
     */
    public static final int NOT_INIT = -1;
    public static final int ON_DRAWN = 1;

    /**
     * GL tasks queued by runOnDraw and run in order at the next onDraw; every access holds this
     * list's own lock.
     */
    private final LinkedList<Runnable> mRunOnDraw;
    private final String mVertexShader;
    private final String mFragmentShader;
    /**
     * Stays 0 before onInit, after destroy, or when loadProgram fails.
     */
    protected int mGLProgId;
    protected int mGLAttribPosition;
    protected int mGLUniformTexture;
    protected int mGLAttribTextureCoordinate;
    /**
     * A location is -1 when the shader lacks that uniform, which custom shaders may; onDraw then
     * skips it.
     */
    protected int mGLUniformScaleMatrix;
    protected int mGLUniformBrightness;
    /**
     * Set only by onOutputSizeChanged; the base class sets no viewport, so subclasses read these
     * for per-pixel offsets.
     */
    protected int mOutputWidth;
    protected int mOutputHeight;
    protected boolean mIsInitialized;
    protected float mBrightness = 1.0f;
    protected final float[] mScaleMatrix = new float[16];

    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GPUImageFilter(final String vertexShader, final String fragmentShader) {
        mRunOnDraw = new LinkedList<>();
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
        Matrix.setIdentityM(mScaleMatrix, 0);
    }

    /** Builds the program; needs a current EGL context. */
    public void init() {
        // onInit must come first: mIsInitialized turns true only once the program and locations
        // exist, and onInitialized already sees it true.
        onInit();
        mIsInitialized = true;
        onInitialized();
    }

    public void onInit() {
        mGLProgId = OpenGLUtils.loadProgram(mVertexShader, mFragmentShader);
        mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "position");
        mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture");
        mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate");
        mGLUniformScaleMatrix = GLES20.glGetUniformLocation(mGLProgId, "scaleMatrix");
        mGLUniformBrightness = GLES20.glGetUniformLocation(mGLProgId, "brightness");
    }

    protected void onInitialized() {
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    /** Deletes the program; a second call (or one before init) does nothing. */
    public void destroy() {
        // Returns early when never inited and no program exists, so repeated calls neither delete
        // program 0 nor run onDestroy twice.
        if (!mIsInitialized && mGLProgId == 0) {
            return;
        }
        mIsInitialized = false;
        if (mGLProgId != 0) {
            GLES20.glDeleteProgram(mGLProgId);
            mGLProgId = 0;
        }
        onDestroy();
    }

    protected void onDestroy() {
    }

    public void onOutputSizeChanged(final int width, final int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    /** The texture target the input is bound to. */
    protected int getTextureTarget() {
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    /**
     * Draws textureId into the current framebuffer. Returns NOT_INIT before init, else ON_DRAWN.
     */
    public int onDraw(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer) {
        // The program is made current before the queue runs, so glUniform tasks from setFloat and
        // its siblings land in this program; the tasks run even before init.
        GLES20.glUseProgram(mGLProgId);
        runPendingOnDrawTasks();
        if (!mIsInitialized) {
            return NOT_INIT;
        }
        // glVertexAttribPointer reads from the buffer's current position, so it is rewound; each
        // vertex is two floats, and four vertices make the strip drawn below.
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        if (mGLUniformScaleMatrix >= 0) {
            // Takes the same lock as setScaleMatrix, so a matrix half rebuilt on another thread is
            // never uploaded.
            synchronized (mScaleMatrix) {
                GLES20.glUniformMatrix4fv(mGLUniformScaleMatrix, 1, false, mScaleMatrix, 0);
            }
        }
        if (mGLUniformBrightness >= 0) {
            GLES20.glUniform1f(mGLUniformBrightness, mBrightness);
        }
        // The input goes on unit 0, which leaves the other units free for textures a subclass
        // binds in onDrawArraysPre.
        if (textureId != NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(getTextureTarget(), textureId);
            GLES20.glUniform1i(mGLUniformTexture, 0);
        }
        onDrawArraysPre();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        GLES20.glBindTexture(getTextureTarget(), 0);
        return ON_DRAWN;
    }

    /** Sets subclass uniforms and extra textures right before the quad is drawn. */
    protected void onDrawArraysPre() {
    }

    public int getProgram() {
        return mGLProgId;
    }

    /** Multiplies the colour by brightness (1 leaves it unchanged) in the default shaders. */
    public void adjustBrigness(float brightness) {
        mBrightness = brightness;
    }

    /** Scales the drawn quad about the centre, e.g. (0.8, 1, 1) narrows it to 80 %. */
    public void setScaleMatrix(float sx, float sy, float sz) {
        // Resetting to identity first makes each call replace the previous scale instead of
        // compounding it.
        synchronized (mScaleMatrix) {
            Matrix.setIdentityM(mScaleMatrix, 0);
            Matrix.scaleM(mScaleMatrix, 0, sx, sy, sz);
        }
    }

    protected void runPendingOnDrawTasks() {
        synchronized (mRunOnDraw) {
            // Each task is removed before it runs, so it runs once; a runOnDraw call from another
            // thread waits on the lock until the queue is drained.
            while (!mRunOnDraw.isEmpty()) {
                mRunOnDraw.removeFirst().run();
            }
        }
    }

    /** Queues a GL call for the next draw, on the GL thread. */
    protected void runOnDraw(final Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.addLast(runnable);
        }
    }

    /**
     * The value reaches GL at the next onDraw, after glUseProgram, not now; GL ignores a location
     * of -1.
     */
    protected void setFloat(final int location, final float floatValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, floatValue);
            }
        });
    }

    /**
     * The task holds the array itself, so writes to it before the next draw reach the uniform.
     */
    protected void setFloatVec2(final int location, final float[] arrayValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform2fv(location, 1, arrayValue, 0);
            }
        });
    }

    protected void setFloatVec3(final int location, final float[] arrayValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform3fv(location, 1, arrayValue, 0);
            }
        });
    }
}
