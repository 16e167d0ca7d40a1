/*
 * Couples a video and an audio encoder to one MediaMuxer through the EncodeCore.MuxerStartListner
 * callbacks. The constructor builds both encoders and the muxer, then starts the encoders; the
 * owner then draws frames and calls drawFrame, startAudioRecord, stopAudioRecord and finally
 * drawFrame(true). Each encoder reports its format to onAddTrack, asks onStartMuxer to start, and
 * passes samples to onWriteData, which only queues them; a LoopTask writer started with the muxer
 * drains the queue. muxerLock guards the muxer and its flags, and finishIfDone runs once, after
 * both stop callbacks, to drain, stop, release and report.
 */
package com.jason.atom2.encoder;

import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import com.jason.atom2.helper.OnHelperListener;
import com.jason.atom2.task.LoopTask;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * Records the GL video (drawn into getEncodeSurface) and the microphone into one MP4. The video
 * (track 0) and audio (track 1) encoders hand their samples here; the muxer starts once both
 * tracks are added, and a writer thread writes the queued samples. When both encoders have
 * stopped, the file is finished and reported: OnHelperListener.onCompletedPath (or onFailed), and
 * the config's listener onCameraEncoerCompleted. A recording stopped without saving is deleted.
 */
public class CameraEncoderCore implements EncodeCore.MuxerStartListner {
    private static final String TAG = "CameraEncoderCore";
    /**
     * Flags the encoders pass to onAddTrack and in MediaMuxerData.trackFlag; they are not muxer
     * track indices.
     */
    private static final int TRACK_VIDEO = 0;
    private static final int TRACK_AUDIO = 1;

    private final EncodeConfig config;
    private final CameraRender.OnDelayRecorderDialogListener dialogListener;
    private final String currentPath;
    private VideoEncodeCore videoEncodeCore;
    private AudioEncodeCore audioEncodeCore;
    private MediaMuxer mediaMuxer;
    private final Object muxerLock = new Object();
    /**
     * A Vector, so each add and remove is synchronized across threads; onWriteData fills it, and
     * the writer and finishIfDone empty it oldest first.
     */
    private final Vector<MediaMuxerData> queueData = new Vector<>();
    private LoopTask writeTask;

    /**
     * Muxer indices returned by addTrack, -1 until each track is added; onStartMuxer waits for
     * both.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean muxerStarted;
    private boolean isVideoDone;
    private boolean isAudioDone;
    /**
     * Set once under muxerLock; from then on new samples are dropped.
     */
    private boolean isFinished;
    private boolean isAudioStarted;
    /**
     * Once set, no sample is written and the muxer is not stopped, so the file ends up deleted.
     */
    private boolean isWriteError;
    /**
     * Written by stopAudioRecord and read by finishIfDone.
     */
    private volatile boolean addMedia = true;
    private volatile OnHelperListener onHelperListener;

