/*
 * Base filter for chained single-quad passes. The constructor prepares the shaders and vertex
 * buffers; init compiles the program and looks up the standard attributes and uniforms.
 * onOutputSizeChanged gives the filter one RGBA, texture-backed frame buffer of the output size.
 * Each onDraw renders the given texture through the program into that frame buffer and returns its
 * texture for the next filter. Uniform changes posted from other threads wait in the synchronized
 * mRunOnDraw queue and are applied at the start of the next draw, once the program is current.
 */
package com.jason.atom2.filter.makeup;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.jason.atom2.filter.OpenGLUtils;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * Base of the "Atom" filter chain. Each filter draws its input into its own frame buffer and
 * onDraw returns that frame buffer's texture, so filters are chained by texture id. The no-arg
 * filter samples the camera (OES) texture; filters built from shaders sample 2D textures.
 * Draw order: bindFrameBuffer, runPendingOnDrawTasks, attributes, input texture on unit 0,
 * onDrawArraysPre, onDrawFrameBegin, onDrawFrame, onDrawFrameAfter, unBindFrameBuffer.
 */
public class AtomGPUImageFilter {
    private static final String TAG = "AtomGPUImageFilter";

    /**
     * Passes positions through; mirrorX and mirrorY flip the texture coordinate on their axis, so
     * x = 0.2 samples at 0.8.
     */
    public static final String NO_FILTER_VERTEX_SHADER = "" +
            "uniform int mirrorX;\n" +
            "uniform int mirrorY;\n" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    highp vec2 temp = inputTextureCoordinate.xy;\n" +
            "    if(mirrorX > 0){\n" +
            "        temp.x = 1.0 - temp.x;\n" +
            "    }\n" +
            "    if(mirrorY > 0){\n" +
            "        temp.y = 1.0 - temp.y;\n" +
            "    }\n" +
            "    textureCoordinate = temp;\n" +
            "}";

    public static final String NO_FILTER_OES_FRAGMENT_SHADER = "" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputTexture;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_FragColor = texture2D(inputTexture, textureCoordinate);\n" +
            "}";

    public static final String NO_FILTER_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputTexture;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_FragColor = texture2D(inputTexture, textureCoordinate);\n" +
            "}";

