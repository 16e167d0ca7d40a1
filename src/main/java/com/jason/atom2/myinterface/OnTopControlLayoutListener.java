/*
 * A callback contract of 23 void methods that notify an implementer of changes. Most of them pass
 * the new value as a String, boolean or int. The eight with empty parameter lists, such as
 * onBeautyUpdate and onCountDownUpdate, only signal that something changed and leave the
 * implementer to read the current state. onSlowSpeedUpdate and onCountDownUpdate have the same
 * signatures as in OnTopControlItemListener.
 */
package com.jason.atom2.myinterface;

public interface OnTopControlLayoutListener {

    void clickBleButton();

    void gunsight(boolean isShowGunsight);

    void onBackHome(boolean isBackHome);
    void purificationHomePage(boolean isPurificationPage);
    void onBeautyUpdate();
    void onBeautyShowFilterHint();
    void onSettingCleanUpdate();
    void onSettingGridUpdate(boolean showGrid);
    void onSettingMirrorUpdate();
    void onSettingAimingUpdate();

    void onParameterModel(boolean isManual);
    void onVideoResolution(String videoResolution);
    void onVideoFPS(String videoFPS);
    void onParameterISO(String iso);
    void onSettingFlashUpdate(int flashMode);
    void onSettingWhiteBalanceUpdate(int wbMode);
    void onSettingResolutionUpdate(String photoResolution);
    void onSlowSpeedUpdate(String slowSpeed);
    void onCountDownUpdate();
    /**
     * The final modifier on an interface parameter does not bind implementers.
     */
    void onParameterShutter(final String shutterSpeed);
    void onParameterEV(final String ev);
    void onFollowModelUpdate(int followModel);
    void onFollowModelClose();

}
