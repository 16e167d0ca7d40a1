/*
 * Holds a button's selected flag and the two image ids for its default and selected looks.
 */
package com.jason.atom2.model;

public class ButtonInfo {
    public boolean isSelected;
    public int defaultBitmapId;
    public int selectedBitmapId;

    /**
     * Static, so one pair of values is shared by every instance, and the constructor never sets
     * them.
     */
    public static int defaultBitmapIdS;
    public static int selectedBitmapIdS;

    public ButtonInfo(boolean isSelected, int defaultBitmapId, int selectedBitmapId) {
        this.isSelected = isSelected;
        this.defaultBitmapId = defaultBitmapId;
        this.selectedBitmapId = selectedBitmapId;
    }
}
