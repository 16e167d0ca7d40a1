/*
 * Three void callbacks; only countDownTime takes an argument, a boolean flag.
 */
package com.jason.atom2.myinterface;

public interface TakingPictureInterface {
    void startTakePicture();
    void countDownTime(boolean timeOut);

    void startTakePictureTimeout();

}
