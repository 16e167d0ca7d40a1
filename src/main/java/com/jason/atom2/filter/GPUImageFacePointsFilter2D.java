package com.jason.atom2.filter;

import android.opengl.GLES20;

import com.brimevio.main.hyperlandmark.jni.landmark.LandmarkEngine;
import com.brimevio.main.hyperlandmark.jni.landmark.LandmarkEngineImage;

/**
 * GPUImageFacePointsFilter for a 2D input; with setImage(true) it draws the photo's landmarks
 * (LandmarkEngineImage) instead of the preview's.
 */
public class GPUImageFacePointsFilter2D extends GPUImageFacePointsFilter {

    private boolean isImage;

    public GPUImageFacePointsFilter2D() {
        super(NO_FILTER_VERTEX_SHADER, GPUImageFilter2D.NO_FILTER_FRAGMENT_SHADER_2D);
    }

    public void setImage(boolean image) {
        isImage = image;
    }

    @Override
    protected LandmarkEngine getLandmarkEngine() {
        return isImage ? LandmarkEngineImage.getInstance() : LandmarkEngine.getInstance();
    }

    @Override
    protected int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }
}
