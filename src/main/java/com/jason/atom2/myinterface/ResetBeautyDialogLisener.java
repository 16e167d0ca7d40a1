/*
 * Declares one no-argument callback, reSetBeautyEffect, that returns nothing.
 */
package com.jason.atom2.myinterface;

public interface ResetBeautyDialogLisener {
    void reSetBeautyEffect();
}
