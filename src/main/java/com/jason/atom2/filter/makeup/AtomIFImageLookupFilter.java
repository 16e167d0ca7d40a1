/*
 * Recolours every input pixel through a 512x512 colour table image and blends the result with the
 * input by an intensity factor. The constructor only stores the context, resource id and
 * intensity. onInit runs once the program exists: it looks up the uniforms, decodes and uploads
 * the table, then applies the stored intensity. Each draw binds the table to texture unit 3 before
 * the draw call and unbinds it afterwards, and onDestroy deletes it. mLookupTexture is shared by
 * these steps, and -1 there means no table, so draws then skip the table binding.
 */
package com.jason.atom2.filter.makeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.util.Log;

import com.jason.atom2.filter.OpenGLUtils;

/**
 * Colour lookup (LUT) filter. The table is a 512x512 image of 8x8 tiles of 64x64: blue picks the
 * tile, red and green the texel inside it. intensity mixes the looked-up colour with the input.
 */
public class AtomIFImageLookupFilter extends AtomGPUImageFilter {
    private static final String TAG = "AtomIFImageLookupFilter";

    /**
     * Worked example for blue 0.5: blueColor is 31.5, floor 31 gives tile row 3 and column 7, and
     * ceil 32 gives row 4 and column 0. The two samples are mixed by fract 0.5. Inside each tile
     * the red and green offsets are inset by half a texel (0.5/512), so samples stay within the
     * 64x64 tile and do not bleed into the neighbouring tile.
     */
    public static final String LOOKUP_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputTexture;\n" +
            "uniform sampler2D lookupTexture;\n" +
            "uniform lowp float intensity;\n" +
            "void main()\n" +
            "{\n" +
            "    highp vec4 textureColor = texture2D(inputTexture, textureCoordinate);\n" +
            "    highp float blueColor = textureColor.b * 63.0;\n" +
            "    highp vec2 quad1;\n" +
            "    quad1.y = floor(floor(blueColor) / 8.0);\n" +
            "    quad1.x = floor(blueColor) - (quad1.y * 8.0);\n" +
            "    highp vec2 quad2;\n" +
            "    quad2.y = floor(ceil(blueColor) / 8.0);\n" +
            "    quad2.x = ceil(blueColor) - (quad2.y * 8.0);\n" +
            "    highp vec2 texPos1;\n" +
            "    texPos1.x = (quad1.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.r);\n" +
            "    texPos1.y = (quad1.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.g);\n" +
            "    highp vec2 texPos2;\n" +
            "    texPos2.x = (quad2.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.r);\n" +
            "    texPos2.y = (quad2.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.g);\n" +
            "    lowp vec4 newColor1 = texture2D(lookupTexture, texPos1);\n" +
            "    lowp vec4 newColor2 = texture2D(lookupTexture, texPos2);\n" +
            "    lowp vec4 newColor = mix(newColor1, newColor2, fract(blueColor));\n" +
            "    gl_FragColor = mix(textureColor, vec4(newColor.rgb, textureColor.w), intensity);\n" +
            "}";

    private final Context mContext;
    private final int mLookupResource;
    private float mIntensity;
    private int mIntensityLocation = -1;
    private int mLookupLocation = -1;
    /**
     * Holds -1 until onInit uploads a table, and again after onDestroy or when decoding fails.
     */
    private int mLookupTexture = -1;

    public AtomIFImageLookupFilter(Context context, float intensity, int drawableRes) {
        super(NO_FILTER_VERTEX_SHADER, LOOKUP_FRAGMENT_SHADER);
        mContext = context;
        mIntensity = intensity;
        mLookupResource = drawableRes;
    }

    @Override
    public void onInit() {
        super.onInit();
        // glGetUniformLocation returns -1 for a uniform that is not active, and GL ignores uniform
        // calls made with -1.
        mIntensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
        mLookupLocation = GLES20.glGetUniformLocation(getProgram(), "lookupTexture");
        // Uploading needs the GL context that is current during onInit, which is why this is not
        // done in the constructor.
        mLookupTexture = loadLookupTexture();
        // Re-applies the constructor value, because mIntensityLocation is only known at this
        // point.
        setIntensity(mIntensity);
    }

    /**
     * Decodes the table unscaled (as stored) and uploads it; -1 when it cannot be read.
     */
    private int loadLookupTexture() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Turning off density scaling keeps the exact 512x512 pixel grid that the shader's 0.125
        // tile size and 1/512 insets assume.
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), mLookupResource, options);
        if (bitmap == null) {
            Log.e(TAG, "loadLookupTexture: cannot decode lookup table " + mLookupResource);
            return -1;
        }
        return OpenGLUtils.loadTexture(bitmap, OpenGLUtils.NO_TEXTURE, true);
    }

    /**
     * In the shader's final mix, 0 leaves the input unchanged and 1 gives the full table colour;
     * the value is also kept in mIntensity.
     */
    public void setIntensity(float intensity) {
        mIntensity = intensity;
        setFloat(mIntensityLocation, intensity);
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        if (mLookupTexture != -1) {
            // The table uses unit 3 and sampler index 3, while onDrawFrameAfter restores
            // GL_TEXTURE0 as the active unit.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mLookupTexture);
            GLES20.glUniform1i(mLookupLocation, 3);
        }
    }

    @Override
    protected void onDrawFrameAfter() {
        // Unbinds unit 3 so the table is not left bound for later draws in the same context.
        if (mLookupTexture != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLookupTexture != -1) {
            GLES20.glDeleteTextures(1, new int[]{mLookupTexture}, 0);
            // Resetting to -1 makes later draws skip the table and makes a second destroy a no-op.
            mLookupTexture = -1;
        }
    }
}
