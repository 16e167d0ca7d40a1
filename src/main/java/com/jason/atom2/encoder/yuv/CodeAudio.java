/*
 * Records stereo PCM through the shared CodeAudioRecord and encodes it to AAC with a MediaCodec on
 * its own thread, passing each encoded chunk and the output format to an OnCodeAudioListener. The
 * recording callback feeds a bounded queue, and the encoding thread drains it through frameEncode,
 * one input chunk per pass. Call order is prepare, then startRecord, then stopRecord. After
 * stopRecord, the encoding thread waits until the queue is empty, queues end of stream, and stops
 * once the codec returns the end-of-stream flag; it then calls release, which frees the codec.
 * Output timestamps advance by a fixed per-frame step instead of using codec timestamps.
 */
package com.jason.atom2.encoder.yuv;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import com.jason.atom2.task.LoopTask;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

public class CodeAudio extends CodeBase {
    private static final String TAG = "CodeAudio";
    private MediaCodec encoder;

    private static final String AUDIO_MIME = "audio/mp4a-latm";

    private static final int FRAMES_PER_BUFFER = 25;
    private static final int ACC_SAMPLE_PER_FRAME = 1024;
    /**
     * One second in nanoseconds; the window over which output buffers are counted in frameEncode.
     */
    private static final long FRAME_TIME = 1000000000L;
    private boolean recordStarted;
    private static final Integer TIME_OUT = 10000;
    private long encodeTime;
    private int audioBufferSize = 0;
    private int miniBufferSize = 0;
    private double micStatus = 0d;

    private final Object audioLock = new Object();
    private boolean recording;

    private int SAMPLES_PER_FRAME = 1024;// PCM samples per AAC frame (1024 per channel)
    public static final int ACC_SAMPLE = 1024;

    private long videoStopTimes;
    private int audioSource;
    private int sampleRate;
    private int audioChannel = 1;
    private int audioFormatChannel;
    private int defaultFrame = 45;
    private boolean isChangeAudioLength = false;
    private int trackIndex;

    private boolean encoding;

    private long soundtouch = 0;

    private ByteBuffer[] inputBufs;
    private ByteBuffer[] outputBufs;
    private boolean isRelease = false;

    private OnCodeAudioListener onCodeAudioListener;

    private AudioRecord audioRecord;
    /**
     * Written by the recording callback and read by the encoding thread. Vector makes each add and
     * remove synchronized on its own.
     */
    private Vector<AudioBuffer> dataQueue;

    private ByteBuffer buf;
    private MediaCodec.BufferInfo buffer = new MediaCodec.BufferInfo();
    private MediaCodec.BufferInfo bufferInfo;

    private long audioSampleTimestamp;
    private long audioTimeStamp;
    private int currentFrame;
    private int frameCount;
    private double inputOutRatio;
    private LoopTask inputTask;
    private LoopTask outputTask;
    public boolean isAudioTrackReady;
    private long prePTUS;
    private long presentationTimeUs;
    private long sampleTimeUs;
    private long startFrameTime;

    /**
     * When the queue holds this many chunks, the oldest is dropped before a new one is added, so
     * encoding that lags loses the oldest audio.
     */
    private static final int MAX_AUDIO_CACHE_LIMIT = 1000;
    private int recordSampleIndex = 0;
    private int encodeSampleIndex = 0;
    private boolean frameEncoding = false;

    public int getRemainingDataSize() {
        if (dataQueue == null) {
            return 0;
        } else {
            return dataQueue.size();
        }
    }

    private class AudioBuffer {
        public long offset;
        public int size;
        public short[] data;
        public byte[] bytes;
        public int sizeInbyte;

        public AudioBuffer(long offset, int size, short[] data) {
            this.offset = offset;
            this.size = size;
            this.data = data;
        }

        public AudioBuffer(long offset, int size, short[] data, byte[] bytes, int sizeInbyte) {
            this.offset = offset;
            this.size = size;
            this.data = data;
            this.bytes = bytes;
            this.sizeInbyte = sizeInbyte;
        }

