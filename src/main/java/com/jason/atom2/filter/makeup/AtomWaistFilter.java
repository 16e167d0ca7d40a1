/*
 * Narrows the waist by warping texture coordinates around four torso points of the first detected
 * body. On each frame, onDrawFrameBegin sets the aspect uniform. Only when waistValue is above
 * zero does it query the LandmarkEngineWaist singleton, which fills adjustPoints. It then uploads
 * points 3 to 8 and a warp radius. The shader applies four local warps, one per outer point, each
 * pulling towards its row centre. onInit must run first so that the uniform locations are known.
 */
package com.jason.atom2.filter.makeup;

import android.opengl.GLES20;

import com.brimevio.main.hyperlandmark.jni.landmark.LandmarkEngineWaist;

/**
 * Slims the waist of the first body in LandmarkEngineWaist: the outer points of the two middle
 * torso rows are pulled towards the row centre. Torso layout (12 points, rows of three from the
 * hips up to the shoulders, then four GL corners): rows 3..5 and 6..8 frame the waist.
 */
public class AtomWaistFilter extends AtomGPUImageFilter {
    private static final String TAG = "AtomWaistFilter";

    /**
     * Inside radius the sample is shifted by (target - origin) * w * w, where w = (r2 - d2) / (r2
     * - d2 + |delta|^2). w falls to 0 at the edge, so there is no seam. Example: radius 0.2 and a
     * displacement of length 0.04 give w = 0.04 / 0.0416 ≈ 0.96 at the origin, a shift of about
     * 92%. Subtracting the displacement samples from beyond the origin, so the content appears
     * moved towards target. y is scaled by aspectRatio, so the warp area is round on screen.
     */
    public static final String WAIST_FRAGMENT_SHADER = "" +
            "precision highp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputTexture;\n" +
            "uniform float aspectRatio;\n" +
            "uniform int hasBody;\n" +
            "uniform float waist;\n" +
            "uniform vec2 lowLeft;\n" +
            "uniform vec2 lowCenter;\n" +
            "uniform vec2 lowRight;\n" +
            "uniform vec2 highLeft;\n" +
            "uniform vec2 highCenter;\n" +
            "uniform vec2 highRight;\n" +
            "uniform float radius;\n" +
            "vec2 toSpace(vec2 p) { return vec2(p.x, p.y * aspectRatio); }\n" +
            "vec2 warp(vec2 tc, vec2 origin, vec2 target) {\n" +
            "    vec2 delta = toSpace(target - origin);\n" +
            "    float dist = distance(toSpace(tc), toSpace(origin));\n" +
            "    if (dist >= radius) { return tc; }\n" +
            "    float r2 = radius * radius;\n" +
            "    float d2 = dist * dist;\n" +
            "    float w = (r2 - d2) / (r2 - d2 + dot(delta, delta));\n" +
            "    return tc - (target - origin) * w * w;\n" +
            "}\n" +
            "void main()\n" +
            "{\n" +
            "    vec2 tc = textureCoordinate;\n" +
            "    if (hasBody > 0) {\n" +
            "        tc = warp(tc, lowLeft, mix(lowLeft, lowCenter, waist));\n" +
            "        tc = warp(tc, lowRight, mix(lowRight, lowCenter, waist));\n" +
            "        tc = warp(tc, highLeft, mix(highLeft, highCenter, waist));\n" +
            "        tc = warp(tc, highRight, mix(highRight, highCenter, waist));\n" +
            "    }\n" +
            "    gl_FragColor = texture2D(inputTexture, tc);\n" +
            "}";

    // largest share of the half waist width that is pulled in
    static final float MAX_WAIST = 0.2f;

    /**
     * A value of 0 or less disables the warp and skips the landmark query entirely.
     */
    private float waistValue;
    /**
     * Both arrays hold 16 x,y pairs, that is 12 torso points plus 4 corners, in 32 floats.
     */
    private final float[] points = new float[32];
    private final float[] adjustPoints = new float[32];

