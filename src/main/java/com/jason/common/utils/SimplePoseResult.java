/*
 * Serializable pairing of an array of SimplePosePoint with a SimplePoseBoxInfo; the constructor
 * stores both references as given, and toString prints each point through Arrays.toString.
 */
package com.jason.common.utils;

import java.io.Serializable;
import java.util.Arrays;

public class SimplePoseResult implements Serializable {

    public SimplePosePoint[] simplePosePoints;
    public SimplePoseBoxInfo simplePoseBoxInfo;

    public SimplePoseResult(SimplePosePoint[] simplePosePoints, SimplePoseBoxInfo simplePoseBoxInfo) {
        this.simplePosePoints = simplePosePoints;
        this.simplePoseBoxInfo = simplePoseBoxInfo;
    }

    @Override
    public String toString() {
        return "SimplePoseResult{" +
                "simplePosePoints=" + Arrays.toString(simplePosePoints) +
                ", simplePoseBoxInfo=" + simplePoseBoxInfo +
                '}';
    }
}
