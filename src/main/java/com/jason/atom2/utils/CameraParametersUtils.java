/*
 * Lazily created singleton that holds screen measures set by other code (screen size, notch height
 * and view heights). It also copies the account's stored camera2 settings into a request builder.
 * getBuilder sets focus and white balance only to modes the camera lists. If a failure occurs
 * partway, it keeps whatever it had already set and still returns the builder.
 */
package com.jason.atom2.utils;

import android.content.res.Resources;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.util.DisplayMetrics;
import android.util.Log;

import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.common.CameraSize;

/**
 * Screen measures taken on the home screen, and the stored camera settings applied to a preview
 * request.
 */
public class CameraParametersUtils {
    private static final String TAG = "CameraParametersUtils";

    private static CameraParametersUtils mInstance;

    /**
     * Stays null until setScreenSize is called; getScreenSize covers that case.
     */
    private CameraSize screenSize;
    private int notchHeight;
    private int snoppaViewHeight;
    private int m2CameraViewHeight;

    public static CameraParametersUtils getIntance() {
        if (mInstance == null) {
            synchronized (CameraParametersUtils.class) {
                if (mInstance == null) mInstance = new CameraParametersUtils();
            }
        }
        return mInstance;
    }

    /**
     * Falls back to the display metrics when the home screen never measured the screen.
     */
    public CameraSize getScreenSize() {
        // The fallback is a fresh object on each call and is never stored, so a later
        // setScreenSize still takes over. Resources.getSystem gives whole-display metrics without
        // needing an activity.
        if (screenSize == null) {
            DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
            return new CameraSize(dm.widthPixels, dm.heightPixels, null);
        }
        return screenSize;
    }

    public void setScreenSize(CameraSize screenSize) {
        this.screenSize = screenSize;
    }

    public int getNotchHeight() {
        return notchHeight;
    }

    public void setNotchHeight(int notchHeight) {
        this.notchHeight = notchHeight;
    }

    public int getSnoppaViewHeight() {
        return snoppaViewHeight;
    }

    public void setSnoppaViewHeight(int snoppaViewHeight) {
        this.snoppaViewHeight = snoppaViewHeight;
    }

    public int getM2CameraViewHeight() {
        return m2CameraViewHeight;
    }

    /**
     * Applies the stored white balance (when the camera lists it), the stored exposure compensation
     * (when the camera has a range), and the stored focus mode to a request that has none yet. The
     * builder's other settings stay.
     */
    public CaptureRequest.Builder getBuilder(CameraCharacteristics characteristics, CaptureRequest.Builder builder) {
        // With a missing builder or missing characteristics, the builder is returned as given,
        // with nothing set.
        if (builder == null || characteristics == null) return builder;
        try {
            // An AF mode already on the builder wins over the stored one, so a caller that sets
            // focus first keeps it.
            if (builder.get(CaptureRequest.CONTROL_AF_MODE) == null) {
                int focusMode = Atom2Account.getInstance().userInfo.camera2Parameters.getFocuMode();
                int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                if (afModes != null) {
                    for (int mode : afModes) {
                        // The stored mode is applied only when it appears in the camera's list;
                        // otherwise no AF mode is set here.
                        if (mode == focusMode) {
                            builder.set(CaptureRequest.CONTROL_AF_MODE, focusMode);
                            break;
                        }
                    }
                }
            }
            int whiteBalance = Atom2Account.getInstance().userInfo.camera2Parameters.getWhiteBalance();
            int[] awbModes = characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
            // A stored value of 0 or less is skipped. Because 0 is CONTROL_AWB_MODE_OFF, the
            // stored value can never turn automatic white balance off here.
            if (whiteBalance > 0 && awbModes != null) {
                for (int mode : awbModes) {
                    if (mode == whiteBalance) {
                        builder.set(CaptureRequest.CONTROL_AWB_MODE, whiteBalance);
                        break;
                    }
                }
            }
            int max = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_exposure_compensation();
            // A stored maximum of 0 or less is read as no compensation range, and the compensation
            // is left alone. The stored value itself is not checked against the range here.
            if (max > 0) {
                builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                        Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_compensation());
            }
        } catch (Exception e) {
            // An exception is only logged, and the settings applied before it stay on the builder.
            Log.e(TAG, "getBuilder: " + e);
        }
        return builder;
    }
}
