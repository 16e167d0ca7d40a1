/*
 * Turns encoded video and audio samples into an MP4 file through MediaMuxer. prepare opens the
 * muxer with a rotation hint and creates two listener objects, exposed through getVideoListener
 * and getAudioListener; their frame callbacks re-stamp and queue samples, and the muxer starts
 * once every expected track is added, after which a LoopTask drains the queue. When both tracks
 * report stop, stopMuxer writes what is left, stops and releases the muxer and reports completion;
 * a write or track failure reaches the same path through stopFromError. Queue draining, writing,
 * stopping and the pause-adjusted clock share this object's lock.
 */
package com.jason.atom2.encoder.yuv;

import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.jason.atom2.encoder.ncnn_thread.NCNNThread;
import com.jason.atom2.task.LoopTask;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Vector;

public class CodeMediaMux extends CodeBase {
    private static final String TAG = "CodeMediaMuxer";
    private MediaMuxer mediaMuxer;

    private MyVideoListener myVideoListener;
    private MyAudioListener myAudioListener;
    private OnCodeMediaMuxListener onCodeMediaMuxListener;

    private int videoTrack;
    private int audioTrack;
    private String currentPath;
    /**
     * Track-ready flags decide when the muxer starts; the done flags must both be true before
     * stopMuxer does anything.
     */
    private boolean muxerStarted, isStopFromError, isVideoTrackReady, isAudioTrackReady;
    private boolean isVideoRecordDone, isAudioRecordDone;
    private long presentationTimeUs = 0;
    private LoopTask writeTask;
    //录制帧数，默认是30帧
    private int frame = 30;
    private boolean hasAudio = true;