    // full-screen quad as a triangle strip, and its texture coordinates
    protected static final float[] CUBE = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };
    /**
     * Vertex i of CUBE samples at these (s, t). The quad's bottom-left takes t = 0, the first row
     * of a frame-buffer texture, so passing one filter's output to the next keeps it upright.
     */
    protected static final float[] TEXTURE_COORDINATES = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };
    /**
     * Sent to customMatrix only when a shader declares that uniform.
     */
    private static final float[] IDENTITY_MATRIX = {
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1,
    };

    /**
     * GL calls posted by runOnDraw; guarded by its own monitor and drained on the GL thread in
     * onDraw.
     */
    private final LinkedList<Runnable> mRunOnDraw;
    private final String mVertexShader;
    private final String mFragmentShader;
    // GL_TEXTURE_EXTERNAL_OES for the camera pass, GL_TEXTURE_2D otherwise
    protected int mTextureTarget;

    protected FloatBuffer mGLCubeBuffer;
    protected FloatBuffer mGLTextureBuffer;
    protected int mGLProgId;
    protected int mGLAttribPosition;
    protected int mGLAttribTextureCoordinate;
    protected int mGLUniformTexture;
    protected int mOutputWidth;
    protected int mOutputHeight;
    protected boolean mIsInitialized;

    private int mMirrorXLocation = -1;
    private int mMirrorYLocation = -1;
    private int mCustomMatrixLocation = -1;
    protected boolean mMirrorX;
    protected boolean mMirrorY;

    /**
     * One frame buffer and its colour texture; null until onOutputSizeChanged gets a positive
     * size, and again after destroy.
     */
    private int[] mFrameBuffers;
    private int[] mFrameBufferTextures;
    /**
     * -1 when there is no frame buffer, so any positive size counts as a change.
     */
    private int mFrameWidth = -1;
    private int mFrameHeight = -1;

    // which landmark store the filter reads: preview (default), still picture or video
    protected boolean isImage;
    protected boolean isVideo;
    // set by the encoder on the filters it owns; kept for the callers, no drawing depends on it
    protected boolean isTest;

    public AtomGPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_OES_FRAGMENT_SHADER);
        // Overrides the 2D target set by the other constructor, which runs first.
        mTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    public AtomGPUImageFilter(String vertexShader, String fragmentShader) {
        mRunOnDraw = new LinkedList<>();
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
        mTextureTarget = GLES20.GL_TEXTURE_2D;
        mGLCubeBuffer = OpenGLUtils.createFloatBuffer(CUBE);
        mGLTextureBuffer = OpenGLUtils.createFloatBuffer(TEXTURE_COORDINATES);
    }

    public void init() {
        // onInit runs before mIsInitialized is set and onInitialized after, so setters called from
        // onInitialized already see the filter as initialized.
        onInit();
        mIsInitialized = true;
        onInitialized();
    }

    public void onInit() {
        // Names a shader lacks come back as -1; the mirror and customMatrix locations are checked
        // for that before use.
        mGLProgId = OpenGLUtils.loadProgram(mVertexShader, mFragmentShader);
        mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "position");
        mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate");
        mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputTexture");
        mMirrorXLocation = GLES20.glGetUniformLocation(mGLProgId, "mirrorX");
        mMirrorYLocation = GLES20.glGetUniformLocation(mGLProgId, "mirrorY");
        mCustomMatrixLocation = GLES20.glGetUniformLocation(mGLProgId, "customMatrix");
    }

    public void onInitialized() {
    }

    public final int getProgram() {
        return mGLProgId;
    }

    public void destroy() {
        // The flag is cleared first, so a later onDraw draws nothing. Program id 0 marks the
        // program deleted, so a second destroy skips it.
        mIsInitialized = false;
        destroyFrameBuffer();
        if (mGLProgId != 0) {
            GLES20.glDeleteProgram(mGLProgId);
            mGLProgId = 0;
        }
        onDestroy();
    }

    public void onDestroy() {
    }

    /**
     * Must run on the GL thread: the frame buffer follows the output size.
     */
    public void onOutputSizeChanged(int width, int height) {
        // The size is stored even when it is not positive, but the frame buffer only changes for
        // positive sizes. The same size keeps it; 720 × 1280 followed by 1080 × 1920 frees it and
        // builds a new one.
        mOutputWidth = width;
        mOutputHeight = height;
        if (width <= 0 || height <= 0) {
            return;
        }
        if (mFrameBuffers != null && (mFrameWidth != width || mFrameHeight != height)) {
            destroyFrameBuffer();
        }
        if (mFrameBuffers == null) {
            createFrameBuffer(width, height);
        }
    }

    public int getOutputWidth() {
        return mOutputWidth;
    }

    public int getOutputHeight() {
        return mOutputHeight;
    }

    private void createFrameBuffer(int width, int height) {
        mFrameBuffers = new int[1];
        mFrameBufferTextures = new int[1];
        GLES20.glGenFramebuffers(1, mFrameBuffers, 0);
        GLES20.glGenTextures(1, mFrameBufferTextures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameBufferTextures[0]);
        // null data allocates storage only; the contents are undefined until bindFrameBuffer
        // clears them.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        // Clamp to edge makes samples just outside 0..1, such as blur offsets or warped
        // coordinates, repeat the border texels.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mFrameBufferTextures[0], 0);
        // Unbinding both leaves no texture or frame buffer bound after setup.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        mFrameWidth = width;
        mFrameHeight = height;
    }

    private void destroyFrameBuffer() {
        if (mFrameBufferTextures != null) {
            GLES20.glDeleteTextures(1, mFrameBufferTextures, 0);
            mFrameBufferTextures = null;
        }
        if (mFrameBuffers != null) {
            GLES20.glDeleteFramebuffers(1, mFrameBuffers, 0);
            mFrameBuffers = null;
        }
        // -1 marks that there is no frame buffer.
        mFrameWidth = -1;
        mFrameHeight = -1;
    }

    /**
     * Binds this filter's frame buffer (when it has a size) and its program.
     */
    public void bindFrameBuffer() {
        if (mFrameBuffers != null) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[0]);
            // The viewport follows the frame buffer size; clearing to transparent black means a
            // pass that draws nothing returns an empty texture.
            GLES20.glViewport(0, 0, mFrameWidth, mFrameHeight);
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        // Runs even without a frame buffer, so uniforms set in the hooks reach this program.
        GLES20.glUseProgram(mGLProgId);
    }

    /**
     * Back to the default frame buffer; returns the texture drawn into (-1 without a size).
     */
    public int unBindFrameBuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return mFrameBufferTextures != null ? mFrameBufferTextures[0] : -1;
    }

    public int onDraw(int textureId) {
        return onDraw(textureId, mGLCubeBuffer, mGLTextureBuffer);
    }

    public int onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        bindFrameBuffer();
        // Runs after bindFrameBuffer has made this program current, so queued glUniform calls land
        // in it. It also runs before the init check, so the queue is drained even when nothing is
        // drawn.
        runPendingOnDrawTasks();
        if (!mIsInitialized) {
            // Not initialized: nothing is drawn, and the cleared texture, or -1, is returned.
            return unBindFrameBuffer();
        }
        drawTexture(textureId, cubeBuffer, textureBuffer);
        return unBindFrameBuffer();
    }

    /**
     * Draws the input with this program into whatever frame buffer is bound.
     */
    protected void drawTexture(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        ((Buffer) cubeBuffer).position(0);
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        ((Buffer) textureBuffer).position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        // -1, as returned by an upstream filter without a frame buffer, skips binding an input.
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(mTextureTarget, textureId);
            // The sampler reads texture unit 0.
            GLES20.glUniform1i(mGLUniformTexture, 0);
        }
        onDrawArraysPre();
        onDrawFrameBegin();
        onDrawFrame();
        onDrawFrameAfter();
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        // Unbinds the same target that was bound, OES or 2D.
        GLES20.glBindTexture(mTextureTarget, 0);
    }

    /**
     * Uploads the mirror flags and the identity customMatrix (for shaders that declare them).
     */
    protected void onDrawArraysPre() {
        if (mMirrorXLocation >= 0) {
            GLES20.glUniform1i(mMirrorXLocation, mMirrorX ? 1 : 0);
        }
        if (mMirrorYLocation >= 0) {
            GLES20.glUniform1i(mMirrorYLocation, mMirrorY ? 1 : 0);
        }
        if (mCustomMatrixLocation >= 0) {
            GLES20.glUniformMatrix4fv(mCustomMatrixLocation, 1, false, IDENTITY_MATRIX, 0);
        }
    }

    protected void onDrawFrameBegin() {
    }

    protected void onDrawFrame() {
        // Four vertices drawn as a triangle strip form the two triangles of CUBE.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    protected void onDrawFrameAfter() {
    }

    public void mirrorX(boolean mirrorX) {
        // Takes effect on the next draw, when onDrawArraysPre uploads it.
        mMirrorX = mirrorX;
    }

    public void mirrorY(boolean mirrorY) {
        mMirrorY = mirrorY;
    }

    public void setIsImage(boolean isImage) {
        // AtomFaceReshapeFilter reads this to choose its landmark store.
        this.isImage = isImage;
    }

    public void setIsVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }

    public void setTest(boolean isTest) {
        this.isTest = isTest;
    }

    protected void runPendingOnDrawTasks() {
        // Tasks run in the order they were queued while the lock is held, so runOnDraw calls from
        // other threads wait until the queue is empty. For the same location, the last queued
        // value wins.
        synchronized (mRunOnDraw) {
            while (!mRunOnDraw.isEmpty()) {
                mRunOnDraw.removeFirst().run();
            }
        }
    }

    protected void runOnDraw(final Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.addLast(runnable);
        }
    }

    protected void setInteger(final int location, final int intValue) {
        // The location is captured now, so call this only after onInit has looked it up; the value
        // reaches the program on the next onDraw.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1i(location, intValue);
            }
        });
    }

    protected void setFloat(final int location, final float floatValue) {
        // Same deferral as setInteger: the upload waits for the next onDraw, after this program is
        // made current.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, floatValue);
            }
        });
    }
}
