/*
 * Plays a local media file on two worker threads. The video thread feeds extractor samples into a
 * MediaCodec decoder that renders onto a Surface backed by a SurfaceTexture. The audio thread
 * reads compressed audio samples and hands them to the listener without decoding them. Callers set
 * the path, call initVideoCodec with the video track format, then call startCode; pauseCode and
 * resumeCode toggle isPlaying, and stopCode raises the stop flags. Under codeLock, whichever
 * thread finishes second calls stopCode, clearing the path and leaving both end flags true for the
 * next start.
 */
package com.jason.atom2.squeeze;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.jason.atom2.filter.OpenGLUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 功能：解码
 */

public class CodeDecoderUtils extends Code {
    private static final String TAG = "CodeDecoderUtils";

    /**
     * 解码的回调接口
     */
    private OnCodeDecoderListener onCodeDecoderListener;


    private VideoThread mVideoThread;
    private AudioThread mAudioThread;




    private MediaCodec mVideoCodec;

    private MediaExtractor mVideoExtractor;


    private Surface surface;
    private SurfaceTexture surfaceTexture;


    /**
     * Both end flags start true so that the first startCode passes its checks.
     */
    public CodeDecoderUtils(Context mContext, OnCodeDecoderListener onCodeDecoderListener) {
        this.mContext = mContext;
        this.onCodeDecoderListener = onCodeDecoderListener;

        videoEnd = true;
        audioEnd = true;
    }


    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }


    /**
     * Must run before startCode, because VideoThread ends early when no codec exists and nulls the
     * codec when it finishes, so each run needs a fresh call. Exceptions are only printed.
     */
    public void initVideoCodec(String mime, MediaFormat format) {
        try {
            //配置mediacodec
            mVideoCodec = MediaCodec.createDecoderByType(mime);
            // externaloes
            int videoTextureId = OpenGLUtils.createTextureObj();
            // The decoder renders into this SurfaceTexture through the Surface wrapped around it
            // below.
            surfaceTexture = new SurfaceTexture(videoTextureId);

            surface = new Surface(surfaceTexture);
            mVideoCodec.configure(format, surface, null, 0);
            mVideoCodec.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 开始解码
     *
     */
    public void startCode() throws IllegalStateException, IOException {
        if (!videoEnd) {
            throw new IllegalStateException("video thread is start!");
        }
        if (!audioEnd) {
            throw new IllegalStateException("audio thread is start!");
        }
        // The flags are reset before the threads start; otherwise a previous stopCode would make
        // both loops exit on their first pass.
        isRequestStop = false;
        isPlaying = true;
        videoEnd = false;
        audioEnd = false;
        mVideoThread = new VideoThread();
        mVideoThread.start();

        mAudioThread = new AudioThread();
        mAudioThread.start();
    }

    /**
     * Nothing is released: both loops keep spinning on continue until isPlaying turns true again.
     */
    public void pauseCode() {
        isPlaying = false;
    }

    public void resumeCode() {
        isPlaying = true;
    }

    /**
     * Forcing the EOS flags stops further input feeding. Clearing videoPath means a new run needs
     * setVideoPath again, and an AudioThread started with no path completes at once.
     */
    public void stopCode() {
        videoPath = null;
        isRequestStop = true;
        isPlaying = false;
        isVieoEOS = true;
        isAudioEOS = true;
    }

    /**
     * Redirects rendering of later frames; does nothing when no codec is configured.
     */
    public void setOutputSurface(Surface surface) {
        if (mVideoCodec != null) {
            mVideoCodec.setOutputSurface(surface);
        }
    }


    private class VideoThread extends Thread {

        private long videoTime;

        @Override
        public void run() {
            try {
                videoEnd = false;
                mVideoExtractor = new MediaExtractor();
                if (onCodeDecoderListener != null) {
                    // Video start is reported with a null format, while audio passes its track
                    // format.
                    onCodeDecoderListener.onDecoderStart(CODE_FLAG_VIDEO, null);
                }
                mVideoExtractor.setDataSource(videoPath);
                videoTime = System.currentTimeMillis();
                // Selects only the first track whose MIME starts with "video/"; later video tracks
                // are ignored.
                for (int i = 0; i < mVideoExtractor.getTrackCount(); ++i) {
                    MediaFormat trackFormat = mVideoExtractor.getTrackFormat(i);
                    String mime = trackFormat.getString(MediaFormat.KEY_MIME);
                    if (mime.startsWith("video/")) {
                        mVideoExtractor.selectTrack(i);
                        break;
                    }
                }
                // Returning here still runs the finally block, which releases the extractor and
                // reports completion.
                if (null == mVideoCodec) {
                    Log.d(TAG, "VideoThread run: null == mVideoCodec");
                    return;
                }
                Log.d(TAG, "run: mVideoExtractor.getCachedDuration() = " + mVideoExtractor.getCachedDuration());
                // Buffer arrays are indexed by the indexes that dequeueInputBuffer and
                // dequeueOutputBuffer return.
                ByteBuffer[] videoInputBuffers = mVideoCodec.getInputBuffers();
                ByteBuffer[] videoOutputBuffers = mVideoCodec.getOutputBuffers();
                isVieoEOS = false;
                // start decoder
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                long startMs = System.currentTimeMillis();
                while (!Thread.interrupted()) {
                    if (isRequestStop) {
                        Log.e(TAG, "VideoThread run: isRequestStop = " + isRequestStop);
                        break;
                    }
                    // While paused the thread busy-loops without sleeping.
                    if (!isPlaying) continue;

                    //向解码器注入数据
                    if (!isVieoEOS) {
                        // throttle the decoder input
                        sleep(20);
                        // Returns true once the end-of-stream buffer has been queued; from then on
                        // only output is drained until the EOS flag appears on an output buffer.
                        isVieoEOS = putBufferToDecoder(mVideoExtractor, mVideoCodec, videoInputBuffers);
                    }
                    int outputBufIndex = mVideoCodec.dequeueOutputBuffer(info, CODE_TIMEOUT);
                    switch (outputBufIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            videoOutputBuffers = mVideoCodec.getOutputBuffers();
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            MediaFormat format = mVideoCodec.getOutputFormat();
                            Log.d(TAG, "VideoThread New format " + mVideoCodec.getOutputFormat());
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            Log.d(TAG, "VideoThread dequeueOutputBuffer timed out!");
                            break;
                        default:
                            Log.d(TAG, "run: doOutput 1111111111111");
                            // Passing true renders the frame to the surface before the buffer is
                            // returned; the listener then gets only the timestamp.
                            mVideoCodec.releaseOutputBuffer(outputBufIndex, true);

                            if (onCodeDecoderListener != null) {
                                // The buffer carrying the end-of-stream flag is not reported as a
                                // frame.
                                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                                    onCodeDecoderListener.onDecoderVideoFrame(CODE_FLAG_VIDEO,
                                            new CodeData(null, info.presentationTimeUs));
                                }
                            }
                            break;
                    }

                    // All decoded frames have been rendered, we can stop playing now
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.v(TAG, "VideoThread buffer stream end");
                        break;
                    }
                }
                Log.d(TAG, "VideoThread end time run: " + (System.currentTimeMillis() - videoTime) / 1000);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // stop() can throw if the codec was never started, so it is wrapped; the codec is
                // released anyway and nulled so that the next run needs initVideoCodec again.
                if (mVideoCodec != null) {
                    try {
                        mVideoCodec.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mVideoCodec.release();
                    mVideoCodec = null;
                }
                mVideoExtractor.release();
                completed();
            }
        }

        /**
         * If audio has already finished (audioEnd true), this second finisher calls stopCode;
         * otherwise only videoEnd is set and the audio thread's completed() will stop instead.
         */
        void completed() {
            synchronized (codeLock) {
                if (audioEnd) {
                    stopCode();
                }
                videoEnd = true;
                if (onCodeDecoderListener != null) {
                    onCodeDecoderListener.onDecoderCompleted(CODE_FLAG_VIDEO);
                }
            }
        }
    }


    /**
     * 音频读取线程
     */
    private class AudioThread extends Thread {
        //音频输出器
        private AudioTrack audioTrack;
        private MediaFormat mMediaFormat;
        private int maxInputSize;
        private int audioInputBufferSize;
        private CodeData codeData;

        @Override
        public void run() {
            audioEnd = false;
            maxInputSize = 0;
            MediaExtractor mExtractor = new MediaExtractor();
            try {
                //audio
                if(videoPath==null||videoPath.isEmpty()){
                    mExtractor.release();
                    completed();
                    return;
                }
                mExtractor.setDataSource(videoPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            int audioCnt = mExtractor.getTrackCount();
            for (int i = 0; i < audioCnt; i++) {
                MediaFormat format = mExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Only the first audio track is selected.
                if (mime.startsWith("audio/")) {
                    mMediaFormat = format;
                    mExtractor.selectTrack(i);
                    int audioChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    // The AudioTrack minimum size for 16-bit PCM gives a default of four times
                    // that value, which KEY_MAX_INPUT_SIZE replaces when the format has it.
                    int minBufferSize = AudioTrack.getMinBufferSize(format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                            audioChannels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                            AudioFormat.ENCODING_PCM_16BIT);
                    maxInputSize = minBufferSize * 4;
                    try {
                        maxInputSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Uses four times the minimum when the minimum is positive, otherwise
                    // maxInputSize, then rounds down to whole 16-bit frames: a stereo stream
                    // (4-byte frames) with a fallback of 5001 gives 5000.
                    audioInputBufferSize = (minBufferSize > 0) ? minBufferSize * 4 : maxInputSize;

                    int frameSizeInBytes = audioChannels * 2;
                    audioInputBufferSize = (audioInputBufferSize / frameSizeInBytes) * frameSizeInBytes;
                    Log.d(TAG, "AudioThread_run: minBufferSize = " + minBufferSize + " , maxInputSize = " + maxInputSize + " , audioInputBufferSize = " + audioInputBufferSize + " , mime = " + mime);
                    break;
                }
            }
            // A file with no audio track completes right away without calling onDecoderStart for
            // audio.
            if (null == mMediaFormat) {
                Log.e(TAG, "AudioThread run: mMediaFormat == null");
                mExtractor.release();
                completed();
                return;
            }

            if (onCodeDecoderListener != null) {
                onCodeDecoderListener.onDecoderStart(CODE_FLAG_AUDIO, mMediaFormat);
            }

            // The read buffer holds one sample of up to maxInputSize bytes, or 5120 bytes when no
            // size was found.
            ByteBuffer audioByteBuffer = ByteBuffer.allocate(maxInputSize == 0 ? 5 * 1024 : maxInputSize);
            while (!Thread.interrupted()) {
                if (isRequestStop) {
                    Log.e(TAG, "AudioThread run: isRequestStop = " + isRequestStop);
                    break;
                }
                if (!isPlaying) continue;

                try {
                    // Samples stay compressed. A return of zero or less, which includes -1 at the
                    // end of the track, ends the loop.
                    int sampleSize = mExtractor.readSampleData(audioByteBuffer, 0);
                    if (sampleSize > 0) {
                        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                        // Offset 0, the sample's size, its extractor timestamp in microseconds,
                        // and no flags.
                        info.set(0, sampleSize, mExtractor.getSampleTime(), 0);
                        // Rewinds so that get copies exactly sampleSize bytes starting at offset
                        // 0.
                        audioByteBuffer.position(0);
                        byte[] data = new byte[sampleSize];
                        audioByteBuffer.get(data);
                        MediaMuxerData mediaMuxerData = new MediaMuxerData(info,CODE_FLAG_AUDIO,data);
                        if (onCodeDecoderListener != null) {
                            // The listener applies back-pressure: -1 stops reading, and a value
                            // such as 1500 (above 1000) pauses this thread 30 ms before it
                            // advances.
                            int delyed=onCodeDecoderListener.onDecoderAudioFrame(mediaMuxerData);
                            if(delyed==-1){
                                break;
                            }
                            if(delyed>1000){
                                sleep(30);
                            }
                        }
                        mExtractor.advance();
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "AudioThread run: e.getMessage() = " + e.getMessage());
                    break;
                }
            }
            mExtractor.release();
            completed();
        }

        /**
         * Mirror of the video thread's completed(): the thread that finishes second calls stopCode
         * before setting its own end flag.
         */
        void completed() {
            synchronized (codeLock) {
                if (videoEnd) {
                    stopCode();
                }
                audioEnd = true;
                if (onCodeDecoderListener != null) {
                    onCodeDecoderListener.onDecoderCompleted(CODE_FLAG_AUDIO);
                }
            }
        }
    }



    /**
     * Queues at most one sample per call, waiting up to TIMEOUT_US for a free input buffer and
     * returning false if none comes. When the extractor has no more data it queues an empty buffer
     * flagged END_OF_STREAM and returns true; otherwise it queues the sample with its timestamp
     * and advances the extractor.
     */
    private boolean putBufferToDecoder(MediaExtractor mExtractor, MediaCodec mediaCodec, ByteBuffer[] byteBuffers) {
        boolean isEOS = false;
        int inputBufIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_US);
        if (inputBufIndex >= 0) {
            int sampleSize = mExtractor.readSampleData(byteBuffers[inputBufIndex], 0);
            if (sampleSize < 0) {
                mediaCodec.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                isEOS = true;
            } else {
                mediaCodec.queueInputBuffer(inputBufIndex, 0, sampleSize, mExtractor.getSampleTime(), 0);
                mExtractor.advance();
            }
        }
        return isEOS;
    }

}
