/*
 * Passes filter choices from the UI on to the GL surface view: switching filters by index,
 * adjusting strength by a progress value, and asking whether a filter can be adjusted. Each
 * instance method logs and does nothing, or returns false, when no surface view was supplied. The
 * static check works from AtomFilterTools alone.
 */
package com.jason.atom2.helper;

import android.content.Context;
import android.util.Log;

import com.jason.atom2.encoder.ControlView;
import com.jason.atom2.encoder.MyGLSurfaceView;
import com.jason.atom2.filter.makeup.AtomFilterTools;

public class FilterHelper {
    private static final String TAG = "FilterHelper";
    private Context mContext;
    private MyGLSurfaceView mGLSurfaceView;
    private ControlView mControlView;

    public FilterHelper(MyGLSurfaceView mGLSurfaceView, ControlView controlView, Context context) {
        this.mGLSurfaceView = mGLSurfaceView;
        this.mControlView = controlView;
        this.mContext = context;
    }

    /**
     * 切换滤镜
     */
    public void changeFilter(int filterIndex){
        if (mGLSurfaceView == null) {
            Log.e(TAG, "changeFilter: mGLSurfaceView = "+ mGLSurfaceView);
            return;
        }
        // A surface view with no current filter type is left unswitched.
        if (mGLSurfaceView.getCurrentFilterType() == null) {
            Log.e(TAG, "changeFilter: getCurrentFilterType = null");
            return;
        }

        Log.d(TAG, "changeFilter: filterIndex = "+filterIndex);

        // An index past the end of atom2Types falls back to the first filter. For example, with 5
        // types, an index of 5 or 7 selects index 0.
        if (filterIndex > AtomFilterTools.atom2Types.length - 1)
            filterIndex = 0;

        mGLSurfaceView.onFilterChanged(AtomFilterTools.atom2Types[filterIndex]);
    }

    /**
     * 调节滤镜
     */
    public void adjustFilter(int progress) {
        if (mGLSurfaceView == null) {
            Log.e(TAG, "adjustFilter: mGLSurfaceView = null");
            return;
        }
        // Progress is passed through as is, with no range check in this class.
        mGLSurfaceView.adjustFilter(progress);
    }

    /**
     * 当前选中的滤镜能否调节
     */
    public boolean canAdjustFilter() {
        if (mGLSurfaceView == null) {
            Log.e(TAG, "canAdjustFilter: mGLSurfaceView = null");
            return false;
        }
        return mGLSurfaceView.canAdjustFilter();
    }

    /**
     * 指定的滤镜能否调节
     */
    public static boolean canAdjustFilter(int filterIndex) {
       // Builds a fresh adjuster for the filter at that index, so it answers without any surface
       // view or current selection.
       return new AtomFilterTools.FilterAdjuster(AtomFilterTools.getFilterByIndex(filterIndex)).canAdjust();
    }
}