    public CameraEncoderCore(EncodeConfig config, CameraRender.OnDelayRecorderDialogListener dialogListener)
            throws Exception {
        this.config = config;
        this.dialogListener = dialogListener;
        this.currentPath = config.mOutputFile.getAbsolutePath();
        // The muxer creates its file at currentPath, so the directory is made first.
        File parent = config.mOutputFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // On any failure the encoders already built are released and the exception is rethrown, so
        // no half-built recorder keeps running.
        try {
            videoEncodeCore = new VideoEncodeCore(config.mWidth, config.mHeight, config.mFrameRate,
                    config.mFrameInterval, config.mBitRate);
            videoEncodeCore.setMuxerListner(this);
            audioEncodeCore = new AudioEncodeCore(config.mAudioSource, config.mAudioSampleRate, false, 1.0f);
            audioEncodeCore.setMuxerListner(this);
            mediaMuxer = new MediaMuxer(currentPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            Log.e(TAG, "CameraEncoderCore: " + e.getMessage());
            if (videoEncodeCore != null) {
                videoEncodeCore.release();
                videoEncodeCore = null;
            }
            if (audioEncodeCore != null) {
                audioEncodeCore.release();
                audioEncodeCore = null;
            }
            throw e;
        }
        // Encoders start only after all three objects exist.
        videoEncodeCore.startRecorder();
        audioEncodeCore.startRecorder();
    }

    /** The surface the frames are drawn into. */
    public Surface getEncodeSurface() {
        return videoEncodeCore.getInputSurface();
    }

    public String getCurrentPath() {
        return currentPath;
    }

    /** Paused samples are dropped; the time line of the file does not include the pause. */
    public void setPause(boolean pause) {
        if (pause) {
            videoEncodeCore.pauseRecorder();
            audioEncodeCore.pauseRecorder();
        } else {
            videoEncodeCore.resumeRecorder();
            audioEncodeCore.resumeRecorder();
        }
    }

    /** Loudness of the last microphone read, in dB. */
    public Double getMICStatus() {
        if (audioEncodeCore == null) {
            return 0d;
        }
        return audioEncodeCore.getMicStatus();
    }

    public void startAudioRecord() {
        // Marks the audio encoder as started, so stopAudioRecord leaves its release to that
        // encoder.
        isAudioStarted = true;
        audioEncodeCore.startRecord();
        if (dialogListener != null) {
            dialogListener.onStartRecorder();
        }
    }

    /**
     * Drains the video encoder into the muxer; with endOfStream the video track ends. Errors are
     * logged, since the caller draws on.
     */
    public void drawFrame(boolean endOfStream) {
        if (videoEncodeCore == null) {
            return;
        }
        try {
            videoEncodeCore.encodeOutputFrame(endOfStream);
        } catch (Exception e) {
            Log.e(TAG, "drawFrame: " + e.getMessage());
            // A failed final drain still counts as the end of video so finishIfDone can run; 0 is
            // then the stop time passed to the audio encoder.
            if (endOfStream) {
                onVideoEncodeStop(0);
            }
        }
    }

    /**
     * Stops the microphone; the file is finished once the audio encoder has drained. addMedia
     * false discards the recording.
     */
    public void stopAudioRecord(boolean addMedia, OnHelperListener onHelperListener) {
        // Stored before the audio stops, so they are in place when finishIfDone reads them.
        this.addMedia = addMedia;
        this.onHelperListener = onHelperListener;
        if (dialogListener != null) {
            dialogListener.onStopRecorder();
            // The waiting dialog appears only when the recording is kept and audio is still left
            // to drain; finishIfDone dismisses it.
            if (addMedia && audioEncodeCore.getRemainingDataSize() > 0) {
                dialogListener.onDialogShow();
            }
        }
        audioEncodeCore.stopRecord();
        if (!isAudioStarted) {
            // No encode thread runs, so release here; it reports onAudioEncodeStop.
            audioEncodeCore.release();
        }
    }

    @Override
    public void onStartMuxer(int count) {
        synchronized (muxerLock) {
            // Each encoder calls this, and it proceeds only once both indices exist; muxerStarted
            // makes the start happen once. For example, if video adds its track first, its call
            // returns with audioTrack still -1, and the audio encoder's later call starts the
            // muxer.
            if (muxerStarted || mediaMuxer == null || videoTrack < 0 || audioTrack < 0) {
                return;
            }
            try {
                mediaMuxer.start();
                muxerStarted = true;
            } catch (Exception e) {
                Log.e(TAG, "onStartMuxer: " + e.getMessage());
                isWriteError = true;
                return;
            }
        }
        // Created outside the lock; each onLoop writes at most one sample, the oldest.
        writeTask = new LoopTask(new LoopTask.Task() {
            @Override
            public void onRun() {
            }

            @Override
            public void onLoop() {
                if (queueData.isEmpty()) {
                    return;
                }
                writeSample(queueData.remove(0));
            }

            @Override
            public void onStop() {
            }
        }).onStart();
    }

    @Override
    public void onAddTrack(MediaFormat format, int videoFlag) {
        synchronized (muxerLock) {
            // A started muxer takes no more tracks, so a late format is logged and dropped.
            if (muxerStarted || mediaMuxer == null) {
                Log.w(TAG, "onAddTrack: muxer already started, track " + videoFlag + " ignored");
                return;
            }
            try {
                if (videoFlag == TRACK_VIDEO) {
                    videoTrack = mediaMuxer.addTrack(format);
                } else {
                    audioTrack = mediaMuxer.addTrack(format);
                }
            } catch (Exception e) {
                Log.e(TAG, "onAddTrack: " + e.getMessage());
                isWriteError = true;
            }
        }
    }

    @Override
    public void onVideoEncodeStop(long pts) {
        synchronized (muxerLock) {
            // Makes a second stop report a no-op.
            if (isVideoDone) {
                return;
            }
            isVideoDone = true;
        }
        // The audio track is stretched to end with the video.
        if (audioEncodeCore != null) {
            audioEncodeCore.setVideoStopTimes(pts);
        }
        finishIfDone();
    }

    @Override
    public void onAudioEncodeStop(long pts) {
        synchronized (muxerLock) {
            if (isAudioDone) {
                return;
            }
            isAudioDone = true;
        }
        finishIfDone();
    }

    @Override
    public void onWriteData(MediaMuxerData data) {
        // Samples queue up even before the muxer starts; writing begins once the writer exists.
        if (isFinished || data == null) {
            return;
        }
        queueData.add(data);
    }

    private void writeSample(MediaMuxerData data) {
        synchronized (muxerLock) {
            if (!muxerStarted || mediaMuxer == null || isWriteError) {
                return;
            }
            // Maps the encoder's flag to the muxer index, so flag 1 writes to audioTrack.
            int track = data.trackFlag == TRACK_VIDEO ? videoTrack : audioTrack;
            try {
                mediaMuxer.writeSampleData(track, ByteBuffer.wrap(data.data), data.bufferInfo);
            } catch (IllegalStateException e) {
                Log.e(TAG, "writeSample: " + e.getMessage());
                isWriteError = true;
                return;
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "writeSample: " + e.getMessage());
                return;
            }
        }
        // Called outside the lock, and only for video samples the muxer accepted.
        if (data.trackFlag == TRACK_VIDEO && config.getCameraEncoerCoreListener() != null) {
            config.getCameraEncoerCoreListener().onCameraEncoerFrame();
        }
    }

