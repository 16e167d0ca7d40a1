/*
 * Shares one 48 kHz stereo 16-bit microphone AudioRecord among three kinds of consumer, each
 * registered through its own startRecording overload and kept in its own listener field. A
 * registration made while no listener is set starts the recorder and a background thread that
 * reads PCM chunks and hands each chunk to every listener set at that moment. stopRecording clears
 * the listener chosen by a flag, and tears down the thread and recorder only once all three fields
 * are null. Registration and removal lock the same object, so the check of the listener fields and
 * the start or stop that follows it happen as one step.
 */
package com.jason.atom2.encoder.yuv;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;

public class CodeAudioRecord {
    public static final int FLAG_CODE_RUNNABLE = 0;
    public static final int FLAG_SEND_AUDIO_DATA = 1;
    public static final int FLAG_CODE_RUNNABLE_LIVE = 2;
    private static final String TAG = "CodeAudioRecord";
    /**
     * Volatile so the double-checked locking in getInstance never lets another thread see a partly
     * constructed instance.
     */
    private static volatile CodeAudioRecord codeAudioRecord;
    private final Object audioObject = new Object();
    private OnCodeRunnableListener onCodeRunnableListener;
    private OnSendAudioDataListener onSendAudioDataListener;
    private OnCodeRunnableLiveListener onCodeRunnableLiveListener;
    private AudioReadThread audioReadThread;
    /**
     * Read by the reader thread on every loop; volatile so the false written by stopRecording is
     * seen and the loop ends.
     */
    private volatile boolean isAudioRead;
    private int miniBufferSize;
    /**
     * 1024 sample frames times 4 bytes (2 channels × 2 bytes of 16-bit PCM) gives the 4096-byte
     * reads requested by the reader thread.
     */
    private int SAMPLES_PER_FRAME = 1024; // AAC, bytes/frame/channel
    private AudioRecord audioRecord;

    /**
     * 录音，使用单利模式
     */
    public static CodeAudioRecord getInstance() {
        if (codeAudioRecord == null) {
            synchronized (CodeAudioRecord.class) {
                if (codeAudioRecord == null) {
                    codeAudioRecord = new CodeAudioRecord();
                }
            }
        }
        return codeAudioRecord;
    }

    /**
     * 开始录音
     *
     * @param onCodeRunnableListener 录音的时候进行编码
     */
    public void startRecording(OnCodeRunnableListener onCodeRunnableListener) throws Exception {
        Log.d(TAG, "startRecording: 小窗口录制");
        synchronized (audioObject) {
            startRecording();
            // Set only after startRecording() so that its all-null check sees the state before
            // this registration; if starting throws, the listener is never registered.
            this.onCodeRunnableListener = onCodeRunnableListener;
        }
    }

    /**
     * 开始录音（发送给云台，不进行编码）
     *
     * @param onSendAudioDataListener 录音的时候，将pcm数据发送到云台
     */
    public void startRecording(OnSendAudioDataListener onSendAudioDataListener) throws Exception {
        Log.d(TAG, "startRecording: 发送给云台");
        synchronized (audioObject) {
            startRecording();
            this.onSendAudioDataListener = onSendAudioDataListener;
        }
    }

    /**
     * 录屏、直播的时候进行音频编码
     *
     * @param onCodeRunnableLiveListener 录音的时候进行编码
     */
    public void startRecording(OnCodeRunnableLiveListener onCodeRunnableLiveListener) throws Exception {
        Log.d(TAG, "startRecording: 直播");
        synchronized (audioObject) {
            startRecording();
            this.onCodeRunnableLiveListener = onCodeRunnableLiveListener;
        }
    }

    /**
     * 开始录音
     */
    private void startRecording() throws Exception {
        try {
            if (audioRecord == null) {
                // The minimum buffer size sizes both the recorder and the reader thread's direct
                // buffer, so it must be set before the thread is constructed.
                miniBufferSize = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 48000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, miniBufferSize);
            }
            // Only a registration made while no listener is set starts recording; later ones join
            // the running recorder and thread, and registering the same kind again just replaces
            // that listener.
            if (onCodeRunnableLiveListener == null && onCodeRunnableListener == null && onSendAudioDataListener == null) {
                audioRecord.startRecording();
                isAudioRead = true;
                audioReadThread = new AudioReadThread();
                audioReadThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown after logging, so the caller's synchronized block exits before the listener
            // field is assigned.
            throw e;
        }
    }