        @Override
        public String toString() {
            return "offset=" + offset + "  size=" + size + "  sizeInByte=" + sizeInbyte;
        }
    }

    /**
     * Sets up and starts the codec. The source, sample rate and channel values taken from the
     * arguments are then replaced, so the codec is always configured for MIC input at 48000 Hz
     * stereo. tempo is only logged.
     */
    public void prepare(Integer audioSourceValue, Integer sampleRateValue, boolean isChangeAudioLength, float tempo, OnCodeAudioListener onCodeAudioListener) throws Exception {
        this.onCodeAudioListener = onCodeAudioListener;

        if (audioSourceValue != null) {
            audioSource = audioSourceValue;
        } else {
            audioSource = MediaRecorder.AudioSource.MIC;
        }
        if (sampleRateValue != null) {
            sampleRate = sampleRateValue;
        } else {
            sampleRate = 44100;
        }

        defaultFrame = 45;
        this.isChangeAudioLength = isChangeAudioLength;
        audioChannel = 2;
        // 1024 samples per channel times 2 channels gives 2048 samples per AAC frame.
        SAMPLES_PER_FRAME = ACC_SAMPLE_PER_FRAME * audioChannel;
        audioFormatChannel = AudioFormat.CHANNEL_IN_STEREO;

        audioSource = MediaRecorder.AudioSource.MIC;
        sampleRate = 48000;
        audioFormatChannel = AudioFormat.CHANNEL_IN_STEREO;
        this.miniBufferSize = AudioRecord.getMinBufferSize(48000, audioFormatChannel, AudioFormat.ENCODING_PCM_16BIT);

        dataQueue = new Vector<>();

        MediaFormat mediaFormat = createAudioFormat();
        encoder = MediaCodec.createEncoderByType(AUDIO_MIME);
        encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // 2048 samples times 25 gives 51200. After the adjustment below, the field is set to the
        // platform's minimum record buffer size in any case.
        this.audioBufferSize = SAMPLES_PER_FRAME * FRAMES_PER_BUFFER;
        Log.d(TAG, "AudioEncodeCore: " + miniBufferSize + " , " + audioBufferSize + " , tempo = " + tempo);

        if (audioBufferSize < miniBufferSize) {
            audioBufferSize = ((miniBufferSize / SAMPLES_PER_FRAME) + 1) * SAMPLES_PER_FRAME * 2;
        }
        audioBufferSize = miniBufferSize;

        // The codec is started before the input and output buffer arrays are fetched below,
        // because the legacy getInputBuffers and getOutputBuffers need a started codec.
        encoder.start();
        setSampleTimeUs(0);

        bufferInfo = new MediaCodec.BufferInfo();
        inputBufs = encoder.getInputBuffers();
        outputBufs = encoder.getOutputBuffers();
        trackIndex = -1;
        prePTUS = 0;
        audioSampleTimestamp = 0;
        audioTimeStamp = 0;
        inputOutRatio = 0;
        currentFrame = 0;
        frameCount = 0;
        startFrameTime = 0;
        videoStopTimes = 0;
        encoding = false;
        recording = false;
        isRelease = false;
        recordStarted = false;
        isAudioTrackReady = false;
    }