    private int aspectRatioLocation = -1;
    private int hasBodyLocation = -1;
    private int waistLocation = -1;
    private int radiusLocation = -1;
    /**
     * The order follows the names array in onInit and matches points 3 to 8 in onDrawFrameBegin.
     */
    private final int[] pointLocations = new int[6];

    public AtomWaistFilter() {
        super(NO_FILTER_VERTEX_SHADER, WAIST_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        int program = getProgram();
        aspectRatioLocation = GLES20.glGetUniformLocation(program, "aspectRatio");
        hasBodyLocation = GLES20.glGetUniformLocation(program, "hasBody");
        waistLocation = GLES20.glGetUniformLocation(program, "waist");
        radiusLocation = GLES20.glGetUniformLocation(program, "radius");
        String[] names = {"lowLeft", "lowCenter", "lowRight", "highLeft", "highCenter", "highRight"};
        for (int i = 0; i < names.length; i++) {
            pointLocations[i] = GLES20.glGetUniformLocation(program, names[i]);
        }
    }

    /**
     * 瘦腰 0..1
     */
    public void setWaistValue(float waistValue) {
        this.waistValue = waistValue;
    }

    private int waistModel() {
        // isImage takes precedence over isVideo, and the default model is used when neither is
        // set.
        if (isImage) {
            return LandmarkEngineWaist.WAIST_MODEL_IMAGE;
        }
        if (isVideo) {
            return LandmarkEngineWaist.WAIST_MODEL_VIDEO;
        }
        return LandmarkEngineWaist.WAIST_MODEL_DEFAULT;
    }

    /**
     * Fills adjustPoints (texture space 0..1) from the first body; false without one.
     */
    boolean loadWaistPoints() {
        int model = waistModel();
        if (!LandmarkEngineWaist.getInstance().hasObject(model)) {
            return false;
        }
        // Only the input array is reset to NaN; the result counts as a body only if
        // adjustPoints[0] is a number.
        java.util.Arrays.fill(points, Float.NaN);
        // Index 0 selects the first body.
        LandmarkEngineWaist.getInstance().updateObjectAdjustPoints(points, adjustPoints, 0, model);
        return !Float.isNaN(adjustPoints[0]);
    }

    @Override
    protected void onDrawFrameBegin() {
        // A size of 0 before the output is known becomes 1, which avoids a division by zero.
        int width = mOutputWidth > 0 ? mOutputWidth : 1;
        // aspect is height / width, so 720x1280 gives about 1.78. The same factor scales y in the
        // shader and in the radius below.
        float aspect = (mOutputHeight > 0 ? mOutputHeight : 1) / (float) width;
        GLES20.glUniform1f(aspectRatioLocation, aspect);
        // Short-circuit evaluation means a waistValue of 0 never reaches loadWaistPoints.
        boolean hasBody = waistValue > 0 && loadWaistPoints();
        GLES20.glUniform1i(hasBodyLocation, hasBody ? 1 : 0);
        if (!hasBody) {
            return;
        }
        // Example: a slider value of 0.5 moves each outer point 0.1 of the way to its row centre.
        GLES20.glUniform1f(waistLocation, waistValue * MAX_WAIST);
        // points 3, 4, 5 and 6, 7, 8
        for (int i = 0; i < 6; i++) {
            // i = 0 reads floats 6 and 7 (point 3), and i = 5 reads floats 16 and 17 (point 8).
            int index = 3 + i;
            GLES20.glUniform2f(pointLocations[i], adjustPoints[index * 2], adjustPoints[index * 2 + 1]);
        }
        // The radius is the distance from point 3 to point 5, the full width of the lower waist
        // row, with y scaled like toSpace. Example: x from 0.3 to 0.7 at equal y gives a radius of
        // 0.4.
        float dx = adjustPoints[10] - adjustPoints[6];
        float dy = (adjustPoints[11] - adjustPoints[7]) * aspect;
        GLES20.glUniform1f(radiusLocation, (float) Math.sqrt(dx * dx + dy * dy));
    }
}
