/*
 * Declares one no-argument callback, timeOut, that returns nothing.
 */
package com.jason.atom2.myinterface;

public interface NightExposureDialogLisener {
    void timeOut();
}