    private MediaFormat createAudioFormat() {
        // AAC-LC at 256 kbit/s. The max input size is the AudioRecord minimum buffer size, so a
        // chunk larger than that may not fit the codec's input buffer.
        MediaFormat format = MediaFormat.createAudioFormat(AUDIO_MIME, sampleRate, audioChannel);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, miniBufferSize);
        int bitrate = 256000;
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        return format;
    }

    /**
     * Reads little-endian 16-bit samples, sums their squares, divides by the byte length, doubles,
     * and takes 10·log10. Example: two samples of 1000 in 4 bytes give v = 2,000,000, mean
     * 500,000, doubled 1,000,000, so the result is 60. Silence gives log10(0), which is negative
     * infinity.
     */
    private Double computeVol(byte[] arr, int length) {
        if (length <= 0) {
            return 0d;
        }
        long v = 0;
        for (int i = 0; i + 1 < length; i = i + 2) {
            long single = (short) ((arr[i + 1] << 8) | (arr[i] & 0xff));
            v += (single * single);
        }
        // 平方和除以数据总长度，得到音量大小。
        double mean = v / (double) length;

        double vol = 10.0 * Math.log10(mean * 2.0);

        return vol;
    }

    public void stopRecord() {
        recording = false;
        recordStarted = false;
        Log.d(TAG, "stopRecord: " + (System.nanoTime() - encodeTime));
    }

    /**
     * Holding audioLock keeps this from overlapping release. A second call, or a call after
     * release, returns without doing anything.
     */
    public void startRecord() {
        synchronized (audioLock) {
            if (recordStarted || isRelease) {
                return;
            }

            encodeTime = System.nanoTime();
            Log.d(TAG, "startRecord: " + encodeTime);
            recordStarted = true;
            recording = true;
            audioSampleTimestamp = System.nanoTime();
            try {
                CodeAudioRecord.getInstance().startRecording(new CodeAudioRecord.OnCodeRunnableListener() {
                    @Override
                    public void onRead(byte[] data, int readSize) {
                        micStatus = computeVol(data, readSize);
                        AudioBuffer audioBuffer = new AudioBuffer(0, 0, null, data, readSize);
                        // Drops the oldest chunk at the cap, so the queue never grows past
                        // MAX_AUDIO_CACHE_LIMIT.
                        if (dataQueue.size() >= MAX_AUDIO_CACHE_LIMIT) {
                            dataQueue.remove(0);
                        }
                        dataQueue.add(audioBuffer);
                        recordSampleIndex++;
                    }
                });
                // The encoding thread starts only after the record callback is registered. That
                // thread, not stopRecord, later finishes the codec.
                startEncoding();
            } catch (Exception e) {
                // No encode thread runs, so release at once: the muxer learns the audio has ended.
                recordStarted = false;
                recording = false;
                e.printStackTrace();
                release();
            }
        }
    }

    private void startReadSamples() {
        final ByteBuffer tempBuffer = ByteBuffer.allocateDirect(audioBufferSize);
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (recording) {
                    int readSize = CodeAudioRecord.getInstance().read(tempBuffer, SAMPLES_PER_FRAME * 2);
                    if (readSize < 1) {
                        continue;
                    }
                    byte[] temp = new byte[readSize];
                    tempBuffer.get(temp);
                    tempBuffer.clear();
                    micStatus = computeVol(temp, readSize);
                    AudioBuffer audioBuffer = new AudioBuffer(0, 0, null, temp, readSize);
                    if (dataQueue.size() >= MAX_AUDIO_CACHE_LIMIT) {
                        dataQueue.remove(0);
                    }
                    dataQueue.add(audioBuffer);
                    recordSampleIndex++;
                }
            }
        }).start();
    }

    /**
     * Returns early if a thread is already encoding, or if release has already nulled the codec.
     */
    private void startEncoding() {
        if (encoding || encoder == null) {
            Log.w(TAG, "still encoding........");
            return;
        }
        encoding = true;

        final short[] buffer = new short[SAMPLES_PER_FRAME];
        final byte[] bytes = new byte[SAMPLES_PER_FRAME * 2];

        new Thread(new Runnable() {
            @Override
            public void run() {
                while (encoding) {
                    // While recording is still on, an empty queue just spins. Once recording is
                    // off, each empty pass sends end of stream, until frameEncode clears encoding.
                    if (dataQueue == null || dataQueue.size() < 1) {
                        // queue drained after recording stopped: send end of stream
                        if (!recording) {
                            frameEncode(new AudioBuffer(0, 0, null),true);
                        }
                        continue;
                    }
                    AudioBuffer audioBuffer = dataQueue.remove(0);
                    encodeSampleIndex++;
                    // When soundtouch is positive, a chunk is taken off the queue and dropped
                    // without being encoded.
                    if (soundtouch > 0) {
                        continue;
                    }
                    frameEncode(audioBuffer,false);
                }
                release();
            }
        }).start();
    }

    /**
     * Runs one submit-and-drain pass on the codec. A data pass queues one chunk and loops until
     * any output buffer, or an empty poll after queuing, ends it. The end-of-stream pass keeps
     * looping until the flag comes back.
     */
    private void frameEncode(AudioBuffer audioBuffer,boolean encoded){
        // Guards against re-entry; the flag is cleared once an output buffer has been dequeued or
        // the queued chunk has no output ready yet.
        if (frameEncoding) {
            return;
        }

        frameEncoding = true;
        boolean queued = false;

        while (frameEncoding) {
            // Once the chunk is queued, the index is forced to -1 so later loops only drain
            // output. If no input buffer is free, the loop keeps retrying both steps.
            final int inputBufferIndex = queued ? -1 : encoder.dequeueInputBuffer(TIME_OUT.intValue());
            if (inputBufferIndex >= 0) {
                final ByteBuffer inputBuffer = inputBufs[inputBufferIndex];
                inputBuffer.clear();
                long ptsUs = getPTUS();
                // End of stream is sent as an empty buffer carrying the flag. A data chunk is
                // copied whole into the input buffer.
                if (encoded) {
                    encoder.queueInputBuffer(inputBufferIndex, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    inputBuffer.put(audioBuffer.bytes);
                    encoder.queueInputBuffer(inputBufferIndex, 0, audioBuffer.sizeInbyte, ptsUs, 0);
                }
                queued = true;
            }

            final int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, TIME_OUT.intValue());
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {// 没有可用空间
                Log.w(TAG, "encoder try agin later");
                // A data pass ends on an empty poll only after its chunk was queued. The
                // end-of-stream pass keeps polling.
                if (queued && !encoded) {
                    frameEncoding = false;
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The output format must arrive only once. The listener gets it together with the
                // literal 2, which is also the value passed with each frame.
                if (isAudioTrackReady) {
                    throw new IllegalStateException("output format changed twice");
                }
                isAudioTrackReady = true;
                if (onCodeAudioListener != null) {
                    onCodeAudioListener.onAudioTrackReady(encoder.getOutputFormat(), 2);
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // With the legacy buffer API, both cached arrays must be refetched here, or later
                // indexes would point into stale arrays.
                inputBufs = encoder.getInputBuffers();
                outputBufs = encoder.getOutputBuffers();
            } else {
                // While paused, and for zero-size output, the buffer is released without being
                // forwarded, and the timestamp does not advance.
                if (bufferInfo.size > 0 && !mRequestPause) {
                    // Counts output buffers per one-second window. setSampleTimeUs ignores its
                    // argument, so the step size stays the same.
                    if (startFrameTime == 0) {
                        startFrameTime = System.nanoTime();
                    } else {
                        long j = System.nanoTime() - startFrameTime;
                        if (j >= FRAME_TIME) {
                            startFrameTime = System.nanoTime();
                            currentFrame = frameCount;
                            frameCount = 0;
                            setSampleTimeUs(currentFrame);
                        } else {
                            frameCount++;
                        }
                    }
                    buf = outputBufs[encoderStatus];
                    buf.position(bufferInfo.offset);
                    buf.limit(bufferInfo.offset + bufferInfo.size);
                    byte[] ad = new byte[bufferInfo.size];
                    buf.get(ad);
                    // Each forwarded frame is stamped one fixed step after the previous one. At
                    // 48000 Hz the step is 21333 µs, so the frames get 21333, 42666, and so on.
                    audioTimeStamp += sampleTimeUs;
                    bufferInfo.presentationTimeUs = audioTimeStamp;
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    // The offset is 0 because the bytes were already copied out of the codec
                    // buffer into ad.
                    info.set(0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
                    if (onCodeAudioListener != null) {
                        onCodeAudioListener.onAudioFrame(new MediaMuxData(2, ad, info));
                    }
                    buf.position(0);
                    buf.clear();
                    prePTUS = bufferInfo.presentationTimeUs;
                }

                // Any output buffer, even an empty one, ends a data pass, so one input chunk is
                // submitted per pass. The end-of-stream pass runs until the flag comes back.
                frameEncoding = encoded;
                encoder.releaseOutputBuffer(encoderStatus, false);
                // When the end-of-stream flag comes back, the encoding loop stops; its thread then
                // calls release.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    encoding = false;
                    frameEncoding = false;
                    Log.w(TAG, "encoding=" + encoding);
                }
            }
        }
    }

    /**
     * The isRelease check under audioLock makes any later call return at once, so the codec is
     * freed and the listener told at most once.
     */
    public void release() {
        synchronized (audioLock) {
            if (isRelease) {
                return;
            }

            try {
                // Release is refused while recording is started or the encoding thread still runs
                // (that thread calls release when it ends). Otherwise the codec stays alive.
                if (recordStarted || encoding) {
                    Log.w(TAG, "audio encoder release failed record state:" + recordStarted);
                    return;
                }
                isRelease = true;
                // The listener gets the last assigned timestamp, which is the total duration of
                // the forwarded audio.
                if (onCodeAudioListener != null) {
                    onCodeAudioListener.onAudioEncodeStop(audioTimeStamp);
                }

                if (encoder != null) {
                    encoder.release();
                    encoder = null;
                }

                // Stops only this class's reader on the shared CodeAudioRecord.
                CodeAudioRecord.getInstance().stopRecording(CodeAudioRecord.FLAG_CODE_RUNNABLE);
            } catch (Exception e) {
                Log.e(TAG, "audio encoder release:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the monotonic clock in microseconds. If it reads below the last forwarded timestamp,
     * the sum works out to exactly prePTUS, so input timestamps never go backwards.
     */
    private long getPTUS() {
        long result = System.nanoTime() / 1000L;
        if (result < prePTUS)
            result = (prePTUS - result) + result;
        return result;
    }

    private long getAudioSampleUs() {
        return (ACC_SAMPLE * 1000000) / sampleRate;
    }


    /**
     * 1024 × 1,000,000 / 48000 gives 21333 µs in integer math, and the product still fits in an
     * int. A zero sample rate leaves the previous step in place.
     */
    private void setSampleTimeUs(int count) {
        if (sampleRate == 0) {
            return;
        }
        sampleTimeUs = (ACC_SAMPLE * 1000000) / sampleRate;
    }

    public void setVideoStopTimes(long videoStopTimes) {
        this.videoStopTimes = videoStopTimes;
        setSampleTimeUs(0);
    }

    private byte[] short2byte(short[] sData) {
        byte[] bData = new byte[sData.length * 2];
        ByteBuffer.wrap(bData).order(ByteOrder.nativeOrder()).asShortBuffer().put(sData);
        return bData;
    }

    private short[] byte2short(byte[] bData) {
        short[] sData = new short[bData.length / 2];
        ByteBuffer.wrap(bData).order(ByteOrder.nativeOrder()).asShortBuffer().get(sData);
        return sData;
    }

    public double getMicStatus() {
        return micStatus;
    }

    /**
     * Read by the encoding thread in frameEncode. While it is set, encoded frames are dropped but
     * the codec keeps running.
     */
    private boolean mRequestPause;

    public void pause() {
        mRequestPause = true;
    }

    public void resume() {
        mRequestPause = false;
    }

    private boolean isLiveStreamMute;

    public void setLiveStreamMute(boolean isLiveStreamMute) {
        this.isLiveStreamMute = isLiveStreamMute;
    }

    private boolean isLiveStreamPause;

    public void setLiveStreamPause(boolean liveStreamPause) {
        isLiveStreamPause = liveStreamPause;
    }
}
