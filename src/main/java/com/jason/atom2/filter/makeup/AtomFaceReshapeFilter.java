/*
 * One-pass beauty filter on a 2D texture. The fragment shader first moves each sample coordinate
 * with reshape(), then samples, optionally blends in a blur on skin-coloured, low-contrast pixels,
 * and optionally lifts brightness with a log curve. Smoothing and whitening levels come from the
 * setters, reshape strengths from onBeauty into the nested Reshape. On each draw, onDrawFrameBegin
 * uploads the texel size and both levels, and Reshape.upload adds the points and radii of the
 * first face from the landmark store picked by isImage or isVideo.
 */
package com.jason.atom2.filter.makeup;

import android.content.Context;
import android.opengl.GLES20;

import com.brimevio.main.hyperlandmark.jni.landmark.LandmarkEngine;
import com.brimevio.main.hyperlandmark.jni.landmark.LandmarkEngineImage;
import com.brimevio.main.hyperlandmark.jni.landmark.LandmarkEngineVideo;
import com.brimevio.main.hyperlandmark.jni.landmark.OneFace;
import com.jason.atom2.filter.atom2.BeautyParameter;
import com.jason.atom2.filter.atom2.IBeautify;

/**
 * Skin smoothing and whitening on the whole frame, plus face reshape (thin face, big eyes, thin
 * nose) around the first face of the landmark store (preview, video or still picture). Landmarks
 * are the 106-point layout in GL space: 0..32 contour (16 chin), 46 nose tip, 82/83 nose wings,
 * 104/105 eye centres.
 */
public class AtomFaceReshapeFilter extends AtomGPUImageFilter implements IBeautify {
    private static final String TAG = "AtomFaceReshapeFilter";

    /**
     * Landmark indices into the 106-point layout; INDEX_NOSE_TIP also serves as the face centre
     * that the cheeks are pulled towards.
     */
    static final int INDEX_LEFT_CHEEK = 6;
    static final int INDEX_CHIN = 16;
    static final int INDEX_RIGHT_CHEEK = 26;
    static final int INDEX_NOSE_TIP = 46;
    static final int INDEX_NOSE_LEFT = 82;
    static final int INDEX_NOSE_RIGHT = 83;
    static final int INDEX_LEFT_EYE = 104;
    static final int INDEX_RIGHT_EYE = 105;

    /**
     * Reshape uniforms and reshape(tc), shared with GPUImageFaceReshapeFilter.
     */
    public static final String RESHAPE_FUNCTIONS = "" +
            "uniform float aspectRatio;\n" +
            "uniform int hasFace;\n" +
            "uniform vec2 leftEye;\n" +
            "uniform vec2 rightEye;\n" +
            "uniform float eyeRadius;\n" +
            "uniform float eyeEnlarge;\n" +
            "uniform vec2 leftCheek;\n" +
            "uniform vec2 rightCheek;\n" +
            "uniform vec2 faceCenter;\n" +
            "uniform float faceRadius;\n" +
            "uniform float faceNarrow;\n" +
            "uniform vec2 noseLeft;\n" +
            "uniform vec2 noseRight;\n" +
            "uniform vec2 noseTip;\n" +
            "uniform float noseRadius;\n" +
            "uniform float noseThin;\n" +
            "vec2 toSpace(vec2 p) { return vec2(p.x, p.y * aspectRatio); }\n" +
            // moves the sample point so the area around origin looks pushed towards target
            "vec2 warp(vec2 tc, vec2 origin, vec2 target, float radius) {\n" +
            "    vec2 delta = toSpace(target - origin);\n" +
            "    float dist = distance(toSpace(tc), toSpace(origin));\n" +
            "    if (dist >= radius) { return tc; }\n" +
            "    float r2 = radius * radius;\n" +
            "    float d2 = dist * dist;\n" +
            "    float w = (r2 - d2) / (r2 - d2 + dot(delta, delta));\n" +
            "    w = w * w;\n" +
            "    return tc - (target - origin) * w;\n" +
            "}\n" +
            "vec2 enlarge(vec2 tc, vec2 center, float radius, float strength) {\n" +
            "    float dist = distance(toSpace(tc), toSpace(center));\n" +
            "    if (dist >= radius) { return tc; }\n" +
            "    float k = 1.0 - (1.0 - (dist * dist) / (radius * radius)) * strength;\n" +
            "    return center + (tc - center) * k;\n" +
            "}\n" +
            "vec2 reshape(vec2 tc) {\n" +
            "    if (hasFace > 0) {\n" +
            "        tc = warp(tc, leftCheek, mix(leftCheek, faceCenter, faceNarrow * 0.15), faceRadius);\n" +
            "        tc = warp(tc, rightCheek, mix(rightCheek, faceCenter, faceNarrow * 0.15), faceRadius);\n" +
            "        tc = warp(tc, noseLeft, mix(noseLeft, noseTip, noseThin * 0.25), noseRadius);\n" +
            "        tc = warp(tc, noseRight, mix(noseRight, noseTip, noseThin * 0.25), noseRadius);\n" +
            "        tc = enlarge(tc, leftEye, eyeRadius, eyeEnlarge * 0.3);\n" +
            "        tc = enlarge(tc, rightEye, eyeRadius, eyeEnlarge * 0.3);\n" +
            "    }\n" +
            "    return tc;\n" +
            "}\n";

