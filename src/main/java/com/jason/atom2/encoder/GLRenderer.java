/*
 * Decodes the bundled raw video onto a SurfaceTexture and draws each frame through a
 * GPUImageFilter, timing the pixel readback. onSurfaceCreated builds the texture, the
 * SurfaceTexture and the Surface the decoder renders into. onSurfaceChanged sizes the output and
 * starts one decoder thread. onDrawFrame latches the newest decoded frame, draws it and reads it
 * back. The decoder thread and the GL thread share the surface and the isStop flag, which close
 * sets to end decoding.
 */
package com.jason.atom2.encoder;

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

import com.jason.atom2.R;
import com.jason.atom2.filter.GPUImageFilter;
import com.jason.atom2.filter.OpenGLUtils;
import com.jason.atom2.filter.TextureRotationUtil;

import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer {

    private static final String TAG = "GLRenderer";
    private FloatBuffer mGLCubeBuffer, mGLTextureBuffer;
    private IntBuffer mIntBuffer;

    private int mOutputWidth, mOutputHeight;

    private Context mContext;
    private GPUImageFilter mFilter;

    private SurfaceTexture surfaceTexture;
    private int textureId;


    private long loadTime = 0;
    private int loadCount = 0;

    private String videoPath;
    private MediaPlayer mediaPlayer;
    private Surface mSurface;
    private DataInputStream mInputStream;


    public GLRenderer(Context context) {
        mContext = context;
        // Direct buffers in native byte order, 4 bytes per float, because GL reads vertex data
        // from native memory; position(0) rewinds after the put so drawing starts at the first
        // coordinate.
        mGLCubeBuffer = ByteBuffer.allocateDirect(OpenGLUtils.CUBE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mGLCubeBuffer.put(OpenGLUtils.CUBE).position(0);

        mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mGLTextureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs on the GL thread with a current context, so the texture exists before the
        // SurfaceTexture and Surface wrap it; mSurface must be set here before onSurfaceChanged
        // hands it to the decoder.
        textureId = OpenGLUtils.createTextureObj();
        surfaceTexture = new SurfaceTexture(textureId);

        mFilter = new GPUImageFilter();
        mFilter.init();

        mSurface = new Surface(surfaceTexture);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d(TAG, "onSurfaceChanged: "+width + " , "+height);
        mOutputWidth = width;
        mOutputHeight = height;
        mIntBuffer = IntBuffer.allocate(mOutputWidth * mOutputHeight * 4);

        mFilter.onOutputSizeChanged(width, height);

        // The null check starts the decoder thread once, even if the surface is resized again.
        if(mPlayerThread == null) {
            mPlayerThread = new Thread(new PlayerRunnable(mSurface));
            mPlayerThread.start();
            isStop = false;
        }
    }

    private volatile boolean isStop = false;
    @Override
    public void onDrawFrame(GL10 gl) {

        try{

            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            // Latches the frame the decoder last released to mSurface into textureId; it must run
            // on this GL thread before drawing.
            surfaceTexture.updateTexImage();
            mFilter.onDraw(textureId, mGLCubeBuffer, mGLTextureBuffer);
            long t = System.nanoTime();
            GLES20.glReadPixels(0, 0, mOutputWidth, mOutputHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mIntBuffer);
            // Each frame checks, then increments loadCount, then adds the readback time once
            // loadCount exceeds 5. Frames six to ten therefore add five samples, and the eleventh
            // frame reports their average in nanoseconds; the report fires only on that frame.
            if(loadCount == 10) {
                OnSurfaceChangeListener listener = this.onSurfaceChangeListener;
                if(listener != null)
                    listener.onSave(loadTime / 5);
            }
            loadCount++;
            if(loadCount > 5)
                loadTime += System.nanoTime()-t;
        }catch (RuntimeException e) {
            // A runtime error from the update, draw or readback is only printed, so that frame is
            // skipped and rendering continues.
            e.printStackTrace();
        }

    }

    private MediaCodec mCodec;
    private Thread mPlayerThread;

    private class PlayerRunnable implements Runnable  {

        private Surface mSurface;
        private MediaExtractor mMediaExtractor;
        private MediaCodec mMediaCodec;

        public PlayerRunnable(Surface surface) {
            mSurface = surface;
        }

        @Override
        public void run() {
            try{
                mMediaExtractor = new MediaExtractor();
                // Reads the raw video resource through an android.resource URI; the first track
                // whose MIME type starts with video/ is selected and its decoder is configured to
                // output to the surface.
                String path = "android.resource://"+mContext.getPackageName()+"/"+R.raw.video;
                mMediaExtractor.setDataSource(mContext, Uri.parse(path), null);
                int count = mMediaExtractor.getTrackCount();
                for(int i=0; i<count; i++) {
                    MediaFormat format = mMediaExtractor.getTrackFormat(i);
                    String mineType = format.getString(MediaFormat.KEY_MIME);
                    if(mineType.startsWith("video/")) {
                        mMediaExtractor.selectTrack(i);
                        mMediaCodec = MediaCodec.createDecoderByType(mineType);
                        mMediaCodec.configure(format, mSurface, null, 0);
                        break;
                    }
                }

                // With no video track the decoder stays null, so the thread ends without starting
                // anything.
                if(mMediaCodec == null) {
                    Log.d(TAG, "dont't find mediaformat info;");
                    return;
                }

                mMediaCodec.start();

                ByteBuffer[] inputBuffer  = mMediaCodec.getInputBuffers();
                ByteBuffer[] outputBuffer = mMediaCodec.getOutputBuffers();

                //用来标记解码是否完成
                boolean isFinish = false;
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

                //开始解码
                long startWhen = System.currentTimeMillis();
                while(!Thread.interrupted() && !isStop) {

                    if(!isFinish) {

                        // Waits up to 10 ms (the timeout is in microseconds) for a free input
                        // buffer; once end of stream is queued, isFinish stops feeding input while
                        // output keeps draining.
                        int inputBufferIndex = mMediaCodec.dequeueInputBuffer(10*1000);
                        if(inputBufferIndex >= 0) {

                            ByteBuffer byteBuffer = inputBuffer[inputBufferIndex];
                            int sampleCount = mMediaExtractor.readSampleData(byteBuffer, 0);

                            // An empty buffer flagged END_OF_STREAM tells the decoder to flush
                            // what it holds.
                            if(sampleCount < 0) {
                                //没有数据可读，解码结束
                                mMediaCodec.queueInputBuffer(inputBufferIndex, 0, 0,0,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                isFinish = true;
                            }else {
                                mMediaCodec.queueInputBuffer(inputBufferIndex, 0, sampleCount, mMediaExtractor.getSampleTime(), 0);
                                mMediaExtractor.advance();
                            }
                        }

                    }

                    int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 10*1000);
                    // Output buffers are refetched on INFO_OUTPUT_BUFFERS_CHANGED; format changes
                    // and timeouts are only logged, and the loop ends only through isStop or
                    // interruption.
                    if(outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        outputBuffer = mMediaCodec.getOutputBuffers();
                    }else if(outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        Log.d(TAG, "New format " + mMediaCodec.getOutputFormat());
                    }else if(outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        Log.d(TAG, "dequeueOutputBuffer timed out!");
                    }else {

                        ByteBuffer byteBuffer = outputBuffer[outputBufferIndex];

                        // 按帧的显示时间等待，保持原速播放
                        while(bufferInfo.presentationTimeUs/1000 > System.currentTimeMillis()-startWhen) {

                            try{
                                Thread.sleep(10);
                            }catch (InterruptedException e){
                                e.printStackTrace();
                                break;
                            }

                        }

                        // Passing true renders the buffer to mSurface, giving the SurfaceTexture a
                        // new frame that onDrawFrame later latches.
                        mMediaCodec.releaseOutputBuffer(outputBufferIndex, true);

                    }
                }

                Log.d(TAG, "run: mMediaCodec.stop();");

                // Reached after the loop exits; an exception earlier skips these releases and is
                // only printed.
                mMediaCodec.stop();
                mMediaCodec.release();
                mMediaExtractor.release();

            }catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void close() {
        // Only signals the decoder loop, which sees it at its next iteration; it does not wait for
        // the thread.
        isStop = true;
    }

    public void setOnSurfaceChangeListener(OnSurfaceChangeListener listener) {
        this.onSurfaceChangeListener = listener;
    }

    private OnSurfaceChangeListener onSurfaceChangeListener;

    public interface OnSurfaceChangeListener {
        void onSave(long consumeTime);
    }

}