    /**
     * 结束录音
     *
     * @param code_flag 0 录屏录音
     *                  1 发送给云台（不编码）
     *                  2 直播录音
     */
    public void stopRecording(int code_flag) throws Exception {
        Log.d(TAG, "stopRecording: flag =" + code_flag);
        synchronized (audioObject) {
            // A flag other than 0, 1 or 2 clears nothing, but the all-null check below still runs
            // and stops recording if no listener happens to be set.
            switch (code_flag) {
                case FLAG_CODE_RUNNABLE:
                    onCodeRunnableListener = null;
                    break;
                case FLAG_SEND_AUDIO_DATA:
                    onSendAudioDataListener = null;
                    break;
                case FLAG_CODE_RUNNABLE_LIVE:
                    onCodeRunnableLiveListener = null;
                    break;
            }
            if (onCodeRunnableListener == null && onSendAudioDataListener == null && onCodeRunnableLiveListener == null) {
                Log.e(TAG, "stopRecording: 真正停止");
                try {
                    if (audioReadThread != null) {
                        isAudioRead = false;
                        // Waits for the reader loop to see isAudioRead false and return before the
                        // recorder is stopped and released.
                        audioReadThread.join();
                        audioReadThread = null;
                    }
                    if (audioRecord != null) {
                        audioRecord.stop();
                        audioRecord.release();
                        audioRecord = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        }
    }

    /**
     * 向audioRecord读取数据
     */
    public int read(ByteBuffer byteBuffer, int size) {
        // Reads straight from the shared recorder; returns AudioRecord's byte count or error code,
        // or 0 when no recorder exists.
        if (audioRecord != null) {
            return audioRecord.read(byteBuffer, size);
        } else {
            Log.e(TAG, "read: audioRecord == null");
            return 0;
        }
    }

    /**
     * 向audioRecord读取数据
     */
    public int read(byte[] byteBuffer, int offsetInBytes, int size) {
        if (audioRecord != null) {
            return audioRecord.read(byteBuffer, offsetInBytes, size);
        } else {
            Log.e(TAG, "read: audioRecord == null");
            return 0;
        }
    }

    /**
     * 读取数据线程
     */
    private class AudioReadThread extends Thread {
        /**
         * Direct buffer of miniBufferSize bytes, allocated when the thread is built, after
         * startRecording has computed that size.
         */
        final ByteBuffer bTemp;

        public AudioReadThread() {
            bTemp = ByteBuffer.allocateDirect(miniBufferSize);
        }

        @Override
        public void run() {
            while (isAudioRead) {
                // Skips the iteration while there is no recorder.
                if (audioRecord == null) continue;
                // AudioRecord's ByteBuffer read leaves the position at 0, so the get below copies
                // bytes 0 to len−1 and clear() readies the buffer for the next read.
                int len = audioRecord.read(bTemp, SAMPLES_PER_FRAME * 4);
                // Negative error codes and empty reads produce no callback.
                if (len < 1) continue;
                // A new array per chunk; the same array goes to every listener set this round.
                byte[] dst = new byte[len];
                bTemp.get(dst);
                bTemp.clear();
                // Each field is read once into a local, so a stopRecording that nulls it between
                // the test and the call cannot cause a NullPointerException; a listener removed
                // mid-iteration may still get this chunk.
                OnCodeRunnableListener codeListener = onCodeRunnableListener;
                if (codeListener != null) {
                    codeListener.onRead(dst, len);
                }
                OnSendAudioDataListener sendListener = onSendAudioDataListener;
                if (sendListener != null) {
                    sendListener.onRead(dst, len);
                }
                OnCodeRunnableLiveListener liveListener = onCodeRunnableLiveListener;
                if (liveListener != null) {
                    liveListener.onRead(dst, len);
                }
            }
        }
    }

    /**
     * The three interfaces have the same shape; separate types choose the startRecording overload
     * and so the field, and hence the stop flag, that a consumer uses.
     */
    public interface OnCodeRunnableListener {
        void onRead(byte[] b, int len);
    }

    public interface OnSendAudioDataListener {
        void onRead(byte[] b, int len);
    }

    public interface OnCodeRunnableLiveListener {
        void onRead(byte[] b, int len);
    }

}
