/*
 * Holds the state and types shared by the squeeze encoder and decoder classes. The shared state
 * covers a stop request, per-track end-of-stream flags, play/pause, the source path and encoder
 * bitrate bounds. Two nested holders carry samples between threads and listeners, and three
 * listener interfaces report start, per-frame and completion events tagged with CODE_FLAG_VIDEO or
 * CODE_FLAG_AUDIO. initBiteRate fills minVideoBitRate and maxVideoBitRate from the first platform
 * encoder that supports a given MIME type.
 */
package com.jason.atom2.squeeze;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.util.Range;
import android.widget.Toast;

import com.jason.atom2.utils.DateUtils;

import java.util.Arrays;

public class Code {
    public static final String SQUEEZE = "-squeeze";
    private static final String TAG = "Code";
    public Context mContext;
    private Toast mToast;

    /**
     * Lock that the decoder's video and audio completion handlers take, so checking the other
     * thread's end flag and setting their own happen as one step.
     */
    public final Object codeLock = new Object();
    public boolean isRequestStop;// 是否请求停止
    public boolean isVieoEOS; //当前视频是否已经读取完
    public boolean isAudioEOS; //当前音频是否已经读取完
    public int maxVideoBitRate; // 视频的最大比特率
    public int minVideoBitRate;// 视频的最小比特率
    public String videoPath; //本地视频路径
    public boolean isPlaying;
    /**
     * True while the matching worker thread is not running; CodeDecoderUtils.startCode refuses to
     * start while either flag is false.
     */
    public boolean videoEnd;
    public boolean audioEnd;
    public boolean isDeletedSrc = false;
    private static final boolean SHOW_LOG = true;


    /**
     * One sample as handed to a listener: its BufferInfo, the track flag, its own byte copy and a
     * DateUtils timestamp taken when the object is built.
     */
    public class MediaMuxerData {
        public MediaCodec.BufferInfo bufferInfo; //编码信息
        public int code_flag; //哪条轨道
        public byte[] bufferData; //数据
        public String timestamp;

        public MediaMuxerData(MediaCodec.BufferInfo bufferInfo, int code_flag, byte[] bufferData) {
            this.bufferInfo = bufferInfo;
            this.code_flag = code_flag;
            this.timestamp = DateUtils.getTimestamp();
            this.bufferData = bufferData;
        }

        @Override
        public String toString() {
            // Prints the whole byte array, so the text grows with the sample size.
            return "MediaMuxerData{" +
                    "bufferData=" + Arrays.toString(bufferData) +
                    ", bufferInfo=" + bufferInfo +
                    ", code_flag=" + code_flag +
                    ", timestamp='" + timestamp + '\'' +
                    '}';
        }
    }

    /**
     * A decoded frame's presentation time in microseconds; the video decoder passes null data
     * because frames are rendered to a surface, not copied out.
     */
    public class CodeData {
        public byte[] data;
        public long presentationTimeUs;

        public CodeData(byte[] buffer, long presentationTimeUs) {
            this.data = buffer;
            this.presentationTimeUs = presentationTimeUs;
        }

        @Override
        public String toString() {
            return "CodeData{" +
                    "data=" + Arrays.toString(data) +
                    ", presentationTimeUs=" + presentationTimeUs +
                    '}';
        }
    }

    public interface OnCodeListener {

        void onCodeStart(String path, int flag);

        void onCodeProgress(String path, int flag, double progress);

        void onCodeCompleted(String path, int flag);

        void onCodeError(String msg, String path, int flag);

    }

    public interface OnCodeEncoderListener {

        void onEncoderStart(int flag);

        void onEncoderTrackReady(int flag, MediaFormat format);

        void onEncoderFrame(int flag, MediaMuxerData data);

        void onEncoderCompleted(int flag);

    }


    public interface OnCodeDecoderListener {

        void onDecoderStart(int flag, MediaFormat format);

        void onDecoderVideoFrame(int flag, CodeData codeData);

        /**
         * The returned value steers the audio reader: -1 ends reading and any value above 1000
         * makes it sleep 30 ms before the next sample.
         */
        int onDecoderAudioFrame(MediaMuxerData data);

        void onDecoderCompleted(int flag);
    }




    /**
     * Both timeouts are 10000 microseconds (10 ms) and are used as dequeue waits for MediaCodec
     * buffers.
     */
    public static final int CODE_TIMEOUT = 10000;
    /**
     * 当前处理的是视频
     */
    public static final int CODE_FLAG_VIDEO = 0;

    /**
     * 当前处理的是音频
     */
    public static final int CODE_FLAG_AUDIO = 1;



    public static final int TIMEOUT_US = 10000;
    public static final int HEIGHT_COEFFICIENT = 16;

    public void printLog() {
    }

    /**
     * Scans MediaCodecList in index order for encoders, picks the first whose supported types
     * contain mime exactly, and stores the lower and upper bounds of its supported video bitrate
     * range in bits per second.
     */
    public void initBiteRate(String mime) {
        int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo codecInfo = null;
        // The loop ends as soon as codecInfo is non-null, so later matching encoders are never
        // looked at.
        for (int i = 0; i < numCodecs && null == codecInfo; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            String[] types = info.getSupportedTypes();
            boolean found = false;
            for (int j = 0; j < types.length && !found; j++) {
                if (types[j].equals(mime)) {
                    System.out.println("found");
                    found = true;
                }
            }
            if (!found) {
                continue;
            }
            codecInfo = info;
        }
        // With no matching encoder both bitrate fields keep their previous values.
        if (null == codecInfo) {
            return;
        }
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mime);
        MediaCodecInfo.VideoCapabilities videocapabilities = capabilities.getVideoCapabilities();
        Range<Integer> bitrateRange = videocapabilities.getBitrateRange();
        if (null == bitrateRange) {
            return;
        }
        Log.d(TAG, "getSupportColorFormat: range : " + bitrateRange.toString());
        this.minVideoBitRate = bitrateRange.getLower();
        this.maxVideoBitRate = bitrateRange.getUpper();

    }
}
