package com.jason.atom2.helper;

/**
 * 预览——人体骨骼ui——帮助类
 * The preview twin of SimplePoseInfoVideo: the same smoothing and leg/waist points, kept in its
 * own instance so preview and recording never mix.
 */
public class SimplePoseInfo extends SimplePoseInfoVideo {
    private static SimplePoseInfo simplePoseInfo;

    public static SimplePoseInfo getInstance() {
        if (simplePoseInfo == null) {
            synchronized (SimplePoseInfo.class) {
                if (simplePoseInfo == null) {
                    simplePoseInfo = new SimplePoseInfo();
                }
            }
        }
        return simplePoseInfo;
    }
}
