/*
 * Captures PCM audio from an AudioRecord on one thread and encodes it to AAC on a second thread.
 * Each encoded frame goes to the inherited muxerListner as track 1, with a rewritten timestamp.
 * The reader thread appends chunks to the shared dataQueue, and the encoder thread takes them from
 * the front and passes each through frameEncode, which feeds MediaCodec and drains its output.
 * Calls go in this order: constructor, startRecord, stopRecord. After the stop, the encoder thread
 * sends end-of-stream once the queue is empty, and it calls release when the codec returns that
 * end-of-stream. audioLock keeps startRecord and release from overlapping.
 */
package com.jason.atom2.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import com.jason.atom2.task.LoopTask;
import com.jason.common.model.atom2.Atom2Account;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

/**
 * 音频录制与编码
 */
public class AudioEncodeCore extends EncodeCore {
    private final static String TAG = "AudioEncodeCore";
    /**
     * Samples per channel in one AAC frame; it is also the numerator of the frame duration
     * computed in setSampleTimeUs.
     */
    public static final int ACC_SAMPLE = 1024;
    private static final int ACC_SAMPLE_PER_FRAME = 1024;

    // parameters for the audio encoder
    private static final String AUDIO_MIME = "audio/mp4a-latm"; // Advanced Audio Coding
    private static final Integer TIME_OUT = 10000; // 10ms
    private int sampleRate;
    private int audioBufferSize = 0;
    private int miniBufferSize = 0;
    private int audioSource;
    private MediaCodec encoder;
    private AudioRecord audioRecord;

    private MediaCodec.BufferInfo bufferInfo;
    private ByteBuffer[] inputBufs;
    private ByteBuffer[] outputBufs;
    private ByteBuffer buf;

    private int trackIndex;

    private long presentationTimeUs;
    private long prePTUS;
    private long audioSampleTimestamp;
    /**
     * Running timestamp, in microseconds, given to written frames. It grows by sampleTimeUs for
     * each output frame and ignores the codec's own timestamps.
     */
    private long audioTimeStamp;
    /**
     * Microseconds added per encoded frame: 1024 * 1,000,000 / sampleRate, which is 23219 at 44100
     * Hz after integer division.
     */
    private long sampleTimeUs;
    private long encodeTime;
    private double inputOutRatio;
    private int currentFrame;
    private int frameCount;
    private long startFrameTime;
    private long videoStopTimes; // 视频停止的时间

    /**
     * Chunks that have been read but not yet encoded, shared by both threads; Vector synchronizes
     * each single call.
     */
    private Vector<AudioBuffer> dataQueue;
    private double micStatus = 0;
    private final Object audioLock = new Object();
    private LoopTask inputTask;
    private LoopTask outputTask;

    /**
     * Samples per read across all channels, for example 2048 for stereo. Each read asks for twice
     * this many bytes because the samples are 16-bit.
     */
    private int SAMPLES_PER_FRAME = 1024;
    private int audioChannel = 1;
    private int audioFormatChannel;
    private int defaultFrame = 45;
    private final static int FRAMES_PER_BUFFER = 25;
    /**
     * One second in nanoseconds, the window over which frameEncode counts output frames.
     */
    private final static long FRAME_TIME = 1000000000;
    private boolean isChangeAudioLength = false;
    private long soundtouch = 0;
    private boolean encoding;
    private boolean recording;
    private boolean recordStarted;// 录音开始
    private boolean isRelease; // 录音停止并释放
    private boolean frameEncoding = false;

    /**
     * Raised once the codec reports its output format and the track has been added to the muxer.
     */
    public boolean isAudioTrackReady; // addTrack成功

    private final static int MAX_AUDIO_CACHE_LIMIT = 1000; // 最大的音频缓冲

    private MediaCodec.BufferInfo buffer;
    private int recordSampleIndex;
    private int encodeSampleIndex;

