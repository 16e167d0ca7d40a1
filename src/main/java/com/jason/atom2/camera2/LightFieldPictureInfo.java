package com.jason.atom2.camera2;

/**
 * One picture of a focus sweep, waiting to be rotated and saved.
 */
public class LightFieldPictureInfo {

    private String path;

    public LightFieldPictureInfo(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
