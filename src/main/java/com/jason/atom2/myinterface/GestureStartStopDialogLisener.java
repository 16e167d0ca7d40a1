/*
 * Two callbacks: countDownTime receives a boolean flag, and dismiss takes nothing.
 */
package com.jason.atom2.myinterface;

public interface GestureStartStopDialogLisener {
    void countDownTime(boolean startOrStop);
    void dismiss();
}
