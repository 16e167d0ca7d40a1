/*
 * Lazily created singleton that holds a volatile autofocus flag for photo capture. It reads the
 * picture size straight from the account's stored camera2 parameters.
 */
package com.jason.atom2.utils;

import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.common.CameraSize;

/**
 * Photo settings of the bottom menu: the chosen picture size and a one-shot autofocus request.
 */
public class BottomMenuPictureUtils {

    private static BottomMenuPictureUtils mInstance;

    private volatile boolean autoFocus;

    public static BottomMenuPictureUtils getInstance() {
        if (mInstance == null) {
            synchronized (BottomMenuPictureUtils.class) {
                if (mInstance == null) mInstance = new BottomMenuPictureUtils();
            }
        }
        return mInstance;
    }

    public CameraSize getPictureSize() {
        // Reads through Atom2Account on every call and caches nothing, so it reflects the stored
        // parameters at that moment.
        return Atom2Account.getInstance().userInfo.camera2Parameters.getPictureSize();
    }

    public boolean isAutoFocus() {
        return autoFocus;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }
}
