package com.jason.atom2.filter;

/**
 * Rotation of the image drawn by a filter, in 90 degree steps.
 */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
