/*
 * Lazily created singleton whose only job is to read the video size from the account's stored
 * camera2 parameters.
 */
package com.jason.atom2.utils;

import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.common.CameraSize;

/**
 * Video settings of the bottom menu: the chosen video size.
 */
public class BottomMenuVideoUtils {

    private static BottomMenuVideoUtils mInstance;

    public static BottomMenuVideoUtils getInstance() {
        if (mInstance == null) {
            synchronized (BottomMenuVideoUtils.class) {
                if (mInstance == null) mInstance = new BottomMenuVideoUtils();
            }
        }
        return mInstance;
    }

    public CameraSize getVideoSize() {
        // Nothing is kept here, so a change to the stored parameters shows up on the next call.
        return Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
    }
}
