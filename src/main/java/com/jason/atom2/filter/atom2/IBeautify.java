/*
 * Declares one callback, onBeauty, which receives a BeautyParameter.
 */
package com.jason.atom2.filter.atom2;

public interface IBeautify {
    void onBeauty(BeautyParameter beautyParameter);
}
