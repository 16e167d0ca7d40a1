package com.jason.common.filter;

import com.jason.common.utils.OpenGLUtils;
import com.jason.common.utils.TextureRotationUtil;

import java.nio.FloatBuffer;

/**
 * The camera (OES) filter of com.jason.atom2.filter under its common name, plus onDraw(int), which
 * draws the texture over the whole output upright.
 */
public class GPUImageFilter extends com.jason.atom2.filter.GPUImageFilter {

    private final FloatBuffer mCubeBuffer;
    private final FloatBuffer mTextureBuffer;

    public GPUImageFilter() {
        super();
        mCubeBuffer = OpenGLUtils.createFloatBuffer(OpenGLUtils.CUBE);
        mTextureBuffer = OpenGLUtils.createFloatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
        mCubeBuffer = OpenGLUtils.createFloatBuffer(OpenGLUtils.CUBE);
        mTextureBuffer = OpenGLUtils.createFloatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
    }

    public int onDraw(int textureId) {
        return onDraw(textureId, mCubeBuffer, mTextureBuffer);
    }
}
