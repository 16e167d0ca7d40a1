/*
 * Declares one no-argument callback, gotoSystemBle, returning nothing.
 */
package com.jason.atom2.myinterface;

public interface BleConnectErrorDialogLisener {
    void gotoSystemBle();
}
