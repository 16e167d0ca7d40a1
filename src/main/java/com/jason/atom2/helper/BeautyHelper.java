/*
 * Keeps two beauty parameter sets for the camera renderer of a GL surface view: a default set and
 * a saved set that the user adjusts. adjustBeauty turns a progress value into a change to
 * whichever setting setBeautyIndex last chose, then pushes the saved set to the renderer.
 * changeDisplay switches the renderer between the two sets. setBeautyIndex should therefore be
 * called before adjustBeauty.
 */
package com.jason.atom2.helper;

import android.content.Context;
import android.util.Log;

import com.jason.atom2.encoder.ControlView;
import com.jason.atom2.encoder.MyGLSurfaceView;
import com.jason.atom2.filter.atom2.BeautyParameter;

public class BeautyHelper {

    private static final String TAG = "BeautyHelper";
    private Context mContext;
    private MyGLSurfaceView mGLSurfaceView;
    private ControlView mControlView;


    /* 美颜参数 */
    private BeautyParameter defaultBeautyParameter;
    private BeautyParameter saveBeautyParameter;
    /**
     * Starts at 0, which matches no case in adjustBeauty, so a progress value then only re-sends
     * the saved set.
     */
    private int beautyIndex = 0;

    public BeautyHelper(MyGLSurfaceView GLSurfaceView, ControlView controlView, Context context) {
        //构造函数初始化几个变量
        mGLSurfaceView = GLSurfaceView;
        mControlView = controlView;
        mContext = context;

        defaultBeautyParameter = new BeautyParameter();
        saveBeautyParameter = new BeautyParameter();
    }

    //按当前美颜项调整对应参数
    public void adjustBeauty(int progress) {

        if (saveBeautyParameter == null) {
            Log.e(TAG,"adjustBeauty: saveBeautyParameter == null");
            return;
        }

        Log.d(TAG,"adjustBeauty: " + progress);

        switch (beautyIndex) {
            case 3:
                mGLSurfaceView.getCameraRender().setTexelOffset(range(progress, 0.0f, 6.0f));
                // The beauty level here ignores progress and is always range(50, 0, 2.5) = 1.25.
                mGLSurfaceView.getCameraRender().setBeautyLevel(range(50, 0.0f, 2.5f));

                break;
            case 4:
                //亮度
                mGLSurfaceView.getCameraRender().setBrightLevel(range(progress, 0.5f, 0.8f));
                break;
            case 5:
                // Cases 5 to 7 only change the saved set, for example progress 40 becomes 0.4; the
                // renderer sees it through the setBeautyParam call below.
                saveBeautyParameter.faceNarrow = progress / 100f;
                break;
            case 6:
                saveBeautyParameter.eyeEnlargeIntensity = progress / 100f;
                break;
            case 7:
                saveBeautyParameter.noseThinIntensity = progress / 100f;
                break;
            case 10:
                mGLSurfaceView.getCameraRender().setToneLevel(range(progress, 0.0f, 3.5f));
                break;
        }
        // Runs for every index, including ones with no case.
        if (mGLSurfaceView != null && mGLSurfaceView.getCameraRender() != null) {

            //设置全局的美颜参数
            mGLSurfaceView.getCameraRender().setBeautyParam(saveBeautyParameter);

        }
    }

    //重置美颜参数
    public void reset() {
        if (saveBeautyParameter != null) {
            // Does not call setBeautyParam, so the renderer picks up the reset values on the next
            // adjustBeauty or changeDisplay(false).
            saveBeautyParameter.reset();
        }
    }

    public void changeDisplay(boolean displayBeauty) {
        if (displayBeauty) {// 使用默认参数
            if (mGLSurfaceView != null && mGLSurfaceView.getCameraRender() != null) {
                mGLSurfaceView.getCameraRender().setBeautyParam(defaultBeautyParameter);
            }
        } else {// 使用保存的参数
            if (mGLSurfaceView != null && mGLSurfaceView.getCameraRender() != null) {
                mGLSurfaceView.getCameraRender().setBeautyParam(saveBeautyParameter);
            }
        }
    }

    //取值范围最小到最大值，progress进度条当前位置
    protected float range(int progress, float min, float max) { // 范围
        // Linear map, for example progress 50 over 0.0 to 6.0 gives 6.0 * 50 / 100 + 0 = 3.0;
        // nothing clamps, so progress above 100 goes past max.
        return (max - min) * progress / 100.0f + min;
    }

    //设置当前调整的美颜项，负数按0处理
    public void setBeautyIndex(int beautyIndex) {
        this.beautyIndex = beautyIndex;
        if (this.beautyIndex < 0) {
            this.beautyIndex = 0;
        }
    }
}
