package com.jason.atom2.filter.atom2;

/**
 * Face reshape strengths handed to IBeautify filters, each in 0..1 (progress / 100).
 */
public class BeautyParameter {

    // 瘦脸
    public float faceNarrow;
    // 大眼
    public float eyeEnlargeIntensity;
    // 瘦鼻
    public float noseThinIntensity;

    public BeautyParameter() {
        reset();
    }

    /**
     * Back to no reshape at all.
     */
    public void reset() {
        faceNarrow = 0.0f;
        eyeEnlargeIntensity = 0.0f;
        noseThinIntensity = 0.0f;
    }
}
