/*
 * Plays a video from the app's raw resources into an OpenGL texture, draws each frame through a
 * filter, reads the drawn frame back into memory, and reports one timing figure. onSurfaceCreated
 * builds the texture, the SurfaceTexture wrapping it and a Surface on top of that.
 * onSurfaceChanged records the size, allocates the readback buffer and starts one decoder thread
 * that renders frames into that Surface. onDrawFrame latches the newest decoded frame and draws
 * it. close sets a volatile flag the decoder loop polls, which ends playback.
 */
package com.jason.Yueme.utils;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Surface;

import com.jason.Yueme.R;
import com.jason.common.filter.GPUImageFilter;
import com.jason.common.utils.OpenGLUtils;
import com.jason.common.utils.TextureRotationUtil;

import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer {

    private static final String TAG = "GLRenderer";

    private FloatBuffer mGLCubeBuffer;
    private FloatBuffer mGLTextureBuffer;

    private GPUImageFilter mFilter;

    private SurfaceTexture surfaceTexture;
    private int textureId;

    private int mOutputWidth;
    private int mOutputHeight;
    private IntBuffer mIntBuffer;

    private Context mContext;
    private Surface mSurface;

    private String videoPath;

    private DataInputStream mInputStream;

    private long loadTime = 0;
    private int loadCount = 0;
    private volatile boolean isStop = false;

    private MediaPlayer mediaPlayer;

    private MediaCodec mCodec;

    private OnSurfaceChangeListener onSurfaceChangeListener;

    private Thread mPlayerThread;

    public GLRenderer(Context context) {
        mContext = context;
        // Direct buffers in native byte order (4 bytes per float) are needed so GL can read the
        // vertex and texture coordinates from native memory. The position is reset to 0 so GL
        // reads from the first coordinate.
        mGLCubeBuffer = ByteBuffer.allocateDirect(OpenGLUtils.CUBE.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mGLCubeBuffer.put(OpenGLUtils.CUBE).position(0);
        mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mGLTextureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs on the GL thread with a current context, so the texture can be created here.
        // mSurface must exist before onSurfaceChanged hands it to the decoder thread.
        textureId = OpenGLUtils.createTextureObj();
        surfaceTexture = new SurfaceTexture(textureId);

        mFilter = new GPUImageFilter();
        mFilter.init();

        mSurface = new Surface(surfaceTexture);

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d(TAG, "onSurfaceChanged: " + width + " , " + height);
        mOutputWidth = width;
        mOutputHeight = height;
        // The readback buffer is reallocated on every size change. For example, 1080x1920 gives
        // 1080*1920*4 = 8,294,400 ints.
        mIntBuffer = IntBuffer.allocate(mOutputWidth * mOutputHeight * 4);
        mFilter.onOutputSizeChanged(width, height);
        // The null check keeps it to one decoder thread for the renderer's lifetime, even when the
        // surface size changes again.
        if (mPlayerThread == null) {
            // 打开封装好的解码类
            mPlayerThread = new Thread(new PlayerRunnable(mSurface));
            mPlayerThread.start();
            isStop = false;
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        try {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            // Must run on the GL thread. It latches the most recent frame the decoder released to
            // the Surface into textureId, so the draw below shows that frame.
            surfaceTexture.updateTexImage();
            mFilter.onDraw(textureId, mGLCubeBuffer, mGLTextureBuffer);

            // Only the glReadPixels call is timed. The first five frames are skipped: loadCount is
            // 6 to 10 after its increment on frames 6 to 10. On frame 11 loadCount is 10 before
            // the increment, so onSave receives the sum of those five samples divided by 5, an
            // average in nanoseconds. onSave is called only on that one frame, because loadCount
            // keeps growing afterwards.
            long currentTime = System.nanoTime();

            GLES20.glReadPixels(0, 0, mOutputWidth, mOutputHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mIntBuffer);
            if (loadCount == 10) {
                if (onSurfaceChangeListener != null) {
                    onSurfaceChangeListener.onSave(loadTime / 5);
                }
            }
            loadCount++;
            if (loadCount > 5) {
                long end = System.nanoTime();
                loadTime += (end - currentTime);
            }

        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * The decoder thread sees the flag at the top of its next loop pass, then stops and releases
     * the codec and extractor.
     */
    public void close() {
        isStop = true;
    }


    /**
     * Decoder loop on its own thread. It feeds compressed samples from the extractor into
     * MediaCodec and releases decoded frames to the Surface, paced by their presentation times.
     */
    private class PlayerRunnable implements Runnable {

        private MediaExtractor mMediaExtractor;
        private MediaCodec mMediaCodec;
        private Surface mSurface;

        public PlayerRunnable(Surface surface) {
            mSurface = surface;
        }

        @Override
        public void run() {
            try {
                mMediaExtractor = new MediaExtractor();

                String path = "android.resource://" + mContext.getPackageName() + "/" + R.raw.lemon;
                mMediaExtractor.setDataSource(mContext, Uri.parse(path), null); //多媒体的分隔器分离出音频/视频流。

                //循环提取各个轨道的数据,并查找出Video类型的轨道。
                for (int i = 0; i < mMediaExtractor.getTrackCount(); i++) {
                    MediaFormat mediaFormat = mMediaExtractor.getTrackFormat(i);
                    String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                    //查找视频轨道
                    if (mime.startsWith("video/")) {
                        mMediaExtractor.selectTrack(i);

                        //连接Codec和Surface
                        mMediaCodec = MediaCodec.createDecoderByType(mime);
                        mMediaCodec.configure(mediaFormat, mSurface, null, 0);
                        break;
                    }

                }
                // With no video track the codec was never created, so the thread returns without
                // starting playback.
                if (mMediaCodec == null) {
                    Log.d(TAG, "dont't find mediaformat info;");
                    return;
                }
                mMediaCodec.start();

                ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
                ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();

                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                long startTime = System.currentTimeMillis();
                // Once end of stream has been queued, no more input is sent. The loop does not end
                // at end of stream; it keeps polling output until close() or an interrupt.
                boolean isEOS = false;
                //未到文件结尾时把数据送入解码器,输出帧按presentationTimeUs的时间显示
                while (!Thread.interrupted() && !isStop) {
                    // input
                    if (!isEOS) {
                        //给定一个时间阈值去等可用的输入缓冲区
                        int index = mMediaCodec.dequeueInputBuffer(10000);
                        if (index >= 0) {
                            ByteBuffer buffer = inputBuffers[index];
                            int sampleSize = mMediaExtractor.readSampleData(buffer, 0);
                            // A negative size means the extractor has no more samples, so an empty
                            // buffer flagged END_OF_STREAM is queued.
                            if (sampleSize < 0) {
                                mMediaCodec.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                isEOS = true;
                            } else {
                                //如果还有数据输入,就添加到输入队列中,然后转到下一帧
                                mMediaCodec.queueInputBuffer(index, 0, sampleSize, mMediaExtractor.getSampleTime(), 0);
                                mMediaExtractor.advance();
                            }
                        }
                    }

                    // output
                    int outIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 10000);

                    switch (outIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            outputBuffers = mMediaCodec.getOutputBuffers();
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            Log.d(TAG, "dequeueOutputBuffer timed out!");
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            MediaFormat mediaFormat = mMediaCodec.getOutputFormat();
                            Log.d(TAG, "New format " + mediaFormat);
                            break;
                        default:
                            ByteBuffer buffer = outputBuffers[outIndex];

                            //延迟显示实现同步按照Frame显示
                            while (bufferInfo.presentationTimeUs / 1000 > System.currentTimeMillis() - startTime) {
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }

                            //比如渲染图片或者数据等
                            mMediaCodec.releaseOutputBuffer(outIndex, true);
                            break;

                    }
                }
                Log.d(TAG, "run: mMediaCodec.stop();");
                // Reached only after the loop ends through close() or an interrupt. An exception
                // skips it and is only printed.
                mMediaCodec.stop();
                mMediaCodec.release();

                mMediaExtractor.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * onSave receives the average readback time in nanoseconds computed in onDrawFrame.
     */
    public interface OnSurfaceChangeListener {
        void onSave(long time);
    }

    public void setOnSurfaceChangeListener(OnSurfaceChangeListener listener) {
        onSurfaceChangeListener = listener;
    }
}
