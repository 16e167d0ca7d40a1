/*
 * Stretches one horizontal or vertical band of an input texture, the leg region found by pose
 * detection, by drawing the frame as an 8-vertex mesh. The mesh has three bands, and the band
 * edges on screen can differ from the band edges in the texture. formatStretch picks an effective
 * rotation from the device angle, and for video also the video angle. It then calls setValue
 * (0/180) or setValue_90 (90/270), while setImageValue handles still images. Each of these reads
 * leg keypoints from a pose singleton, builds vertex and texture coordinates through
 * formatSpos/formatCoord, and rewrites mGLCubeBuffer, mGLTextureBuffer and mIndexBuffer. onInit
 * must run first, because it allocates those buffers at the sizes the setters later fill.
 * onDraw(int) then draws the mesh with glDrawElements.
 */
package com.jason.atom2.filter.makeup;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;

import com.jason.atom2.encoder.ncnn_thread.NCNNThread;
import com.jason.atom2.filter.OpenGLUtils;
import com.jason.atom2.helper.SimplePoseInfo;
import com.jason.atom2.helper.SimplePoseInfoVideo;

import java.math.BigDecimal;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Holds the current mesh in the shared fields sPos, sCoord and mIndexBuffer; the stretch setters
 * overwrite them in place between draws.
 */
public class AtomStretchFilter2D extends AtomGPUImageFilter {

    /**
     * Positions go through customMatrix; a mirror flag above zero replaces a texture coordinate c
     * with 1 − c on that axis, so flipping needs no change to the buffers.
     */
    public static final String NO_FILTER_VERTEX_SHADER = "" +
            "uniform mat4 customMatrix;\n" +
            "uniform int mirrorX;\n" +
            "uniform int mirrorY;\n" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = customMatrix * position;\n" +
            "    highp vec2 temp = inputTextureCoordinate.xy;\n" +
            "    if(mirrorX > 0){\n" +
            "        temp.x = 1.0 - inputTextureCoordinate.x;\n" +
            "    }\n" +
            "    if(mirrorY > 0){\n" +
            "        temp.y = 1.0 - inputTextureCoordinate.y;\n" +
            "    }\n" +
            "    textureCoordinate = temp.xy;" +
            "}";

    /**
     * Samples the texture unchanged; any stretch comes only from where vertices and texture
     * coordinates are placed.
     */
    public static final String NO_FILTER_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            "uniform sampler2D inputTexture;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "     gl_FragColor = texture2D(inputTexture, textureCoordinate);\n" +
            "}";

    /**
     * Triangle indices for glDrawElements; rebuilt by every stretch setter so it matches the
     * horizontal-band or vertical-strip layout in use.
     */
    protected ShortBuffer mIndexBuffer;
    protected int mIndexLength;
    private static final String TAG = "AtomStretchFilter2D";

    /**
     * Java runs field initializers in declaration order, so temp is still 0 when sPos below is
     * built, giving rows at y = −1, −0.8, 0 and 1.
     */
    private float temp;
    // 8个顶点坐标，每个顶点 x, y, z
    private float[] sPos = {
            -1.0f, -1.0f, 0.0f,
            1.0f, -1.0f, 0.0f,
            -1.0f, -0.8f - temp, 0.0f,
            1.0f, -0.8f - temp, 0.0f,
            -1.0f, temp + 0f, 0.0f,
            1.0f, temp + 0f, 0.0f,
            -1.0f, 1.0f, 0.0f,
            1.0f, 1.0f, 0.0f
    };

    /**
     * Four rows of (u,v) pairs matching the sPos rows; v = (1 − y)/2 gives 1, 0.9, 0.5, 0 for
     * those rows, so this initial mesh maps the texture with no stretch.
     */
    private float[] sCoord = {
            0.0f, 1.0f, 1.0f, 1.0f,
            0.0f, 0.9f, 1.0f, 0.9f,
            0.0f, 0.5f, 1.0f, 0.5f,
            0.0f, 0.0f, 1.0f, 0f,
    };
    /**
     * Leg top and bottom as fractions of the frame, rounded to two decimals (0 is the top edge of
     * the image).
     */
    private float stretchTop;
    private float stretchBottom;
    /**
     * Extra clip-space distance added to the stretched band; positive values widen it and narrow
     * the neighbouring band.
     */
    private float stretchScale;
    /**
     * stretchTop and stretchBottom converted to clip space (range −1..1) by the setters.
     */
    private float stretchY1;
    private float stretchY2;

    /**
     * Uniform locations looked up in onInit; they are valid only after the program is linked.
     */
    private int mirrorYUniform;

    private int mirrorXUniform;
    /**
     * Last mirror values sent to the shader, used to skip repeated uniform writes.
     */
    private boolean isMirrorX;
    private boolean isMirrorY;

