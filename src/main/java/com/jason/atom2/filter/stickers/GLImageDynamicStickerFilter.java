/*
 * Draws the input texture into this filter's framebuffer. While the landmark store for the current
 * mode (still image, video or preview) reports a face, it then blends every animated part of the
 * DynamicSticker onto each face that has landmark points. The time since the first frame with a
 * face picks each part's frame through frameIndex. placeSticker rewrites the one shared quad
 * buffer for a part and face, and frameTexture loads that frame's PNG on first use and caches its
 * texture id. Each placement must be followed by its draw before the next placement, on the GL
 * thread; onDestroy deletes the cached textures and resets the clock.
 */
package com.jason.atom2.filter.stickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.util.Log;

import com.jason.atom2.filter.OpenGLUtils;
import com.brimevio.main.hyperlandmark.jni.landmark.LandmarkEngine;
import com.brimevio.main.hyperlandmark.jni.landmark.LandmarkEngineImage;
import com.brimevio.main.hyperlandmark.jni.landmark.LandmarkEngineVideo;
import com.brimevio.main.hyperlandmark.jni.landmark.OneFace;
import com.jason.atom2.filter.makeup.AtomGPUImageFilter2D;
import com.jason.atom2.filter.stickers.bean.DynamicSticker;
import com.jason.atom2.filter.stickers.bean.DynamicStickerNormalData;

import java.io.File;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.Locale;

/**
 * Copies the input and draws each animated sticker part on every face of the landmark store
 * (preview, video or still picture), placed, sized and turned by the face landmarks.
 */
public class GLImageDynamicStickerFilter extends AtomGPUImageFilter2D {
    private static final String TAG = "GLImageDynamicSticker";

    private final Context mContext;
    private final DynamicSticker mDynamicSticker;
    // one lazily loaded texture per frame and part (0 = not loaded, -1 = missing)
    private final int[][] mFrameTextures;
    /**
     * Time of the first drawn frame that had a face, in milliseconds; it is -1 until then and
     * again after onDestroy, so the animation restarts from frame 0.
     */
    private long mStartTime = -1;

    /**
     * Four x,y corners in triangle-strip order (bottom-left, bottom-right, top-left, top-right of
     * the unturned quad), rewritten by placeSticker and copied into mStickerVertexBuffer before
     * each sticker draw.
     */
    private final float[] mStickerVertices = new float[8];
    private final FloatBuffer mStickerVertexBuffer = OpenGLUtils.createFloatBuffer(mStickerVertices);
    // bitmap rows run top-down, so the top of the quad takes v = 0
    private final FloatBuffer mStickerTextureBuffer = OpenGLUtils.createFloatBuffer(new float[]{
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    });

    public GLImageDynamicStickerFilter(Context context, DynamicSticker sticker) {
        super();
        mContext = context;
        mDynamicSticker = sticker;
        // One slot array per part, sized by its frame count; a negative count gives an empty
        // array, and frameIndex returns -1 for it, so that array is never indexed.
        mFrameTextures = new int[sticker.dataList.size()][];
        for (int i = 0; i < mFrameTextures.length; i++) {
            mFrameTextures[i] = new int[Math.max(0, sticker.dataList.get(i).frames)];
        }
    }

    /**
     * isImage is checked first, so it wins when both flags are set; with neither set, the preview
     * store is used.
     */
    private LandmarkEngine landmarkEngine() {
        if (isImage) {
            return LandmarkEngineImage.getInstance();
        }
        if (isVideo) {
            return LandmarkEngineVideo.getInstance();
        }
        return LandmarkEngine.getInstance();
    }

    @Override
    public int onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        bindFrameBuffer();
        // Queued GL tasks run inside the bound framebuffer before the initialized check, so they
        // run even on a frame where nothing is drawn.
        runPendingOnDrawTasks();
        if (!mIsInitialized) {
            return unBindFrameBuffer();
        }
        // The input goes down first so the stickers are blended over it.
        drawTexture(textureId, cubeBuffer, textureBuffer);
        LandmarkEngine engine = landmarkEngine();
        if (engine.hasFace()) {
            // One timestamp per draw, so every face and part in this frame shows the same point of
            // its animation.
            long now = System.currentTimeMillis();
            if (mStartTime < 0) {
                mStartTime = now;
            }
            GLES20.glEnable(GLES20.GL_BLEND);
            // bitmaps are uploaded premultiplied
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            int faceSize = engine.getFaceSize();
            for (int face = 0; face < faceSize; face++) {
                OneFace oneFace = engine.getOneFace(face);
                // Faces without landmark points are skipped; each other face gets every part.
                if (oneFace.vertexPoints == null) {
                    continue;
                }
                for (int i = 0; i < mFrameTextures.length; i++) {
                    DynamicStickerNormalData data = mDynamicSticker.dataList.get(i);
                    int frame = frameIndex(data, now - mStartTime);
                    // placeSticker runs only for a part that is still playing, and a failed
                    // placement skips the draw, so corners left from an earlier face or part are
                    // not drawn again.
                    if (frame < 0 || !placeSticker(data, oneFace)) {
                        continue;
                    }
                    int texture = frameTexture(i, frame);
                    // After frameTexture a slot is never 0; -1 marks a frame that could not be
                    // loaded, and it is skipped on later draws without another read.
                    if (texture > 0) {
                        drawTexture(texture, mStickerVertexBuffer, mStickerTextureBuffer);
                    }
                }
            }
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        return unBindFrameBuffer();
    }

