/*
 * Declares one callback, onFocusChange, which receives an integer focus-change code.
 */
package com.jason.atom2.filter.audioplayer;

public interface AudioFocusChangeListener {
    void onFocusChange(int focusChange);
}
