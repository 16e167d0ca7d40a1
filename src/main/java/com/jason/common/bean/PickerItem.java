package com.jason.common.bean;

import java.io.Serializable;

/**
 * One entry of a scroll picker: the text shown and the id of what it stands for.
 */
public class PickerItem implements Serializable {
    private final String text;
    private final int itemId;

    public PickerItem(String text, int itemId) {
        this.text = text;
        this.itemId = itemId;
    }

    public String getText() {
        return text;
    }

    public int getItemId() {
        return itemId;
    }

    @Override
    public String toString() {
        return text;
    }
}
