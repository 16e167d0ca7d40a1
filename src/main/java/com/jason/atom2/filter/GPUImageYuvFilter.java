package com.jason.atom2.filter;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Draws an I420 frame held in one GL_LUMINANCE texture of width x (height * 3 / 2) texels, as
 * GLCopyJni uploads it: Y rows first, then the U and the V plane, each packed two rows per texture
 * row. The output size must be the frame size. formatTextureBuffer crops a window of the frame.
 */
public class GPUImageYuvFilter extends GPUImageFilter2D {

    public static final String YUV_FRAGMENT_SHADER = "" +
            "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
            "precision highp float;\n" +
            "#else\n" +
            "precision mediump float;\n" +
            "#endif\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform vec2 imageSize;\n" +
            "void main()\n" +
            "{\n" +
            "    float w = imageSize.x;\n" +
            "    float h = imageSize.y;\n" +
            "    float texH = h * 1.5;\n" +
            "    vec2 p = clamp(floor(textureCoordinate * imageSize), vec2(0.0), imageSize - 1.0);\n" +
            "    float y = texture2D(inputImageTexture, vec2((p.x + 0.5) / w, (p.y + 0.5) / texH)).r;\n" +
            "    float cx = floor(p.x / 2.0);\n" +
            "    float cy = floor(p.y / 2.0);\n" +
            "    float col = mod(cy, 2.0) * (w / 2.0) + cx;\n" +
            "    float row = floor(cy / 2.0);\n" +
            "    float u = texture2D(inputImageTexture, vec2((col + 0.5) / w, (h + row + 0.5) / texH)).r - 0.5;\n" +
            "    float v = texture2D(inputImageTexture, vec2((col + 0.5) / w, (h * 1.25 + row + 0.5) / texH)).r - 0.5;\n" +
            "    gl_FragColor = vec4(clamp(vec3(y + 1.402 * v, y - 0.344136 * u - 0.714136 * v, y + 1.772 * u), 0.0, 1.0), 1.0);\n" +
            "}";

    private final FloatBuffer mGLCubeBuffer;
    private FloatBuffer mGLTextureBuffer;
    private int mImageSizeLocation;

    public GPUImageYuvFilter() {
        super(NO_FILTER_VERTEX_SHADER, YUV_FRAGMENT_SHADER);
        mGLCubeBuffer = OpenGLUtils.createFloatBuffer(OpenGLUtils.CUBE);
        mGLTextureBuffer = OpenGLUtils.createFloatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
    }

    @Override
    public void onInit() {
        super.onInit();
        mImageSizeLocation = GLES20.glGetUniformLocation(getProgram(), "imageSize");
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glUniform2f(mImageSizeLocation, mOutputWidth, mOutputHeight);
    }

    /**
     * Draws only the window of side minusScale whose corner is (offsetX, offsetY), in texture
     * coordinates of the frame.
     */
    public void formatTextureBuffer(float offsetX, float offsetY, float minusScale) {
        float[] coords = TextureRotationUtil.TEXTURE_NO_ROTATION.clone();
        for (int i = 0; i < coords.length; i += 2) {
            coords[i] = offsetX + coords[i] * minusScale;
            coords[i + 1] = offsetY + coords[i + 1] * minusScale;
        }
        mGLTextureBuffer = OpenGLUtils.createFloatBuffer(coords);
    }

    public int onDraw(int textureId) {
        GLES20.glViewport(0, 0, mOutputWidth, mOutputHeight);
        return onDraw(textureId, mGLCubeBuffer, mGLTextureBuffer);
    }
}