    /**
     * A null source or rate falls back to the microphone and 44100 Hz. The channel count comes
     * from the account's camera parameters; if it is below 1, this throws before any codec is
     * created. The encoder is configured and started here, but nothing is recorded until
     * startRecord.
     */
    public AudioEncodeCore(Integer audiosource, Integer audiosampleRate, boolean isChangeAudioLength, float tempo) throws Exception {
        buffer = new MediaCodec.BufferInfo();
        recordSampleIndex = 0;
        encodeSampleIndex = 0;

        if (audiosource != null) {
            // set audio source
            audioSource = audiosource;
        } else {
            audioSource = MediaRecorder.AudioSource.MIC;
        }
        if (audiosampleRate != null) {
            // set audio sample rate
            sampleRate = audiosampleRate;
        } else {
            sampleRate = 44100;
        }
        defaultFrame = 45;
        this.isChangeAudioLength = isChangeAudioLength;

        audioChannel = Atom2Account.getInstance().userInfo.camera2Parameters.getAudioChannels();
        if (audioChannel < 1) {
            throw new Exception("audioChannel < 1  cannot encode");
        }
        SAMPLES_PER_FRAME = ACC_SAMPLE_PER_FRAME * audioChannel;
        if (audioChannel == 1) {
            audioFormatChannel = AudioFormat.CHANNEL_IN_MONO;
        } else if (audioChannel == 2) {
            audioFormatChannel = AudioFormat.CHANNEL_IN_STEREO;
        } else {
            audioFormatChannel = AudioFormat.CHANNEL_IN_MONO;
        }
        dataQueue = new Vector<>();
        final MediaFormat audioFormat = createAudioFormat();
        encoder = MediaCodec.createEncoderByType(AUDIO_MIME);
        encoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        miniBufferSize = AudioRecord.getMinBufferSize(sampleRate, audioFormatChannel,
                AudioFormat.ENCODING_PCM_16BIT);
        // 25 frames of samples, for example 25,600 for mono, used as the byte size of the
        // recording buffer.
        audioBufferSize = SAMPLES_PER_FRAME * FRAMES_PER_BUFFER;
        Log.d(TAG, "AudioEncodeCore: " + miniBufferSize + " , " + audioBufferSize + " , tempo = " + tempo);
        // Below the platform minimum, the size becomes the next multiple of SAMPLES_PER_FRAME
        // above that minimum, doubled. A minimum of 30,000 with mono gives (29 + 1) * 1024 * 2 =
        // 61,440.
        if (audioBufferSize < miniBufferSize) {
            audioBufferSize = ((miniBufferSize / SAMPLES_PER_FRAME) + 1) * SAMPLES_PER_FRAME * 2;
        }
        audioRecord = new AudioRecord(audioSource, sampleRate, audioFormatChannel,
                AudioFormat.ENCODING_PCM_16BIT, audioBufferSize);
        encoder.start();
        setSampleTimeUs(0);

        bufferInfo = new MediaCodec.BufferInfo();
        // Buffer arrays indexed by the codec's buffer indices; frameEncode fetches them again when
        // the codec reports that its buffers changed.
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
        recordStarted=false;

        isAudioTrackReady = false;
    }

    /**
     * 获取音频缓冲剩余的帧数
     */
    public int getRemainingDataSize() {
        // Each entry is one read chunk still waiting for the encoder thread.
        if (dataQueue == null) {
            return 0;
        }
        return dataQueue.size();
    }

    /**
     * 输入数据的类
     */
    private class AudioBuffer {
        public short[] data;
        public long offset;
        public int size;
        public int sizeInbyte;
        public byte[] bytes;

        public AudioBuffer(long offset, int size, short[] tempA) {
            super();
            this.offset = offset;
            this.size = size;
            this.data = tempA;
        }

        public AudioBuffer(long offset, int size, short[] tempA, byte[] bytes, int sizeInbyte) {
            super();
            this.offset = offset;
            this.size = size;
            this.data = tempA;
            this.bytes = bytes;
            this.sizeInbyte = sizeInbyte;
        }

        @Override
        public String toString() {
            return "offset=" + offset + " " + " size=" + size + " " + " sizeInByte=" + sizeInbyte;
        }

    }

