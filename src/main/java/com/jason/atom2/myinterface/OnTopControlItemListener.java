/*
 * Five void callbacks; only onSlowSpeedUpdate carries data, a speed passed as a String.
 */
package com.jason.atom2.myinterface;

public interface OnTopControlItemListener {
    void onCountDownUpdate();
    void onPanoramaUpdate();
    void onSlowSpeedUpdate(String speed);
    void onVideoResolutionUpdate();
    void onVideoDelayResolutionUpdate();

}