    /**
     * Frame shown after `elapsed` ms; -1 once a non-looping part has played.
     */
    static int frameIndex(DynamicStickerNormalData data, long elapsed) {
        // A part with no frames never shows.
        if (data.frames <= 0) {
            return -1;
        }
        // A duration of 0 or less counts as 1 ms per frame, which avoids a division by zero.
        // Example: with 40 ms per frame and 10 frames, 450 ms gives index 11, shown as frame 1
        // when looping and dropped otherwise.
        long index = elapsed / Math.max(1, data.duration);
        if (index >= data.frames && !data.stickerLooping) {
            return -1;
        }
        return (int) (index % data.frames);
    }

    /**
     * Fills the sticker quad (GL space, triangle strip) for one face; false when the face lacks
     * the landmarks the part names.
     */
    private boolean placeSticker(DynamicStickerNormalData data, OneFace face) {
        float[] p = face.vertexPoints;
        // p holds x,y pairs, so count is the number of landmark points and any index from count up
        // is out of range.
        int count = p.length / 2;
        if (data.centerIndexList == null || data.centerIndexList.length == 0
                || data.startIndex >= count || data.endIndex >= count) {
            return false;
        }
        // aspect is height over width: a 720x1280 output gives about 1.78, and an unknown size
        // falls back to 1.
        float aspect = mOutputWidth > 0 && mOutputHeight > 0 ? mOutputHeight / (float) mOutputWidth : 1f;
        float cx = 0;
        float cy = 0;
        for (int index : data.centerIndexList) {
            if (index >= count) {
                return false;
            }
            cx += p[index * 2];
            cy += p[index * 2 + 1];
        }
        cx /= data.centerIndexList.length;
        cy /= data.centerIndexList.length;
        // work in a square space (y scaled by the aspect) so the sticker keeps its proportions
        float dx = p[data.endIndex * 2] - p[data.startIndex * 2];
        float dy = (p[data.endIndex * 2 + 1] - p[data.startIndex * 2 + 1]) * aspect;
        // Width is baseScale times the start-to-end landmark distance measured in the square
        // space. Example: dx 0.3 and dy 0.4 give a distance of 0.5, and baseScale 2 gives
        // halfWidth 0.5.
        float halfWidth = (float) Math.sqrt(dx * dx + dy * dy) * data.baseScale / 2f;
        // Height follows the frame's pixel proportions: a 200x100 frame gives halfHeight =
        // halfWidth / 2, and a zero width keeps the quad square.
        float halfHeight = data.width > 0 ? halfWidth * data.height / data.width : halfWidth;
        // The angle of the start-to-end line turns the sticker together with the face.
        float angle = (float) Math.atan2(dy, dx);
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        // offsets are in sticker sizes along the face axes
        float ox = data.offsetX * halfWidth * 2f;
        // offsetY is negated, so with no turn a positive value moves the centre towards negative
        // y, which is down in GL space.
        float oy = -data.offsetY * halfHeight * 2f;
        float centerX = cx + ox * cos - oy * sin;
        // The centre's y is moved into the square space before the offset is turned; each corner
        // is divided by aspect again below to return to GL space.
        float centerY = cy * aspect + ox * sin + oy * cos;
        float[] corners = {-halfWidth, -halfHeight, halfWidth, -halfHeight, -halfWidth, halfHeight, halfWidth, halfHeight};
        for (int i = 0; i < 4; i++) {
            float x = corners[i * 2];
            float y = corners[i * 2 + 1];
            float vx = centerX + x * cos - y * sin;
            float vy = (centerY + x * sin + y * cos) / aspect;
            // the input is drawn mirrored, so the sticker position follows
            mStickerVertices[i * 2] = mMirrorX ? -vx : vx;
            mStickerVertices[i * 2 + 1] = mMirrorY ? -vy : vy;
        }
        ((Buffer) mStickerVertexBuffer).position(0);
        // The buffer is rewound before and after put, so drawTexture reads the four new corners
        // from index 0.
        mStickerVertexBuffer.put(mStickerVertices);
        ((Buffer) mStickerVertexBuffer).position(0);
        return true;
    }

    /**
     * A frame is read once from unzipPath/stickerName/stickerName_NNN.png with a three-digit frame
     * number; for example, frame 7 of a part named ear reads ear/ear_007.png.
     */
    private int frameTexture(int part, int frame) {
        int[] textures = mFrameTextures[part];
        if (textures[frame] == 0) {
            DynamicStickerNormalData data = mDynamicSticker.dataList.get(part);
            String path = mDynamicSticker.unzipPath + File.separator + data.stickerName + File.separator
                    + String.format(Locale.US, "%s_%03d.png", data.stickerName, frame);
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                Log.w(TAG, "frameTexture: cannot read " + path);
                textures[frame] = -1;
            } else {
                int id = OpenGLUtils.loadTexture(bitmap, OpenGLUtils.NO_TEXTURE, true);
                // Only a positive id is cached as a texture; a failed upload stores -1, like a
                // failed decode, so the file is not read again.
                textures[frame] = id > 0 ? id : -1;
            }
        }
        return textures[frame];
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each loaded texture is deleted and every slot is reset to 0, so a later draw reloads
        // frames from disk; glDeleteTextures needs the GL context current on this thread.
        for (int[] textures : mFrameTextures) {
            for (int i = 0; i < textures.length; i++) {
                if (textures[i] > 0) {
                    GLES20.glDeleteTextures(1, textures, i);
                }
                textures[i] = 0;
            }
        }
        // The animation clock restarts at the next frame with a face.
        mStartTime = -1;
    }
}
