/*
 * Declares one no-argument callback, settingHolderAutoCorrection, that returns nothing.
 */
package com.jason.atom2.myinterface;

public interface OnSettingHolderAutoCorrection {
    void settingHolderAutoCorrection();
}