    public AtomStretchFilter2D() {
        super(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public AtomStretchFilter2D(String vertex, String fragment) {
        super(vertex, fragment);
    }
    //8个顶点组成的6个三角形
    public short[] Indices = new short[]{
            0,1,2,
            2,1,3,

            2,3,4,
            4,3,5,

            4,5,6,
            6,5,7

    };
    //顺时针旋转90度后的
    public short[] Indices_90 = new short[]{
            0,1,2,2,1,3,1,4,3,3,4,6,4,5,6,6,5,7
    };

    /**
     * Must run before any stretch setter or draw, because it allocates the vertex and texture
     * buffers that those methods rewrite and read.
     */
    @Override
    public void onInit() {
        super.onInit();
        // Looked up after super.onInit() so getProgram() returns the linked program.
        mirrorXUniform = GLES20.glGetUniformLocation(getProgram(), "mirrorX");
        mirrorYUniform = GLES20.glGetUniformLocation(getProgram(), "mirrorY");
        // isMirrorX/isMirrorY start false, so these calls return after the super call without
        // writing the uniforms; the shader therefore uses the uniforms' initial value of 0.
        mirrorX(false);
        mirrorY(false);
        //用作绘制draw arrays
        mGLCubeBuffer = ByteBuffer.allocateDirect(sPos.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) mGLCubeBuffer.put(sPos)).position(0);
        // 16 floats (8 vertices × u,v). Its position is left at the end after put, but every draw
        // path resets it to 0 before glVertexAttribPointer.
        mGLTextureBuffer = ByteBuffer.allocateDirect(sCoord.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mGLTextureBuffer.put(sCoord);
        //用作绘制draw elements
        mIndexBuffer = createShortBuffer(Indices);
        // 18 indices, which is 6 triangles.
        mIndexLength = Indices.length;

    }

    /**
     * Draws with caller-supplied buffers into the filter's framebuffer and returns what
     * unBindFrameBuffer returns.
     */
    @Override
    public int onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {

        // The framebuffer is bound before the init check, so the early return below still goes
        // through unBindFrameBuffer.
        bindFrameBuffer();

        runPendingOnDrawTasks();
        if (!mIsInitialized) {
            return unBindFrameBuffer();
        }
        ((Buffer) cubeBuffer).position(0);
        // Reads 2 floats per vertex, so the caller's cubeBuffer must hold x,y pairs, unlike the
        // 3-float layout of mGLCubeBuffer.
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        OpenGLUtils.checkGlError("glVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        OpenGLUtils.checkGlError("glEnableVertexAttribArray");
        ((Buffer) textureBuffer).position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        OpenGLUtils.checkGlError("glVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        OpenGLUtils.checkGlError("glEnableVertexAttribArray");
        // −1 means no texture. Otherwise the texture is bound to unit 0 and the sampler uniform is
        // pointed at that unit.
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            OpenGLUtils.checkGlError("glActiveTexture");
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            OpenGLUtils.checkGlError("glBindTexture");
            GLES20.glUniform1i(mGLUniformTexture, 0);
            OpenGLUtils.checkGlError("glUniform1i");
        }

        // The draw call itself is left to these hooks; no draw call is issued in this method.
        onDrawArraysPre();
        onDrawFrameBegin();
        onDrawFrame();
        onDrawFrameAfter();
        OpenGLUtils.checkGlError("glDrawArrays");

        // Attributes and texture are unbound after the hooks, so later filters start from a clean
        // GL state.
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        OpenGLUtils.checkGlError("glDisableVertexAttribArray");
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        OpenGLUtils.checkGlError("glDisableVertexAttribArray");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        OpenGLUtils.checkGlError("glBindTexture");

        return unBindFrameBuffer();
    }

    /**
     * Draws into whatever framebuffer is currently bound, such as the screen. It sets the viewport
     * to the output size, clears to opaque black, and returns false if the filter is uninitialized
     * or the texture is −1.
     */
    public boolean drawFrame(int textureId,FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {

        if (!mIsInitialized || textureId == -1) {
            return false;
        }

        GLES30.glViewport(0, 0, mOutputWidth, mOutputHeight);
        GLES30.glClearColor(0, 0, 0, 1);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        // 使用渲染程序
        GLES30.glUseProgram(mGLProgId);
        // 接下来的代码都是 渲染收尾后，进入渲染中的操作

        runPendingOnDrawTasks();
        // Checked again after the queued tasks have run.
        if (!mIsInitialized) {
            return false;
        }

        ((Buffer) cubeBuffer).position(0);
        // Caller buffers are read as x,y pairs here too.
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        OpenGLUtils.checkGlError("glVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        OpenGLUtils.checkGlError("glEnableVertexAttribArray");
        ((Buffer) textureBuffer).position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        OpenGLUtils.checkGlError("glVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        OpenGLUtils.checkGlError("glEnableVertexAttribArray");

        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            OpenGLUtils.checkGlError("glActiveTexture");
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            OpenGLUtils.checkGlError("glBindTexture");
            // 将纹理传给片段着色器
            GLES20.glUniform1i(mGLUniformTexture, 0);
            OpenGLUtils.checkGlError("glUniform1i");
        }
        // The draw is delegated to the same hook sequence as in onDraw.
        onDrawArraysPre();
        onDrawFrameBegin();
        onDrawFrame();
        onDrawFrameAfter();

        OpenGLUtils.checkGlError("glDrawArrays");
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        OpenGLUtils.checkGlError("glDisableVertexAttribArray");
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        OpenGLUtils.checkGlError("glDisableVertexAttribArray");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        OpenGLUtils.checkGlError("glBindTexture");

        return true;
    }

    /**
     * Same as the method above, but feeds the filter's own stretch buffers, which were last
     * written by a stretch setter or onInit.
     */
    public boolean drawFrame(int textureId) {

        if (!mIsInitialized || textureId == -1) {
            return false;
        }

        GLES30.glViewport(0, 0, mOutputWidth, mOutputHeight);
        GLES30.glClearColor(0, 0, 0, 1);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        // 使用渲染程序
        GLES30.glUseProgram(mGLProgId);
        // 接下来的代码都是 渲染收尾后，进入渲染中的操作

        runPendingOnDrawTasks();
        if (!mIsInitialized) {
            return false;
        }

        ((Buffer) mGLCubeBuffer).position(0);
        // Size 3 with stride 0 matches the x,y,z layout that formatSpos writes (24 floats for 8
        // vertices).
        GLES20.glVertexAttribPointer(mGLAttribPosition, 3, GLES20.GL_FLOAT, false, 0, mGLCubeBuffer);
        OpenGLUtils.checkGlError("glVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        OpenGLUtils.checkGlError("glEnableVertexAttribArray");
        ((Buffer) mGLTextureBuffer).position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, mGLTextureBuffer);
        OpenGLUtils.checkGlError("glVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        OpenGLUtils.checkGlError("glEnableVertexAttribArray");

        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            OpenGLUtils.checkGlError("glActiveTexture");
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            OpenGLUtils.checkGlError("glBindTexture");
            // 将纹理传给片段着色器
            GLES20.glUniform1i(mGLUniformTexture, 0);
            OpenGLUtils.checkGlError("glUniform1i");
        }
        onDrawArraysPre();
        onDrawFrameBegin();
        onDrawFrame();
        onDrawFrameAfter();

        OpenGLUtils.checkGlError("glDrawArrays");
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        OpenGLUtils.checkGlError("glDisableVertexAttribArray");
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        OpenGLUtils.checkGlError("glDisableVertexAttribArray");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        OpenGLUtils.checkGlError("glBindTexture");

        return true;
    }

    /**
     * Renders the stretch mesh into the filter's framebuffer, using the buffers last written by
     * onInit or a stretch setter.
     */
    @Override
    public int onDraw(int textureId) {
        bindFrameBuffer();

        runPendingOnDrawTasks();
        if (!mIsInitialized) {
            return unBindFrameBuffer();
        }

        ((Buffer) mGLCubeBuffer).position(0);
        // 3 floats per vertex here, 2 for texture coordinates below, matching sPos and sCoord.
        GLES20.glVertexAttribPointer(mGLAttribPosition, 3, GLES20.GL_FLOAT, false, 0, mGLCubeBuffer);
        OpenGLUtils.checkGlError("glVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        OpenGLUtils.checkGlError("glEnableVertexAttribArray");
        ((Buffer) mGLTextureBuffer).position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, mGLTextureBuffer);
        OpenGLUtils.checkGlError("glVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        OpenGLUtils.checkGlError("glEnableVertexAttribArray");

        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            OpenGLUtils.checkGlError("glActiveTexture");
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            OpenGLUtils.checkGlError("glBindTexture");
            // 将纹理传给片段着色器

            GLES20.glUniform1i(mGLUniformTexture, 0);
            OpenGLUtils.checkGlError("glUniform1i");
        }
        onDrawArraysPre();
        onDrawFrameBegin();

        // Issues the indexed draw of 6 triangles; mIndexBuffer's position is 0 because
        // createShortBuffer rewinds it.
        GLES30.glDrawElements(GLES20.GL_TRIANGLES, mIndexLength, GLES20.GL_UNSIGNED_SHORT, mIndexBuffer);

        OpenGLUtils.checkGlError("glDrawElements");

        onDrawFrameAfter();

        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        OpenGLUtils.checkGlError("glDisableVertexAttribArray");
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        OpenGLUtils.checkGlError("glDisableVertexAttribArray");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        OpenGLUtils.checkGlError("glBindTexture");

        return unBindFrameBuffer();
    }

    /**
     * The super call always runs; the shader uniform is written only when the value changes.
     */
    @Override
    public void mirrorX(boolean mirrorX) {
        super.mirrorX(mirrorX);
        if(isMirrorX == mirrorX){
            return;
        }
        isMirrorX =mirrorX;
        setInteger(mirrorXUniform, mirrorX?1:0);
    }

    /**
     * Same caching as mirrorX, for the vertical flip.
     */
    @Override
    public void mirrorY(boolean mirrorY) {
        super.mirrorY(mirrorY);
        if(isMirrorY == mirrorY){
            return;
        }
        isMirrorY =mirrorY;
        setInteger(mirrorYUniform, mirrorY?1:0);
    }

    private PointF[] legsPointF;
    private boolean flipY = true;
    private float[] tempCoord;
    private float[] sCoord_flipY ;

    /**
     * 根据当前角度（视频还要结合视频角度）选择 setValue 或 setValue_90
     * resource: 0 对应 SimplePoseInfo, 2 对应 SimplePoseInfoVideo
     */
    public void formatStretch(float scale, int width,int height,int resource){
        // The device rotation in degrees; only 0, 90, 180 and 270 reach a setter, and any other
        // value leaves the mesh unchanged.
        int currentDegrees = NCNNThread.getInstance().getCurrentDegrees();
        // For resource 0, the device angle is used directly: 0/180 give horizontal bands and
        // 90/270 give vertical strips.
        if(resource == 0){
            if(currentDegrees == 0){
                //竖屏
                setValue(scale,currentDegrees,width,height,resource);
            }else if(currentDegrees == 270){
                //左放  home键在左
                setValue_90(scale,currentDegrees,width,height,resource);
            }else if(currentDegrees == 180){
                //倒立
                setValue(scale,currentDegrees,width,height,resource);
            }else if(currentDegrees == 90){
                //右放  Home键在右
                setValue_90(scale,currentDegrees,width,height,resource);
            }
        }else if(resource == 2){
            // Each branch below passes (currentDegrees − videoDegrees + 360) % 360. For example,
            // video 90 with device 0 gives 270, so setValue_90 runs with 270.
            int videoDegrees = SimplePoseInfoVideo.getInstance().getVideoDegrees();
            if(videoDegrees == 0){
                if(currentDegrees == 0){
                    //竖屏
                    setValue(scale,currentDegrees,width,height,resource);
                }else if(currentDegrees == 270){
                    //左放  home键在左
                    setValue_90(scale,currentDegrees,width,height,resource);
                }else if(currentDegrees == 180){
                    //倒立
                    setValue(scale,currentDegrees,width,height,resource);
                }else if(currentDegrees == 90){
                    //右放  Home键在右
                    setValue_90(scale,currentDegrees,width,height,resource);
                }
            }else if(videoDegrees == 90){
                if(currentDegrees == 0){
                    //home 顶部
                    setValue_90(scale,270,width,height,resource);
                }else if(currentDegrees == 270){
                    //倒立
                    setValue(scale,180,width,height,resource);
                }else if(currentDegrees == 180){
                    //右放  Home 底部
                    setValue_90(scale,90,width,height,resource);
                }else if(currentDegrees == 90){
                    //home键在左
                    setValue(scale,0,width,height,resource);
                }
            }else if(videoDegrees == 180){
                if(currentDegrees == 0){
                    //倒立
                    setValue(scale,180,width,height,resource);
                }else if(currentDegrees == 270){
                    //右放  Home 顶部
                    setValue_90(scale,90,width,height,resource);
                }else if(currentDegrees == 180){
                    setValue(scale,0,width,height,resource);
                }else if(currentDegrees == 90){
                    //home 底部
                    setValue_90(scale,270,width,height,resource);
                }
            }else if(videoDegrees == 270){
                if(currentDegrees == 0){
                    //右放  Home 底部
                    setValue_90(scale,90,width,height,resource);
                }else if(currentDegrees == 270){
                    setValue(scale,0,width,height,resource);
                }else if(currentDegrees == 180){
                    //home 顶部
                    setValue_90(scale,270,width,height,resource);
                }else if(currentDegrees == 90){
                    //home键在右
                    setValue(scale,180,width,height,resource);
                }
            }
        }

    }

    /**
     * 根据腿部关键点计算 0/180 度下的拉伸区域，并更新顶点和纹理坐标
     */
    public void setValue(float scale,int Orientation,int width,int height,int resource) {
        temp = scale;
        // Defaults to true, so a resource other than 0 or 2 takes the no-person path.
        boolean isClearSimplePose =true;
        if(resource == 0){
            isClearSimplePose =  SimplePoseInfo.getInstance().isClearSimplePose();
        }else if(resource == 2){
            isClearSimplePose =  SimplePoseInfoVideo.getInstance().isClearSimplePose();
        }
        // With a detected person, the mesh follows the legs; otherwise it falls back to the
        // no-stretch layout below.
        if(!isClearSimplePose){
            stretchScale = scale;
            if(resource == 0){
                legsPointF= SimplePoseInfo.getInstance().getLegs();
            }else if(resource == 2){
                legsPointF= SimplePoseInfoVideo.getInstance().getLegs();
            }
            // If the legs array is null, sPos and sCoord keep their previous contents, yet they
            // are still copied to the buffers further down.
            if(legsPointF != null) {
                float top =0;
                float bottom =0;

                // Needs at least 6 keypoints; only indices 0, 1 (top pair) and 4, 5 (bottom pair)
                // are read. At 0°, top is the higher of 0/1 (smaller y) and bottom the lower of
                // 4/5; at 180° the choice is reversed, because the image is upside down.
                if(Orientation == 0){
                    //调整竖屏
                    top = (legsPointF[0].y<legsPointF[1].y? legsPointF[0]:legsPointF[1]).y;
                    bottom =(legsPointF[4].y>legsPointF[5].y? legsPointF[4]:legsPointF[5]).y;
                }else if(Orientation == 180){
                    top = (legsPointF[0].y>legsPointF[1].y? legsPointF[0]:legsPointF[1]).y;
                    bottom =(legsPointF[4].y<legsPointF[5].y? legsPointF[4]:legsPointF[5]).y;
                }
                // Divides pixels by height and rounds half-up to two decimals; for example, top
                // 300 with height 1000 gives 0.30.
                stretchTop = new BigDecimal(top/height).setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();
                stretchBottom = new BigDecimal(bottom/height).setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();

                // Both branches compute 1 − 2·fraction, mapping an image fraction (0 at the top)
                // to clip y (1 at the top); for example, 0.30 → 0.4 and 0.80 → −0.6.
                if(top>height/2){
                    stretchY1 = (stretchTop-0.5f)*-2;
                }else{
                    stretchY1 = (0.5f-stretchTop)*2;
                }
                if(bottom>height/2){
                    stretchY2 = (stretchBottom-0.5f)*-2;
                }else{
                    stretchY2 = (0.5f-stretchBottom)*2;
                }

                // Example: Y1 0.4, Y2 −0.6, scale 0.1 give rows −1, −0.7, 0.4, 1 with texture v 1,
                // 0.8, 0.3, 0. The leg band v 0.3–0.8 spans 1.1 instead of 1.0, and the band below
                // is squeezed from 0.4 to 0.3.
                if(Orientation == 0){
                    sPos = formatSpos(stretchY2 - stretchScale,stretchY1,Orientation);
                    sCoord = formatCoord(stretchBottom,stretchTop,Orientation);

                }else if(Orientation == 180){
                    // At 180° the legs point up the screen. For example, top 0.70 → Y1 −0.4 and
                    // bottom 0.20 → Y2 0.6 give rows −1, −0.4, 0.7, 1, so the leg band grows
                    // upward.
                    sPos = formatSpos(stretchY1,stretchY2 + stretchScale,Orientation);
                    sCoord = formatCoord(stretchTop,stretchBottom,Orientation);
                }
            }
        }else{
            //没有人的时候
            if(Orientation == 0){
                // These values fit v = (1 − y)/2 (−0.8 → 0.9, 0 → 0.5), so with no person the mesh
                // reproduces the frame unstretched.
                sPos = formatSpos(-0.8f,0f,Orientation);
                sCoord = formatCoord(0.9f,0.5f,Orientation);

            }else if(Orientation == 180){
                // Again v = (1 − y)/2 (0 → 0.5, 0.8 → 0.1), so there is no stretch.
                sPos = formatSpos(0f,0.8f,Orientation);
                sCoord = formatCoord(0.5f,0.1f,Orientation);
            }
        }
        // Replaces every v with 1 − v before upload, flipping the texture vertically; for example,
        // rows with v 1, 0.8, 0.3, 0 upload as 0, 0.2, 0.7, 1.
        if(flipY){
            if(sCoord_flipY == null){
                sCoord_flipY = new float[sCoord.length];
            }

            // Steps over (u,v) pairs, so only odd indices change.
            for(int i=0;i<sCoord.length;i+=2){
                sCoord_flipY[i]=sCoord[i];
                sCoord_flipY[i+1]=1.0f - sCoord[i + 1];
            }

            ((Buffer) mGLTextureBuffer).position(0);

            ((Buffer) mGLTextureBuffer.put(sCoord_flipY)).position(0);
        }else{
            ((Buffer) mGLTextureBuffer).position(0);

            ((Buffer) mGLTextureBuffer.put(sCoord)).position(0);
        }

        ((Buffer) mGLCubeBuffer).position(0);
        ((Buffer) mGLCubeBuffer.put(sPos)).position(0);
        //拉伸会影响初始化的buffer
        //需要重新设置
        mIndexBuffer = createShortBuffer(Indices);
        // Indices has 18 entries, for the three horizontal bands.
        mIndexLength = Indices.length;
    }

    /**
     * 顺时针90度的情况下，那个home键在左，home键在右，是反过来的。值去反。
     * @param scale
     */
    public void setValue_90(float scale,int Orientation,int width,int height,int resource) {
        // The rotated counterpart of setValue: the legs run along x, so the bands become vertical
        // strips and positions are normalized by width.
        temp = scale;
        boolean isClearSimplePose =true;
        if(resource == 0){
            isClearSimplePose =  SimplePoseInfo.getInstance().isClearSimplePose();
        }else if(resource == 2){
            isClearSimplePose =  SimplePoseInfoVideo.getInstance().isClearSimplePose();
        }
        if(!isClearSimplePose){
            stretchScale = scale;
            if(resource == 0){
                legsPointF= SimplePoseInfo.getInstance().getLegs();
            }else if(resource == 2){
                legsPointF= SimplePoseInfoVideo.getInstance().getLegs();
            }
            if(legsPointF != null) {
                float top = 0;
                float bottom = 0;

                // At 90°, top is the smaller x of points 0/1 and bottom the larger x of 4/5; at
                // 270° both choices flip.
                if(Orientation == 90){
                    //home 键在右
                    //x小的时候home键在右。
                    top = (legsPointF[0].x<legsPointF[1].x? legsPointF[0]:legsPointF[1]).x;
                    bottom =(legsPointF[4].x>legsPointF[5].x? legsPointF[4]:legsPointF[5]).x;
                }else if(Orientation == 270){
                    top = (legsPointF[0].x>legsPointF[1].x? legsPointF[0]:legsPointF[1]).x;
                    bottom =(legsPointF[4].x<legsPointF[5].x? legsPointF[4]:legsPointF[5]).x;
                }
                // Normalized by width, not height, because the leg axis is x here.
                stretchTop = new BigDecimal(top/width).setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();
                stretchBottom = new BigDecimal(bottom/width).setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();

                // Both branches compute 2·fraction − 1, mapping x fraction 0 to clip x −1; for
                // example, 0.20 → −0.6 and 0.70 → 0.4.
                if(top<width/2){
                    stretchY1 = (stretchTop-0.5f)*2;
                }else{
                    stretchY1 = (0.5f-stretchTop)*-2;
                }
                if(bottom<width/2){
                    stretchY2 = (stretchBottom-0.5f)*2;
                }else{
                    stretchY2 = (0.5f-stretchBottom)*-2;
                }

                // Example: Y1 −0.6, Y2 0.4, scale 0.1 give strip edges −1, −0.6, 0.5, 1 with
                // texture u 0, 0.2, 0.7, 1, so the leg strip widens to the right.
                if(Orientation == 90){
                    //去反的逻辑
                    sPos = formatSpos(stretchY1,stretchY2 + stretchScale,Orientation);
                    sCoord = formatCoord(stretchTop,stretchBottom,Orientation);

                }else if(Orientation == 270){
                    // At 270° the order of the edges is reversed, and the scale moves the left
                    // edge of the leg strip further left.
                    sPos = formatSpos(stretchY2 - stretchScale,stretchY1,Orientation);
                    sCoord = formatCoord(stretchBottom,stretchTop,Orientation);
                }
            }
        }else{
            //没有人的时候
            if(Orientation == 90){
                // These values fit u = (x + 1)/2 (0 → 0.5, 0.8 → 0.9), so there is no stretch.
                sPos = formatSpos(0f,0.8f,Orientation);
                sCoord = formatCoord(0.5f,0.9f,Orientation);

            }else if(Orientation == 270){
                sPos = formatSpos(-0.8f,0f,Orientation);
                // Again u = (x + 1)/2 (−0.8 → 0.1, 0 → 0.5), so there is no stretch.
                sCoord = formatCoord(0.1f,0.5f,Orientation);
            }
        }
        if(flipY){
            if(sCoord_flipY == null){
                sCoord_flipY = new float[sCoord.length];
            }

            for(int i=0;i<sCoord.length;i+=2){
                // The vertical flip still changes only v, even in the rotated layout.
                sCoord_flipY[i]=sCoord[i]; //x
                sCoord_flipY[i+1]=1.0f - sCoord[i + 1];  //y

            }

            ((Buffer) mGLTextureBuffer).position(0);

            ((Buffer) mGLTextureBuffer.put(sCoord_flipY)).position(0);
        }else{
            ((Buffer) mGLTextureBuffer).position(0);

            ((Buffer) mGLTextureBuffer.put(sCoord)).position(0);
        }

        ((Buffer) mGLCubeBuffer).position(0);
        ((Buffer) mGLCubeBuffer.put(sPos)).position(0);
        //拉伸会影响初始化的buffer
        mIndexBuffer = createShortBuffer(Indices_90);
        // The count is taken from Indices, but Indices_90 also has 18 entries, so the count
        // matches the strip mesh.
        mIndexLength = Indices.length;

    }
    //TODO 一直是0度，应该跟随最初拍摄的角度
    //TODO 需要更加角度作，或者判断角度
    public void setImageValue(float scale,int Orientation) {

        // The still-image variant; it reads only SimplePoseInfo and converts detector pixels to
        // output pixels before normalizing against mOutputHeight.
        temp = scale;
        Log.d(TAG, "setImageValue: "+SimplePoseInfo.getInstance().isClearSimplePose()+" , "+SimplePoseInfo.getInstance().isHasPersonLeg());
        // The no-person branch writes the unstretched 0° layout.
        if(!SimplePoseInfo.getInstance().isClearSimplePose()){
            stretchScale = scale;
            legsPointF= SimplePoseInfo.getInstance().getLegs();
            Log.d(TAG, "setImageValue: legsPointF = "+legsPointF);
            // A null legs array returns before any buffer is touched, so the previous mesh stays
            // in place.
            if(legsPointF == null)
                return;
            float top =0;
            float bottom =0;

            if(Orientation == 0){
                //调整竖屏
                top = (legsPointF[0].y<legsPointF[1].y? legsPointF[0]:legsPointF[1]).y;
                bottom =(legsPointF[4].y>legsPointF[5].y? legsPointF[4]:legsPointF[5]).y;
            }else if(Orientation == 180){
                top = (legsPointF[0].y>legsPointF[1].y? legsPointF[0]:legsPointF[1]).y;
                bottom =(legsPointF[4].y<legsPointF[5].y? legsPointF[4]:legsPointF[5]).y;
            }else if(Orientation == 90){
                //home 键在右
                //x小的时候home键在右。
                top = (legsPointF[0].x<legsPointF[1].x? legsPointF[0]:legsPointF[1]).x;
                bottom =(legsPointF[4].x>legsPointF[5].x? legsPointF[4]:legsPointF[5]).x;
            }else if(Orientation == 270){
                top = (legsPointF[0].x>legsPointF[1].x? legsPointF[0]:legsPointF[1]).x;
                bottom =(legsPointF[4].x<legsPointF[5].x? legsPointF[4]:legsPointF[5]).x;
            }
            // The detector frame's size along the leg axis: the default height, or the default
            // width for 90/270.
            int height = NCNNThread.getInstance().getDefaultHeight();
            if(Orientation == 90 ||Orientation == 270){
                height = NCNNThread.getInstance().getDefaultWidth();
            }
            // The detector-to-output ratio, rounded to two decimals; for example, 1920/960 gives
            // 2.00. If mOutputHeight is 0 the result is not finite, and the BigDecimal constructor
            // throws NumberFormatException.
            BigDecimal bigDecimal = new BigDecimal(height/(float)mOutputHeight);
            float scaleH = bigDecimal.setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();
            // Converts detector pixels to output pixels; for example, 600 / 2.00 = 300.
            float resultTop = top/scaleH;
            float resultBottom = bottom/scaleH;
            Log.d(TAG, "setImageValue: legTop = "+top+" , legBottom = "+bottom +" , mOutputWidth = "+mOutputWidth+" , mOutputHeight = "+mOutputHeight+" , resultTop = "+resultTop+" , resultBottom = "+resultBottom);
            // At 180/270 the fraction is measured from the far edge; for example, 300 of 960 gives
            // 0.31 at 0° and 0.69 at 180°.
            if(Orientation == 0 || Orientation == 90){
                bigDecimal = new BigDecimal(resultTop/mOutputHeight);
            }else if(Orientation == 180 || Orientation == 270){
                bigDecimal = new BigDecimal((mOutputHeight - resultTop)/mOutputHeight);
            }
            stretchTop = bigDecimal.setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();

            if(Orientation == 0 || Orientation == 90){
                bigDecimal = new BigDecimal(resultBottom/mOutputHeight);
            }else if(Orientation == 180 || Orientation == 270){
                bigDecimal = new BigDecimal((mOutputHeight - resultBottom)/mOutputHeight);
            }
            stretchBottom = bigDecimal.setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();

            // As in setValue, both branches equal 1 − 2·stretchTop.
            if(resultTop>mOutputHeight/2){
                stretchY1 = (stretchTop-0.5f)*-2;
            }else{
                stretchY1 = (0.5f-stretchTop)*2;
            }
            if(resultBottom>mOutputHeight/2){
                stretchY2 = (stretchBottom-0.5f)*-2;
            }else{
                stretchY2 = (0.5f-stretchBottom)*2;
            }

            Log.d(TAG, "setImageValue: stretchTop = "+stretchTop+" , stretchBottom = "+stretchBottom +" , stretchY1 = "+stretchY1+" , stretchY2 = "+stretchY2);
            // Always builds the horizontal 0° layout, whatever Orientation was passed.
            sPos = formatSpos(stretchY2 - stretchScale,stretchY1,0);
            sCoord = formatCoord(stretchBottom,stretchTop,0);
        }else{
            //没有人的时候
            sPos = formatSpos(-0.8f,0f,0);
            // The identity mapping for the 0° layout, used when no person is detected.
            sCoord = formatCoord(0.9f,0.5f,0);
        }
        // Same vertical flip and upload as in setValue.
        if(flipY){
            if(sCoord_flipY == null){
                sCoord_flipY = new float[sCoord.length];
            }

            for(int i=0;i<sCoord.length;i+=2){
                sCoord_flipY[i]=sCoord[i];
                sCoord_flipY[i+1]=1.0f - sCoord[i + 1];
            }

            ((Buffer) mGLTextureBuffer).position(0);

            ((Buffer) mGLTextureBuffer.put(sCoord_flipY)).position(0);
        }else{
            ((Buffer) mGLTextureBuffer).position(0);
            ((Buffer) mGLTextureBuffer.put(sCoord)).position(0);
        }

        ((Buffer) mGLCubeBuffer).position(0);
        ((Buffer) mGLCubeBuffer.put(sPos)).position(0);
        //拉伸会影响初始化的buffer
        //需要重新设置
        mIndexBuffer = createShortBuffer(Indices);
        // Indices gives the horizontal band mesh, matching the 0° layout built above.
        mIndexLength = Indices.length;
    }
    /**
     * Copies the indices into a direct, native-order buffer (2 bytes per short) and rewinds it to
     * 0, so GL reads from the first index.
     */
    public static ShortBuffer createShortBuffer( short[] arr) {
        ByteBuffer bb = ByteBuffer.allocateDirect(arr.length*2);
        bb.order(ByteOrder.nativeOrder());
        ShortBuffer result = bb.asShortBuffer();
        result.put(arr);
        ((Buffer) result).position(0);
        return result;
    }


    public void mirrorYBitmap(boolean mirrorY) {
    }

    private float[] tempSpos;
    /**
     * Fills a reused 24-float array (8 vertices × x,y,z) with band edges at y1 and y2. The same
     * array is returned on every call, so sPos ends up sharing it and each call overwrites the
     * previous mesh.
     */
    private float[] formatSpos(float y1,float y2,int Orientation){
        if(tempSpos == null){
            tempSpos = new float[24];
        }
        // Horizontal bands: vertex pairs (0,1), (2,3), (4,5), (6,7) lie at y = −1, y1, y2, 1, each
        // spanning x −1 to 1.
        if(Orientation == 0||Orientation ==180){
            for (int i=0;i<=tempSpos.length-3;i+=3){
                tempSpos[i+2] = 0f;
            }
            tempSpos[0] =tempSpos[1]=-1.0f;
            tempSpos[3] = 1.0f;
            tempSpos[4] = -1.0f;
            tempSpos[6] = -1.0f;
            tempSpos[7] = y1;
            tempSpos[9] = 1.0f;
            tempSpos[10] = y1;
            tempSpos[12] = -1.0f;
            tempSpos[13] = y2;
            tempSpos[15] = 1.0f;
            tempSpos[16] = y2;
            tempSpos[18] = -1.0f;
            tempSpos[19] = 1.0f;
            tempSpos[21] = 1.0f;
            tempSpos[22] = 1.0f;
        }else {
            // Vertical strips: vertices 0/2 sit at x −1, 1/3 at y1, 4/6 at y2 and 5/7 at 1, with
            // the even-offset ones at the bottom (y −1) and the others at the top. Drawing them as
            // strips requires Indices_90.
            for (int i=0;i<=tempSpos.length-3;i+=3){
                tempSpos[i+2] = 0f;
            }
            tempSpos[0] =tempSpos[1]=-1.0f;
            tempSpos[3] = y1;
            tempSpos[4] = -1.0f;
            tempSpos[6] = -1.0f;
            tempSpos[7] = 1.0f;
            tempSpos[9] = y1;
            tempSpos[10] = 1.0f;
            tempSpos[12] = y2;
            tempSpos[13] = -1.0f;
            tempSpos[15] = 1.0f;
            tempSpos[16] = -1.0f;
            tempSpos[18] = y2;
            tempSpos[19] = 1.0f;
            tempSpos[21] = 1.0f;
            tempSpos[22] = 1.0f;
        }

        // The caller must copy the values out before the next call, because this array is reused.
        return tempSpos;
    }
    //坐标映射
    private float[] formatCoord(float y1,float y2,int Orientation){
        // Fills a reused 16-float array (8 vertices × u,v) whose rows or columns line up with the
        // vertices formatSpos places.
        if(tempCoord == null){
            tempCoord = new float[16];
        }
        // For the band layout, v runs 1, y1, y2, 0 from bottom to top while u stays 0 on the left
        // and 1 on the right.
        if(Orientation == 180|| Orientation==0){
            tempCoord[0] = 0f;
            tempCoord[1] = 1.0f;
            tempCoord[2] = 1.0f;
            tempCoord[3] = 1.0f;
            tempCoord[4] = 0.0f;
            tempCoord[5] = y1;
            tempCoord[6] = 1.0f;
            tempCoord[7] = y1;
            tempCoord[8] = 0.0f;
            tempCoord[9] = y2;
            tempCoord[10] = 1.0f;
            tempCoord[11] = y2;
            tempCoord[12] = 0.0f;
            tempCoord[13] = 0.0f;
            tempCoord[14] = 1.0f;
            tempCoord[15] = 0f;
        }else{
            // For the strip layout, u runs 0, y1, y2, 1 from left to right, with v 1 on the bottom
            // vertices and 0 on the top ones.
            tempCoord[0] = 0f;
            tempCoord[1] = 1.0f;
            tempCoord[2] = y1;
            tempCoord[3] = 1.0f;
            tempCoord[4] = 0.0f;
            tempCoord[5] = 0f;
            tempCoord[6] = y1;
            tempCoord[7] = 0.0f;
            tempCoord[8] = y2;
            tempCoord[9] = 1.0f;
            tempCoord[10] = 1.0f;
            tempCoord[11] = 1.0f;
            tempCoord[12] = y2;
            tempCoord[13] = 0.0f;
            tempCoord[14] = 1.0f;
            tempCoord[15] = 0f;
        }

        return tempCoord;
    }
}
