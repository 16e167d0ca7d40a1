package com.jason.atom2.utils;

/**
 * Hand-gesture recognizer slot of the detection threads; they hold the type but call no member,
 * the gesture work runs through CNNUtils.
 */
public class GestureRecognition {
}