    /**
     * Smoothing kernel: the centre counts 4; four axis samples 2 texels away count 2 each; four
     * diagonal samples 4 texels away count 1 each; the total is 16. skin rises from 0 at r - b =
     * 0.05 to 1 at 0.2. edge reaches 0 once the pixel differs from the blur by 1/6 in length, so
     * strong edges are not blurred. Whitening uses b = 1 + 4 × brightLevel and maps c to
     * log(c(b-1)+1)/log(b), which keeps 0 and 1 fixed. brightLevel 0.5 gives b = 3 and lifts 0.5
     * to log 2 / log 3 ≈ 0.63.
     */
    public static final String RESHAPE_FRAGMENT_SHADER = "" +
            "precision highp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputTexture;\n" +
            "uniform vec2 texelSize;\n" +
            "uniform float beautyLevel;\n" +
            "uniform float brightLevel;\n" +
            RESHAPE_FUNCTIONS +
            "void main()\n" +
            "{\n" +
            "    vec2 tc = reshape(textureCoordinate);\n" +
            "    vec4 color = texture2D(inputTexture, tc);\n" +
            "    if (beautyLevel > 0.0) {\n" +
            "        vec3 sum = color.rgb * 4.0;\n" +
            "        vec2 o1 = texelSize * 2.0;\n" +
            "        vec2 o2 = texelSize * 4.0;\n" +
            "        sum += texture2D(inputTexture, tc + vec2(o1.x, 0.0)).rgb * 2.0;\n" +
            "        sum += texture2D(inputTexture, tc - vec2(o1.x, 0.0)).rgb * 2.0;\n" +
            "        sum += texture2D(inputTexture, tc + vec2(0.0, o1.y)).rgb * 2.0;\n" +
            "        sum += texture2D(inputTexture, tc - vec2(0.0, o1.y)).rgb * 2.0;\n" +
            "        sum += texture2D(inputTexture, tc + o2).rgb;\n" +
            "        sum += texture2D(inputTexture, tc - o2).rgb;\n" +
            "        sum += texture2D(inputTexture, tc + vec2(o2.x, -o2.y)).rgb;\n" +
            "        sum += texture2D(inputTexture, tc + vec2(-o2.x, o2.y)).rgb;\n" +
            "        vec3 blur = sum / 16.0;\n" +
            // smooth skin-like, low-contrast areas only
            "        float skin = smoothstep(0.05, 0.2, color.r - color.b);\n" +
            "        float edge = 1.0 - clamp(length(color.rgb - blur) * 6.0, 0.0, 1.0);\n" +
            "        color.rgb = mix(color.rgb, blur, beautyLevel * skin * edge);\n" +
            "    }\n" +
            "    if (brightLevel > 0.0) {\n" +
            "        float b = 1.0 + brightLevel * 4.0;\n" +
            "        color.rgb = log(color.rgb * (b - 1.0) + 1.0) / log(b);\n" +
            "    }\n" +
            "    gl_FragColor = color;\n" +
            "}";

    /**
     * The setters only store these levels; they are sent on every draw, so setting them before
     * init also works.
     */
    private float beautyLevel;
    private float brightLevel;
    /**
     * -1 until onInit; GL ignores glUniform calls at location -1.
     */
    private int texelSizeLocation = -1;
    private int beautyLevelLocation = -1;
    private int brightLevelLocation = -1;
    private final Reshape mReshape = new Reshape();

