/*
 * Callbacks for a squeeze run, each giving a file path and the count of items still queued.
 */
package com.jason.atom2.squeeze;

public interface OnSqueezeListener {
    void onSqueezeStart(String currentPath ,int restTask);
    void onSqueezeProgress(String currentPath ,int restTask ,double progress);
    void onSqueezeError(String currentPath ,String Msg ,int restTask);
    void onSqueezeCompleted(String currentPath ,int restTask);
}