    /** Runs once, when both tracks have ended. */
    private void finishIfDone() {
        synchronized (muxerLock) {
            if (!isVideoDone || !isAudioDone || isFinished) {
                return;
            }
            isFinished = true;
        }
        // The writer is stopped first, so only this thread drains the queue below.
        if (writeTask != null) {
            writeTask.onStop();
            writeTask = null;
        }
        // Samples still queued are written before the muxer stops.
        while (!queueData.isEmpty()) {
            writeSample(queueData.remove(0));
        }
        // Becomes true only when the muxer started, no write error occurred and stop succeeded.
        boolean saved = false;
        synchronized (muxerLock) {
            try {
                if (muxerStarted && !isWriteError) {
                    mediaMuxer.stop();
                    saved = true;
                }
            } catch (Exception e) {
                Log.e(TAG, "finish: muxer stop " + e.getMessage());
            }
            try {
                // Released whether or not stop worked; the reference is then cleared.
                mediaMuxer.release();
            } catch (Exception e) {
                Log.e(TAG, "finish: muxer release " + e.getMessage());
            }
            mediaMuxer = null;
            muxerStarted = false;
        }
        if (videoEncodeCore != null) {
            try {
                videoEncodeCore.stopRecord();
            } catch (Exception e) {
                Log.e(TAG, "finish: video stop " + e.getMessage());
            }
            videoEncodeCore.release();
        }
        Log.d(TAG, "finish: saved = " + saved + " , addMedia = " + addMedia + " , " + currentPath);
        OnHelperListener listener = onHelperListener;
        // The file is kept only when it was saved and addMedia is true; otherwise it is deleted,
        // and onFailed is sent only if the recording was meant to be kept. For example,
        // stopAudioRecord(false, l) deletes the file without calling l.
        if (saved && addMedia) {
            if (listener != null) {
                listener.onCompletedPath(currentPath);
            }
        } else {
            File file = new File(currentPath);
            if (file.exists()) {
                file.delete();
            }
            if (addMedia && listener != null) {
                listener.onFailed("video recording failed");
            }
        }
        // The waiting dialog and the config listener hear of every outcome.
        if (dialogListener != null) {
            dialogListener.onDialogDismiss();
        }
        if (config.getCameraEncoerCoreListener() != null) {
            config.getCameraEncoerCoreListener().onCameraEncoerCompleted();
        }
    }

    /** Told when the recording has been finished (saved, failed or discarded) and per video sample. */
    public interface CameraEncoerCoreListener {
        void onCameraEncoerCompleted();

        void onCameraEncoerFrame();
    }
}
