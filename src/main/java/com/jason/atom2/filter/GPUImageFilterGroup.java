/*
 * Chains filters into a pipeline in list order. The group owns one framebuffer and texture per
 * filter except the last. They are built on onOutputSizeChanged, or in onDraw when the list has
 * changed length, and deleted on destroy. Size changes and destroy are passed on to every filter.
 */
package com.jason.atom2.filter;

import android.opengl.GLES20;

import com.jason.atom2.filter.utils.TextureRotationUtils;
import com.jason.atom2.utils.FilterType;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws its filters one after another: each but the last into a framebuffer texture that the next
 * one reads, the last into the framebuffer bound by the caller. Filters are normally inited by
 * the caller before they are added; init() inits those that are not.
 */
public class GPUImageFilterGroup extends GPUImageFilter {
    private static final String TAG = "GPUImageFilterGroup";

    /**
     * A caller's list is kept as is, not copied, so changes made through it or through getFilters
     * take effect at the next draw.
     */
    private final List<GPUImageFilter> mFilters;
    private int[] mFrameBuffers;
    private int[] mFrameBufferTextures;
    /**
     * Quad and texture coordinates for every filter after the first, which read a framebuffer
     * texture instead of the caller's input.
     */
    private final FloatBuffer mGLCubeBuffer;
    private final FloatBuffer mGLTextureBuffer;

    public GPUImageFilterGroup() {
        this(null);
    }

    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
        mFilters = filters == null ? new ArrayList<GPUImageFilter>() : filters;
        mGLCubeBuffer = OpenGLUtils.createFloatBuffer(OpenGLUtils.CUBE);
        // Framebuffer textures have their origin at the bottom left.
        mGLTextureBuffer = OpenGLUtils.createFloatBuffer(TextureRotationUtils.TextureVertices);
    }

    public void addFilter(GPUImageFilter filter) {
        if (filter == null) {
            return;
        }
        mFilters.add(filter);
    }

    public void clearFilter() {
        mFilters.clear();
    }

    public List<GPUImageFilter> getFilters() {
        return mFilters;
    }

    public void removeFilter(int index) {
        if (index >= 0 && index < mFilters.size()) {
            mFilters.remove(index);
        }
    }

    /**
     * Removes the last filter (never the first) of the class FilterTools makes for the type.
     */
    public void removeFilter(FilterType type) {
        GPUImageFilter sample = FilterTools.getFilterByType(type);
        if (sample == null) {
            return;
        }
        // Walks from the end down to index 1 and compares exact classes, so a subclass of the
        // sample's class does not match; only the first match is removed.
        for (int i = mFilters.size() - 1; i > 0; i--) {
            if (mFilters.get(i).getClass() == sample.getClass()) {
                mFilters.remove(i);
                return;
            }
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        // Children their owner has already inited are skipped, so init is not repeated.
        for (GPUImageFilter filter : mFilters) {
            if (!filter.isInitialized()) {
                filter.init();
            }
        }
    }

    /** Also destroys the filters; a filter its owner destroyed already is skipped (idempotent). */
    @Override
    protected void onDestroy() {
        destroyFramebuffers();
        for (GPUImageFilter filter : mFilters) {
            filter.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        for (GPUImageFilter filter : mFilters) {
            filter.onOutputSizeChanged(width, height);
        }
        // Framebuffers are rebuilt at the new size because each texture is exactly width x height.
        createFramebuffers(width, height);
    }

    private void createFramebuffers(int width, int height) {
        destroyFramebuffers();
        // The last filter draws to the caller's target, so it needs no framebuffer. With zero or
        // one filter, or a size not yet set, none are made. For example, 3 filters at 720x1280
        // make 2 RGBA textures of 720x1280.
        int count = mFilters.size() - 1;
        if (count < 1 || width <= 0 || height <= 0) {
            return;
        }
        mFrameBuffers = new int[count];
        mFrameBufferTextures = new int[count];
        for (int i = 0; i < count; i++) {
            GLES20.glGenFramebuffers(1, mFrameBuffers, i);
            GLES20.glGenTextures(1, mFrameBufferTextures, i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameBufferTextures[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, mFrameBufferTextures[i], 0);
            // Unbinding after each attach leaves the default framebuffer and no 2D texture bound
            // for the caller.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    private void destroyFramebuffers() {
        if (mFrameBufferTextures != null) {
            GLES20.glDeleteTextures(mFrameBufferTextures.length, mFrameBufferTextures, 0);
            mFrameBufferTextures = null;
        }
        if (mFrameBuffers != null) {
            GLES20.glDeleteFramebuffers(mFrameBuffers.length, mFrameBuffers, 0);
            mFrameBuffers = null;
        }
    }

    @Override
    public int onDraw(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer) {
        // Runs the group's own queue; each child runs its queue inside its own onDraw.
        runPendingOnDrawTasks();
        if (!mIsInitialized || mFilters.isEmpty()) {
            return NOT_INIT;
        }
        int count = mFilters.size() - 1;
        // Filters added since the last size change get their framebuffers here.
        if (count > 0 && (mFrameBuffers == null || mFrameBuffers.length != count)) {
            createFramebuffers(mOutputWidth, mOutputHeight);
            if (mFrameBuffers == null) {
                return NOT_INIT;
            }
        }
        // Saves the caller's framebuffer so that the last filter draws into it and it is bound
        // again on return.
        int[] bound = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0);
        int previousTexture = textureId;
        for (int i = 0; i <= count; i++) {
            GPUImageFilter filter = mFilters.get(i);
            boolean isLast = i == count;
            if (!isLast) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[i]);
                GLES20.glClearColor(0, 0, 0, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            } else {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bound[0]);
            }
            // Only the first filter gets the caller's buffers; later passes read framebuffer
            // textures through the group's buffers. For 3 filters: filter 0 reads textureId into
            // framebuffer 0, filter 1 reads texture 0 into framebuffer 1, and filter 2 reads
            // texture 1 into the caller's framebuffer.
            if (i == 0) {
                filter.onDraw(previousTexture, cubeBuffer, textureBuffer);
            } else {
                filter.onDraw(previousTexture, mGLCubeBuffer, mGLTextureBuffer);
            }
            if (!isLast) {
                previousTexture = mFrameBufferTextures[i];
            }
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bound[0]);
        return ON_DRAWN;
    }
}