    /**
     * Must run before the listener getters, which return null until then. With createMediaCodec
     * false no muxer exists, so every track and frame callback returns early and nothing is
     * written.
     */
    public void prepare(String path, boolean createMediaCodec, boolean hasAudio, OnCodeMediaMuxListener onCodeMediaMuxListener) throws Exception {
        this.currentPath = path;
        this.onCodeMediaMuxListener = onCodeMediaMuxListener;
        this.hasAudio = hasAudio;
        if (createMediaCodec) {
            mediaMuxer = new MediaMuxer(currentPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            final int degree = NCNNThread.getInstance().getCurrentDegrees();
            int orientation;
            // Maps the current degrees to (degrees + 90) mod 360 for right angles: 0→90, 90→180,
            // 270→0, and 180 or any other value →270.
            switch (degree) {
                case 0:
                    orientation = 90;
                    break;
                case 90:
                    orientation = 180;
                    break;
                case 270:
                    orientation = 0;
                    break;
                default:
                    orientation = 270;
                    break;
            }
            mediaMuxer.setOrientationHint(orientation);
        }
        myVideoListener = new MyVideoListener();
        myAudioListener = new MyAudioListener();
    }

    /**
     * Resets the pause offset and the last timestamp so the clock in getTimeUs restarts, and stops
     * any earlier write task before making a new one.
     */
    private void startWriteTask() {
        tempTime = 0L;
        prevOutputPTSUs = 0L;
        if (writeTask != null) {
            writeTask.onStop();
            writeTask = null;
        }
        writeTask = new LoopTask(new LoopTask.Task() {
            MediaMuxData data = null;

            @Override
            public void onRun() {

            }

            @Override
            public void onLoop() {
                // Holds the same monitor as writeSample, stopMuxer and getTimeUs, so a dequeue and
                // write never interleave with stopMuxer's final drain; each call writes at most
                // one sample.
                synchronized (CodeMediaMux.this) {
                    if (queueData.size() < 1) return;
                    data = queueData.remove(0);
                    writeSample(data);
                }
                data = null;
            }

            @Override
            public void onStop() {

            }
        }).onStart();
        if (onCodeMediaMuxListener != null) {
            onCodeMediaMuxListener.onMediaMuxStart();
        }
    }

    /**
     * 写音视频到封装器
     */
    private synchronized void writeSample(MediaMuxData mediaMuxData) {
        // Samples arriving after an error, before the muxer starts or after it stops are dropped.
        if (mediaMuxer == null || isStopFromError) return;
        if (!muxerStarted) return;
        // Any flag other than CODE_FLAG_AUDIO goes to the video track.
        int index = (mediaMuxData.code_flag == CODE_FLAG_AUDIO) ? audioTrack : videoTrack;
        ByteBuffer byteBuffer = ByteBuffer.wrap(mediaMuxData.data);
        try {
            mediaMuxer.writeSampleData(index, byteBuffer, mediaMuxData.bufferInfo);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            byteBuffer.clear();
            // An IllegalStateException from the muxer ends the recording; an
            // IllegalArgumentException below only skips this sample.
            stopFromError();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            byteBuffer.clear();
            // Drops the reference to the sample bytes once written or rejected.
            mediaMuxData.data = null;
        }
    }

    /**
     * 停止录制
     */
    private synchronized void stopMuxer() {
        Log.e(TAG, "stopMuxer : -----------writeTask = " +writeTask + " , " + isVideoRecordDone + " , " + isAudioRecordDone + " , " + currentPath);
        // writeTask is non-null only after the muxer started, so this runs at most once per start.
        // A muxer that never started is released without being stopped. Samples still queued are
        // written first, unless stopping after an error.
        if (isVideoRecordDone && isAudioRecordDone && writeTask != null) {
            Log.d(TAG, "stopMuxer: " + new File(currentPath).exists() + " , " + new File(currentPath).length());
            writeTask.onStop();
            writeTask = null;
            while (!isStopFromError && !queueData.isEmpty()) {
                writeSample(queueData.remove(0));
            }
            try {
                // MediaMuxer.stop can throw IllegalStateException, for example when nothing was
                // written; it is caught so release still runs.
                mediaMuxer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mediaMuxer.release();
            mediaMuxer = null;
            if (onCodeMediaMuxListener != null) onCodeMediaMuxListener.onMediaMuxCompleted(currentPath);
            queueData.clear();
        } else if (isVideoRecordDone && isAudioRecordDone && mediaMuxer != null && !muxerStarted) {
            mediaMuxer.release();
            mediaMuxer = null;
        }
    }

    /**
     * 录制过程发生异常，取消录制
     */
    private void stopFromError() {
        Log.e(TAG, "stopFromError: ----- start");
        if (isStopFromError) {
            Log.e(TAG, "stopFromError: isStopFromError = true");
            return;
        }
        // Runs while the caller may hold this object's lock (from writeSample); the lock is
        // reentrant, so the nested stopMuxer call proceeds, and its drain loop halts because the
        // error flag is set.
        if (onCodeMediaMuxListener != null) onCodeMediaMuxListener.onMediaMuxError();
        isStopFromError = true;
        // Marks both tracks done so stopMuxer proceeds; the error flag makes writeSample reject further samples.
        isVideoRecordDone = true;
        isAudioRecordDone = true;
        stopMuxer();
        Log.e(TAG, "stopFromError: ----- end");
    }

    //***************************停暂****************************//

    private boolean ispause = false;
    private long prevOutputPTSUs = 0;
    /*暂停的时间*/
    private long pauseTime = 0;
    /*暂停状态延续的时间*/
    private long tempTime = 0;


    /**
     * 是否暂停
     */
    public void setPause(boolean pause) {
        // Pausing records the start time in microseconds; resuming adds the elapsed pause to
        // tempTime. A resume with pauseTime still 0 adds nothing.
        this.ispause = pause;
        if (pause) {
            pauseTime = System.nanoTime() / 1000;//开启暂停
        } else {
            if (pauseTime != 0) {//关闭暂停
                tempTime += System.nanoTime() / 1000 - pauseTime;
                Log.d(TAG, "setLiveStreamPause: tempTime = " + tempTime + " , pauseTime = " + pauseTime);
            }
        }
    }

    /**
     * 音视频同步
     */
    private synchronized long getTimeUs() {
        // The timestamp is now in microseconds minus an offset: tempTime, or pauseTime while
        // tempTime is 0.
        long curTime = tempTime;
        if (curTime == 0) {
            curTime = pauseTime;
        }
        long result = System.nanoTime() / 1000 - curTime;
        // Keeps timestamps increasing: with frame = 30 the step is 1000000 / 30 = 33333, so if now
        // gives 5,000,000 after a previous 5,010,000, the result becomes 5,010,000 + 33333 =
        // 5,043,333.
        if (result - prevOutputPTSUs < 0) {
            result += prevOutputPTSUs - result + 1000000 / frame;
        }
        prevOutputPTSUs = result;
        return result;
    }

    //***************************数据缓存****************************//

    private Vector<MediaMuxData> queueData = new Vector<>();

    /**
     * 获取视频编译结果
     */
    public  OnCodeVideoListener getVideoListener() {
        return myVideoListener;
    }

    /**
     * 获取音频编译结果
     */
    public OnCodeAudioListener getAudioListener() {
        return myAudioListener;
    }

    /**
     * 获取当前存储路径
     */
    public String getCurrentPath() {
        return currentPath;
    }

    //***************************Listener****************************//

    /**
     * 实现音频编译
     */
    private class MyAudioListener implements OnCodeAudioListener {
        @Override
        public void onAudioEncodeStop(long audioTimeUs) {
            isAudioRecordDone = true;
            stopMuxer();
        }

        @Override
        public void onAudioTrackReady(MediaFormat audioFormat, int sampleRate) {
            Log.d(TAG, "onAudioTrackReady: mediaMuxer = " + mediaMuxer + " , muxerStarted = " + muxerStarted);
            // Tracks can only be added before the muxer starts, so late or repeated calls are
            // ignored.
            if (mediaMuxer == null || muxerStarted) return;
            try {
                audioTrack = mediaMuxer.addTrack(audioFormat);
                isAudioTrackReady = true;
                // Whichever of the two tracks is added second starts the muxer and the write task.
                if (isVideoTrackReady) {
                    mediaMuxer.start();
                    muxerStarted = true;
                    startWriteTask();
                }
            } catch (Exception e) {
                e.printStackTrace();
                stopFromError();
            }
        }

        @Override
        public void onAudioFrame(MediaMuxData mediaMuxData) {
            if (mediaMuxer == null) return;
            // Re-stamped on the shared pause-adjusted clock. Like the video callback, this
            // callback drops frames while there is no muxer.
            mediaMuxData.bufferInfo.presentationTimeUs = getTimeUs();
            queueData.add(mediaMuxData);
        }
    }

    /**
     * 实现视频编译
     */
    private class MyVideoListener implements OnCodeVideoListener {
        @Override
        public void onVideoEncodeStop(long videoTimeUs) {
            // Without audio, the audio side is marked done here so stopMuxer's both-done check can
            // pass.
            if (!hasAudio) {
                isAudioRecordDone = true;
            }
            isVideoRecordDone = true;
            stopMuxer();
        }

        @Override
        public void onVideoTrackReady(MediaFormat videoFormat, int videoIndex) {
            Log.d(TAG, "onVideoTrackReady: muxerStarted = " + muxerStarted+ " , mediaMuxer = " + mediaMuxer);
            if (mediaMuxer == null || muxerStarted) return;
            try {
                videoTrack = mediaMuxer.addTrack(videoFormat);
                isVideoTrackReady = true;
                // Without audio, the muxer starts as soon as the video track is added.
                if (!hasAudio) {
                    mediaMuxer.start();
                    muxerStarted = true;
                    startWriteTask();
                } else if (isAudioTrackReady) {
                    mediaMuxer.start();
                    muxerStarted = true;
                    startWriteTask();
                }
            } catch (Exception e) {
                e.printStackTrace();
                stopFromError();
            }
        }

        @Override
        public void onVideoFrame(MediaMuxData mediaMuxData) {
            if (mediaMuxer == null) return;
            // Without audio, the encoder's own timestamp is kept.
            if (hasAudio) {//有音频时，视频与音频使用同一时间基准
                mediaMuxData.bufferInfo.presentationTimeUs = getTimeUs();
            }
            queueData.add(mediaMuxData);
        }
    }
}