    public MediaFormat createAudioFormat() {
        // AAC-LC at the sample rate and channel count fixed in the constructor. The bit rate is
        // read from the account's camera parameters each time this runs.
        final MediaFormat format = MediaFormat.createAudioFormat(AUDIO_MIME, sampleRate, audioChannel);
        int targetAudioBitrate = (int) Atom2Account.getInstance().userInfo.camera2Parameters.getCurrentAudioBitRate();
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, targetAudioBitrate);
        return format;
    }

    /**
     * 计算音量
     */
    private Double computeVol(byte[] av, int length) {
        if (length <= 0) {
            return 0.0;
        }
        long v = 0;
        for (int i = 0; i < av.length; i += 2) {
            int s = (short) ((av[i] & 0xFF) | (av[i + 1] << 8));
            v += (long) s * s;
        }
        double mean = v / (double) length * 2;
        return 10 * Math.log10(mean);
    }

    /**
     * stop the recording
     */
    public void stopRecord() {
        recording = false;
        recordStarted=false;
        Log.d(TAG, "stopRecord: " + (System.nanoTime() - encodeTime));
    }

    /**
     * start the recording
     */
    public void startRecord() {
        synchronized (audioLock) {
            // Returns early if recording has already started or the core has been released, so a
            // released AudioRecord is never started again.
            if(recordStarted||isRelease){
                return;
            }
            encodeTime = System.nanoTime();
            Log.d(TAG, "startRecord: " + encodeTime);
            recordStarted=true;
            recording = true;
            audioSampleTimestamp = System.nanoTime();
            try {
                audioRecord.startRecording();
                startReadSamples();
                startEncoding();
            } catch (Exception e) {
                // No thread reads or encodes, so release at once: the muxer learns the audio has
                // ended, and the recording finishes as failed when the video stops.
                recordStarted = false;
                recording = false;
                e.printStackTrace();
                release();
            }
        }
    }

    private void startReadSamples() {
        // A direct buffer reused for every read. AudioRecord.read into a ByteBuffer does not move
        // its position, so get copies from index 0, and clear resets the buffer for the next read.
        final ByteBuffer bTemp = ByteBuffer.allocateDirect(audioBufferSize);
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (recording) {
                    // Asks for one frame of 16-bit samples, SAMPLES_PER_FRAME * 2 bytes. A result
                    // of zero or a negative error code is skipped, and the read is tried again.
                    int readBytes = audioRecord.read(bTemp, SAMPLES_PER_FRAME * 2);
                    if (readBytes < 1) {
                        continue;
                    }
                    byte[] bytes = new byte[readBytes];
                    bTemp.get(bytes);
                    bTemp.clear();
                    // The level is computed for each chunk, so getMicStatus reports the latest
                    // read.
                    micStatus = computeVol(bytes, readBytes);
                    AudioBuffer aBuf = new AudioBuffer(0, 0, null,
                            bytes, readBytes);

                    // When the encoder falls behind, the oldest chunk is dropped, so the queue
                    // never grows past 1000 chunks.
                    if (dataQueue.size() >= MAX_AUDIO_CACHE_LIMIT) {
                        dataQueue.remove(0);
                    }
                    dataQueue.add(aBuf);
                    recordSampleIndex++;
                }
            }
        }).start();
    }

    private void startEncoding() {
        // Does nothing when the encoding thread is already running or release has already cleared
        // the encoder.
        if (encoding || encoder == null) {
            Log.w(TAG, "still encoding........");
            return;
        }
        encoding = true;
        final short[] outS = new short[SAMPLES_PER_FRAME];
        final byte[] outBytes = new byte[SAMPLES_PER_FRAME * 2];
        // Keeps looping after recording stops. With an empty queue it offers end-of-stream once
        // and drains until the codec emits the EOS output, which clears encoding and leads to
        // release().
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every queued chunk is encoded before end-of-stream goes out, because the
                // end-of-stream branch runs only when the queue is empty and recording has
                // stopped.
                while (encoding) {
                    if (dataQueue != null && dataQueue.size() >= 1) {
                        AudioBuffer outBuf = dataQueue.remove(0);
                        encodeSampleIndex++;
                        if (soundtouch > 0) {
                            byte[] tempByte = outBuf.bytes;
                            byte2short(tempByte);
                        } else {
                            frameEncode(outBuf, false);
                        }
                    } else {
                        if (!recording) {
                            frameEncode(new AudioBuffer(0, 0, null), true);
                        }
                    }
                }
                // Reached only after the codec returns end-of-stream. By then stopRecord has
                // lowered recordStarted, so release goes ahead.
                release();
            }
        }).start();
    }


    /**
     * 单帧音频编码
     */
    private void frameEncode(AudioBuffer buffer, boolean eosFlag) {
        if (frameEncoding) {
            return;
        }
        frameEncoding = true;
        boolean queued = false;
        while (frameEncoding) {
            // Once the input is queued, -1 skips the input step, so the loop only polls for
            // output.
            int inputBufIndex = queued ? -1 : encoder.dequeueInputBuffer(TIME_OUT);
            if (inputBufIndex >= 0) {
                queued = true;
                ByteBuffer inputBuf = inputBufs[inputBufIndex];
                inputBuf.clear();
                // Input time is the wall clock in microseconds, never lower than prePTUS: with
                // prePTUS at 5,000,000 and the clock at 4,990,000, it uses 5,000,000. The muxer
                // receives audioTimeStamp instead.
                long pts = getPTUS();
                if (eosFlag) {
                    encoder.queueInputBuffer(inputBufIndex, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    inputBuf.put(buffer.bytes);
                    encoder.queueInputBuffer(inputBufIndex, 0, buffer.sizeInbyte, pts, 0);
                }
            }

            int outputBufIndex = encoder.dequeueOutputBuffer(bufferInfo, TIME_OUT);
            switch (outputBufIndex) {
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    // The track and the muxer are started only on the first format change; a
                    // second one throws.
                    if (isAudioTrackReady) {
                        throw new IllegalStateException("output format changed twice");
                    }
                    isAudioTrackReady = true;
                    // 1 为音频轨道
                    muxerListner.onAddTrack(encoder.getOutputFormat(), 1);
                    muxerListner.onStartMuxer(1);
                    break;
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    inputBufs = encoder.getInputBuffers();
                    outputBufs = encoder.getOutputBuffers();
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    Log.w(TAG, "encoder try agin later");
                    // On a data pass, a timeout after the input is queued ends the pass, and any
                    // output from that chunk is drained on a later pass. On the end-of-stream
                    // pass, polling continues.
                    if (queued && !eosFlag) {
                        frameEncoding = false;
                    }
                    break;
                default: {
                    // Empty buffers, and buffers produced while mRequestPause is set, are not
                    // written, but they are still released to the codec below.
                    if (bufferInfo.size > 0 && !mRequestPause) {
                        // Counts output frames in one-second windows. When a window ends,
                        // setSampleTimeUs runs again, so the frame duration is worked out afresh
                        // from the queue and the video stop time.
                        if (startFrameTime == 0) {
                            startFrameTime = System.nanoTime();
                        } else if (System.nanoTime() - startFrameTime >= FRAME_TIME) {
                            startFrameTime = System.nanoTime();
                            currentFrame = frameCount;
                            frameCount = 0;
                            setSampleTimeUs(currentFrame);
                        } else {
                            frameCount++;
                        }
                        buf = outputBufs[outputBufIndex];
                        buf.position(bufferInfo.offset);
                        buf.limit(bufferInfo.offset + bufferInfo.size);
                        // The bytes are copied out because the output buffer goes back to the
                        // codec a few lines later.
                        byte[] data = new byte[bufferInfo.size];
                        buf.get(data);
                        // Timestamps advance by sampleTimeUs for each frame; at 44100 Hz, with no
                        // video stop time set, frames get 23219, 46438, and so on.
                        audioTimeStamp += sampleTimeUs;
                        bufferInfo.presentationTimeUs = audioTimeStamp;
                        MediaCodec.BufferInfo newInfo = new MediaCodec.BufferInfo();
                        // The offset is 0 because data is a fresh copy that starts at its first
                        // byte.
                        newInfo.set(0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
                        muxerListner.onWriteData(new MediaMuxerData(newInfo, 1, data));
                        buf.clear();
                        prePTUS = bufferInfo.presentationTimeUs;
                    }
                    // The end-of-stream pass keeps draining until the EOS output comes back.
                    frameEncoding = eosFlag;
                    encoder.releaseOutputBuffer(outputBufIndex, false);
                    // Ends both loops; once encoding is false, the encoder thread exits and calls
                    // release.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        encoding = false;
                        frameEncoding = false;
                        Log.w(TAG, "encoding=" + encoding);
                    }
                }
                break;
            }
        }
    }

    public double getMicStatus() {
        return micStatus;
    }

    /**
     * release all releated objects
     */
    public void release() {
        // Does its work only once, under audioLock, and declines while recordStarted is true, so
        // stopRecord must come first. The muxer is told the audio has ended, with the last written
        // timestamp, before the codec and the AudioRecord are freed. Errors are logged, not
        // thrown.
        synchronized (audioLock) {
            if (isRelease) {
                return;
            }
            try {
                if (recordStarted) {
                    Log.w(TAG, "audio encoder release failed record state:" + recordStarted);
                    return;
                }
                isRelease = true;
                if (muxerListner != null) {
                    muxerListner.onAudioEncodeStop(audioTimeStamp);
                }
                if (encoder != null) {
                    encoder.release();
                    encoder = null;
                }
                if (audioRecord != null) {
                    audioRecord.stop();
                    audioRecord.release();
                }
            } catch (Exception e) {
                Log.e(TAG, "audio encoder release:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private long getPTUS() {
        long p = 0L;
        long time = System.nanoTime() / 1000L;
        p = time;
        if (time < prePTUS) {
            p = prePTUS;
        }
        return p;
    }

    private long getAudioSampleUs() {
        return (ACC_SAMPLE * 1000 * 1000) / sampleRate;
    }

    /**
     * Resets the frame duration to 1024 * 1,000,000 / sampleRate. If the video stop time is later
     * than audioTimeStamp, chunks are queued and inputOutRatio is positive, it instead spreads the
     * remaining gap over those chunks: a stop of 10,000,000, audio at 9,000,000, 40 chunks and a
     * ratio of 1 give 25,000 per frame. A sampleRate of zero leaves the value unchanged.
     */
    public void setSampleTimeUs(int rate) {
        if (sampleRate == 0) return;
        sampleTimeUs = (ACC_SAMPLE * 1000 * 1000) / sampleRate;
        if (dataQueue != null && dataQueue.size() > 0 && videoStopTimes > 0 && videoStopTimes > audioTimeStamp && inputOutRatio > 0) {
            double audioInputCount = dataQueue.size() * inputOutRatio;
            long temp = videoStopTimes - audioTimeStamp;
            Log.e(TAG, "setSampleTimeUs: " + dataQueue.size() + " , " + inputOutRatio + " , " + audioInputCount + " , " + temp);
            sampleTimeUs = (long) (temp / audioInputCount);
        }
    }

    /**
     * Takes the video stop time, in the same units as audioTimeStamp, and works out the frame
     * duration again so the queued audio can be spaced to end there.
     */
    public void setVideoStopTimes(long times) {
        this.videoStopTimes = times;
        setSampleTimeUs(0);
    }

    /**
     * Converts 16-bit samples to bytes in the device's native byte order, two bytes per sample.
     */
    private byte[] short2byte(short[] shorts) {
        byte[] bytes = new byte[shorts.length * 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asShortBuffer().put(shorts);
        return bytes;
    }

    /**
     * The reverse of short2byte; an odd trailing byte is dropped.
     */
    private short[] byte2short(byte[] bytes) {
        short[] shorts = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asShortBuffer().get(shorts);
        return shorts;
    }
}