    public AtomFaceReshapeFilter(Context context) {
        super(NO_FILTER_VERTEX_SHADER, RESHAPE_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        // The base onInit builds the program; every lookup below needs it.
        super.onInit();
        int program = getProgram();
        texelSizeLocation = GLES20.glGetUniformLocation(program, "texelSize");
        beautyLevelLocation = GLES20.glGetUniformLocation(program, "beautyLevel");
        brightLevelLocation = GLES20.glGetUniformLocation(program, "brightLevel");
        // Reshape finds its own uniform locations in the same program.
        mReshape.locate(program);
    }

    /**
     * 磨皮 0..1
     */
    public void setBeautyValue(float beautyLevel) {
        this.beautyLevel = beautyLevel;
    }

    /**
     * 美白 0..1
     */
    public void setBrightLevel(float brightLevel) {
        this.brightLevel = brightLevel;
    }

    @Override
    public void onBeauty(BeautyParameter beautyParameter) {
        // A null parameter is ignored, and the previous strengths stay.
        mReshape.setBeauty(beautyParameter);
    }

    private LandmarkEngine landmarkEngine() {
        // isImage wins over isVideo; with neither set, the preview store is read.
        if (isImage) {
            return LandmarkEngineImage.getInstance();
        }
        if (isVideo) {
            return LandmarkEngineVideo.getInstance();
        }
        return LandmarkEngine.getInstance();
    }

    @Override
    protected void onDrawFrameBegin() {
        // A size of 0, as before onOutputSizeChanged, is read as 1 so the divisions stay finite.
        // This runs from drawTexture after bindFrameBuffer has made this program current, which
        // the glUniform calls need. For 720 × 1280, texelSize is (1/720, 1/1280).
        int width = mOutputWidth > 0 ? mOutputWidth : 1;
        int height = mOutputHeight > 0 ? mOutputHeight : 1;
        GLES20.glUniform2f(texelSizeLocation, 1.0f / width, 1.0f / height);
        GLES20.glUniform1f(beautyLevelLocation, beautyLevel);
        GLES20.glUniform1f(brightLevelLocation, brightLevel);
        // Runs every frame, so the reshape follows the latest landmarks.
        mReshape.upload(landmarkEngine(), width, height);
    }

    /**
     * The reshape part of a program built with RESHAPE_FUNCTIONS: strengths, uniform locations
     * and the face points of one frame.
     */
    public static final class Reshape {
        /**
         * Strengths in 0..1 copied from BeautyParameter; when all three are 0, reshaping is off.
         */
        private float faceNarrow;
        private float eyeEnlarge;
        private float noseThin;

        /**
         * -1 until locate; GL ignores uploads made before then.
         */
        private int aspectRatioLocation = -1;
        private int hasFaceLocation = -1;
        private int leftEyeLocation = -1;
        private int rightEyeLocation = -1;
        private int eyeRadiusLocation = -1;
        private int eyeEnlargeLocation = -1;
        private int leftCheekLocation = -1;
        private int rightCheekLocation = -1;
        private int faceCenterLocation = -1;
        private int faceRadiusLocation = -1;
        private int faceNarrowLocation = -1;
        private int noseLeftLocation = -1;
        private int noseRightLocation = -1;
        private int noseTipLocation = -1;
        private int noseRadiusLocation = -1;
        private int noseThinLocation = -1;

        // face points as texture coordinates (0..1), filled per frame
        final float[] facePoints = new float[106 * 2];

        /**
         * Must be called with the linked program before upload; a uniform missing from the shader
         * stays at -1.
         */
        public void locate(int program) {
            aspectRatioLocation = GLES20.glGetUniformLocation(program, "aspectRatio");
            hasFaceLocation = GLES20.glGetUniformLocation(program, "hasFace");
            leftEyeLocation = GLES20.glGetUniformLocation(program, "leftEye");
            rightEyeLocation = GLES20.glGetUniformLocation(program, "rightEye");
            eyeRadiusLocation = GLES20.glGetUniformLocation(program, "eyeRadius");
            eyeEnlargeLocation = GLES20.glGetUniformLocation(program, "eyeEnlarge");
            leftCheekLocation = GLES20.glGetUniformLocation(program, "leftCheek");
            rightCheekLocation = GLES20.glGetUniformLocation(program, "rightCheek");
            faceCenterLocation = GLES20.glGetUniformLocation(program, "faceCenter");
            faceRadiusLocation = GLES20.glGetUniformLocation(program, "faceRadius");
            faceNarrowLocation = GLES20.glGetUniformLocation(program, "faceNarrow");
            noseLeftLocation = GLES20.glGetUniformLocation(program, "noseLeft");
            noseRightLocation = GLES20.glGetUniformLocation(program, "noseRight");
            noseTipLocation = GLES20.glGetUniformLocation(program, "noseTip");
            noseRadiusLocation = GLES20.glGetUniformLocation(program, "noseRadius");
            noseThinLocation = GLES20.glGetUniformLocation(program, "noseThin");
        }

        public void setBeauty(BeautyParameter beautyParameter) {
            if (beautyParameter == null) {
                return;
            }
            faceNarrow = beautyParameter.faceNarrow;
            eyeEnlarge = beautyParameter.eyeEnlargeIntensity;
            noseThin = beautyParameter.noseThinIntensity;
        }

        /**
         * Copies the first face into facePoints as texture coordinates; false without one.
         */
        boolean loadFacePoints(LandmarkEngine engine) {
            if (!engine.hasFace()) {
                return false;
            }
            OneFace face = engine.getOneFace(0);
            // Fewer than 212 values would leave points unset, so such a face counts as none; extra
            // values are ignored.
            if (face.vertexPoints == null || face.vertexPoints.length < facePoints.length) {
                return false;
            }
            for (int i = 0; i < facePoints.length; i++) {
                // Maps -1..1 to 0..1: -1 becomes 0, 0 becomes 0.5 and 1 stays 1.
                facePoints[i] = face.vertexPoints[i] * 0.5f + 0.5f;
            }
            return true;
        }

        private void uniformPoint(int location, int index) {
            // index is a landmark number; its x and y sit at 2·index and 2·index + 1.
            GLES20.glUniform2f(location, facePoints[index * 2], facePoints[index * 2 + 1]);
        }

        /**
         * Distance of two face points in the aspect-corrected space of the shader.
         */
        float distance(int a, int b, float aspect) {
            // y is scaled by aspect, as toSpace does in the shader, so radii and shader distances
            // share units. Points 0.1 apart in y on a 720 × 1280 frame (aspect ≈ 1.78) come out
            // about 0.178 apart.
            float dx = facePoints[a * 2] - facePoints[b * 2];
            float dy = (facePoints[a * 2 + 1] - facePoints[b * 2 + 1]) * aspect;
            return (float) Math.sqrt(dx * dx + dy * dy);
        }

        /**
         * Uploads the reshape uniforms for this frame; returns whether a face is reshaped.
         */
        public boolean upload(LandmarkEngine engine, int width, int height) {
            // height / width, such as 1280 / 720 ≈ 1.78; onDrawFrameBegin keeps width at least 1.
            float aspect = height / (float) width;
            GLES20.glUniform1f(aspectRatioLocation, aspect);
            // The && short-circuits, so face points are not read while every strength is 0.
            boolean reshape = (faceNarrow > 0 || eyeEnlarge > 0 || noseThin > 0) && loadFacePoints(engine);
            // With hasFace 0, reshape() returns tc unchanged; the other uniforms keep their last
            // values and go unused.
            GLES20.glUniform1i(hasFaceLocation, reshape ? 1 : 0);
            if (!reshape) {
                return false;
            }
            uniformPoint(leftEyeLocation, INDEX_LEFT_EYE);
            uniformPoint(rightEyeLocation, INDEX_RIGHT_EYE);
            // eyeRadius is 0.4 of the eye-to-eye distance, so eyes 0.2 apart give 0.08. In
            // enlarge(), k = 1 - (1 - d²/r²) × 0.3 × eyeEnlarge. At full strength the eye centre
            // gets k = 0.7, a magnification of about 1.43, which fades to none at the radius.
            GLES20.glUniform1f(eyeRadiusLocation, distance(INDEX_LEFT_EYE, INDEX_RIGHT_EYE, aspect) * 0.4f);
            GLES20.glUniform1f(eyeEnlargeLocation, eyeEnlarge);
            uniformPoint(leftCheekLocation, INDEX_LEFT_CHEEK);
            uniformPoint(rightCheekLocation, INDEX_RIGHT_CHEEK);
            // Cheeks are warped towards mix(cheek, noseTip, faceNarrow × 0.15), so faceNarrow 1
            // sets the target 15% of the way to the nose tip. The warp weight
            // ((r²-d²)/(r²-d²+|δ|²))² is largest at the cheek point and 0 at faceRadius.
            uniformPoint(faceCenterLocation, INDEX_NOSE_TIP);
            // The distance from the left cheek point to the chin serves as the radius for both
            // cheeks.
            GLES20.glUniform1f(faceRadiusLocation, distance(INDEX_LEFT_CHEEK, INDEX_CHIN, aspect));
            GLES20.glUniform1f(faceNarrowLocation, faceNarrow);
            uniformPoint(noseLeftLocation, INDEX_NOSE_LEFT);
            uniformPoint(noseRightLocation, INDEX_NOSE_RIGHT);
            uniformPoint(noseTipLocation, INDEX_NOSE_TIP);
            // The radius is 0.6 of the distance between the nose wings; each wing's target lies
            // noseThin × 25% of the way to the tip.
            GLES20.glUniform1f(noseRadiusLocation, distance(INDEX_NOSE_LEFT, INDEX_NOSE_RIGHT, aspect) * 0.6f);
            GLES20.glUniform1f(noseThinLocation, noseThin);
            return true;
        }
    }
}
