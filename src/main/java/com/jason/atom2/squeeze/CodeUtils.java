/*
 * Compresses one .mp4 file, or a queue of them, into "-squeeze" copies by re-encoding the video
 * and passing audio samples through to a MediaMuxer. prepareCode sets up the video encoder, wraps
 * the encoder's input surface in an EGL surface, and points the video decoder at that surface;
 * startCode then opens the muxer and starts the decoder. Each decoded video frame is drawn into
 * the encoder. Audio samples from the decoder helper and encoded video samples share one queue,
 * which MediaDataThread writes to the muxer while reporting progress across all queued files. Once
 * both the audio and the video side report completion, stopCode lets the writer drain and finish
 * the file, and completedCallback then starts the next queued file while TimeOutThread watches for
 * stalls.
 */
package com.jason.atom2.squeeze;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.widget.Toast;

import com.jason.atom2.utils.FileUtil;
import com.jason.common.model.atom2.Atom2ImageTime;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class CodeUtils extends Code {

    private static final String TAG = "CodeUtils";

    private Context mContext;

    private String currentPath;
    private Atom2ImageTime currentImageTime;
    /**
     * Total duration of every accepted file, each getVideotime value times 1000; it is the
     * progress denominator and is compared with sample timestamps plus codeCurrentVideoTime.
     */
    private long codeDuration;
    /**
     * Summed duration of the files already finished, added in completedCallback, so progress for a
     * second file continues from where the first ended.
     */
    private long codeCurrentVideoTime;
    private long codeCurrentTime;
    private long codeCurrentAudioTime;
    /**
     * Highest percentage reported so far; it never decreases within a run and initCode resets it
     * to 0.
     */
    private double codeProgress;
    private double tempProgress;
    private StringBuilder mediaPath;
    private OnCodeListener onCodeListener;

    private int videoTrack;
    private int audioTrack;
    private MediaExtractor mMediaExtractor;
    private MediaCodec videoMediaCodec;
    private MediaCodec audioMediaCodec;
    private MediaMuxer mediaMuxer;
    private long textureTimestampNs;
    private EglCodecOutputSurface codecSurface;

    private TimeOutThread mTimeOutThread;
    private Toast mToast;

    private boolean isAudioTrackReady;
    private boolean isVideoTrackReady;
    private boolean isRequestStop;
    private boolean isPlaying;
    private boolean isVieoEOS;
    private boolean isAudioEOS;

    /**
     * Last activity time in milliseconds, refreshed by track-ready events, by each muxer write and
     * by TimeOutThread while paused.
     */
    private long timeOutThreadTime;

    /**
     * Guards additions to the sample queue and the check-and-stop on videoEnd/audioEnd, so only
     * the later of the two completions calls stopCode(false).
     */
    private final Object codeLock = new Object();

    private MediaDataThread mMediaDataThread;
    /**
     * FIFO of samples waiting for the muxer; startCode replaces it with a new one for each file,
     * producers add under codeLock and the writer removes index 0.
     */
    private Vector<MediaMuxerData> mediaMuxerVector;
    /**
     * True from muxer start until MediaDataThread finishes; stopCode deletes the source only while
     * it is false.
     */
    private boolean isStartMuxer;

    /**
     * Both are true while idle, so the first startCode passes its guard; startCode clears them and
     * the completion callbacks set them back.
     */
    private boolean videoEnd;
    private boolean audioEnd;

    /**
     * Files not yet started; its size is the remaining count passed to every listener callback.
     */
    private Vector<Atom2ImageTime> codePathVector;

    private CodeEncoderUtils codeEncoderUtils;
    private CodeDecoderUtils codeDecoderUtils;

    /**
     * Field initializers run before this body, so both listener fields are already set when the
     * helpers receive them.
     */
    public CodeUtils(Context context) {
        this.mContext = context;
        videoEnd = true;
        audioEnd = true;

        codeEncoderUtils = new CodeEncoderUtils(context, mOnCodeEncoderListener);
        codeDecoderUtils = new CodeDecoderUtils(context, mOnCodeDecoderListener);

        codePathVector = new Vector<>();
    }

    /**
     * Validates one file, rejects non-.mp4 names and names already holding "-squeeze", resets
     * progress state and prepares the codecs; startCode must be called afterwards to begin work.
     */
    public void initCode(Atom2ImageTime imageTime, boolean deletedSrc, OnCodeListener callback) throws NoSuchMethodException, NullPointerException, NumberFormatException, IllegalArgumentException, IOException {
        if (imageTime == null || imageTime.getFilePath() == null || imageTime.getVideotime() == null) {
            throw new NullPointerException("path is null");
        }
        if (!imageTime.getFilePath().endsWith(".mp4") || imageTime.getFilePath().contains("-squeeze")) {
            throw new IllegalArgumentException("This option is only available for video");
        }
        this.onCodeListener = callback;
        this.isDeletedSrc = deletedSrc;
        codePathVector.clear();
        codeDuration = 0;
        codeCurrentVideoTime = 0;
        codeCurrentAudioTime = 0;
        codeProgress = 0;
        try {
            // Integer multiplication: "5" gives 5000, but values above 2,147,483 overflow the int
            // product before it is stored as a long.
            codeDuration = Integer.valueOf(imageTime.getVideotime()) * 1000;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            throw new NumberFormatException(e.getMessage());
        }
        try {
            this.currentImageTime = imageTime;
            prepareCode(imageTime.getFilePath());
        } catch (IOException e) {
            e.printStackTrace();
            currentPath = null;
            deletedMediaPath();
            throw e;
        }
    }

    /**
     * Scans the list in order, queuing each valid entry and adding its duration; the first invalid
     * or squeezed entry ends the scan and the method throws, leaving earlier entries queued until
     * the next initCode clears them.
     */
    public void initCode(ArrayList<Atom2ImageTime> pathList, boolean deletedSrc, OnCodeListener callback) throws NoSuchMethodException, NullPointerException, NumberFormatException, IllegalArgumentException, IOException {
        if (pathList == null || pathList.size() < 1) {
            throw new NullPointerException("pathList is null or pathList.size < 1");
        }
        codePathVector.clear();
        boolean isAllVideo = true;
        boolean isSqueezed = false;
        codeDuration = 0;
        codeCurrentVideoTime = 0;
        codeCurrentAudioTime = 0;
        codeProgress = 0;
        for (Atom2ImageTime imageTime : pathList) {
            if (imageTime == null || imageTime.getFilePath() == null || imageTime.getVideotime() == null || !imageTime.getFilePath().endsWith(".mp4")) {
                isAllVideo = false;
                break;
            } else if (imageTime.getFilePath().contains("-squeeze")) {
                isSqueezed = true;
                break;
            }
            try {
                codeDuration += Integer.valueOf(imageTime.getVideotime()) * 1000;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                throw new NumberFormatException(e.getMessage());
            }
            Log.d(TAG, "initCode: codeDuration = " + codeDuration + " , imageTime = " + imageTime.toString());
            codePathVector.add(imageTime);
        }
        if (!isAllVideo || isSqueezed) {
            throw new IllegalArgumentException("This option is only available for video");
        }
        this.onCodeListener = callback;
        this.isDeletedSrc = deletedSrc;
        try {
            // With videotimes 4, 6 and 10, codeDuration is 20000; the first file becomes current
            // and callbacks then report 2 remaining.
            currentImageTime = codePathVector.remove(0);
            prepareCode(currentImageTime.getFilePath());
        } catch (IOException e) {
            e.printStackTrace();
            currentPath = null;
            deletedMediaPath();
            throw e;
        }
    }

    /**
     * 初始化
     */
    private void prepareCode(String path) throws IOException {
        // videoPath is read later by startCode for the output name and by startMediaMuxer, and
        // stopCode nulls it.
        videoPath = path;
        mMediaExtractor = new MediaExtractor();
        mMediaExtractor.setDataSource(videoPath);
        int trackId = mMediaExtractor.getTrackCount();
        MediaFormat mediaFormat;
        String mimeType;
        codeDecoderUtils.setVideoPath(path);
        for (int i = 0; i < trackId; i++) {
            mediaFormat = mMediaExtractor.getTrackFormat(i);
            mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
            if (mimeType.startsWith("video/")) {
                mMediaExtractor.selectTrack(i);
                // The encoder must be initialized before createCodecSurface, because the EGL
                // surface wraps the encoder's input surface and takes its width, height and
                // rotation.
                codeEncoderUtils.initVideoCodec(mimeType, mediaFormat);
                break;
            }
        }
        createCodecSurface();

        // Each extractor here only reads track formats, so it is released as soon as the first
        // video track's format has been handed over.
        mMediaExtractor.release();

        // 创建解码器
        mMediaExtractor = new MediaExtractor();
        mMediaExtractor.setDataSource(videoPath);
        trackId = mMediaExtractor.getTrackCount();
        for (int i = 0; i < trackId; i++) {
            mediaFormat = mMediaExtractor.getTrackFormat(i);
            mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
            if (mimeType.startsWith("video/")) {
                mMediaExtractor.selectTrack(i);
                codeDecoderUtils.initVideoCodec(mimeType, mediaFormat);
                break;
            }
        }
        mMediaExtractor.release();

        // The decoder renders into codecSurface's output surface, which onDecoderVideoFrame then
        // draws onto the encoder surface.
        codeDecoderUtils.setOutputSurface(codecSurface.getmOutputSurface());
    }

    /**
     * 开始转码
     */
    public void startCode() throws IllegalStateException, IOException {
        // Both end flags must be true, meaning the previous file finished on both sides;
        // prepareCode must already have run so videoPath and the codecs are set.
        if (!videoEnd) {
            throw new IllegalStateException("video thread is start!");
        } else if (!audioEnd) {
            throw new IllegalStateException("audio thread is start!");
        }
        isRequestStop = false;
        isPlaying = true;

        videoEnd = false;
        audioEnd = false;

        isStartMuxer = false;
        textureTimestampNs = 0;
        mediaMuxerVector = new Vector<>();

        // The output name comes from the source path, and any existing file with that name is
        // deleted first.
        currentPath = createMediaPath(videoPath);
        mediaMuxer = new MediaMuxer(currentPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        // Only the decoder is started here; the muxer starts later, when the encoder reports its
        // video track.
        codeDecoderUtils.startCode();
        if (onCodeListener != null) {
            onCodeListener.onCodeStart(videoPath, codePathVector.size());
        }
        // A new watchdog is started for each file; the previous one sees it has been replaced and
        // returns.
        mTimeOutThread = new TimeOutThread();
        mTimeOutThread.start();
    }

    /**
     * In this class isPlaying holds back only the writer thread and freezes the time-out clock, so
     * queued samples pile up until resumeCode.
     */
    public void pauseCode() {
        this.isPlaying = false;
    }

    public void resumeCode() {
        this.isPlaying = true;
    }

    /**
     * 停止转码
     */
    private void stopCode(boolean isStartNextEncoder) {
        // Called with false by the later of the two completions, by the writer thread with its
        // error flag, and with true when the next file fails to start. Setting isRequestStop is
        // what lets MediaDataThread leave its loop once the queue is empty.
        Log.e(TAG, "stopCode: ----- ");
        // The source is deleted here only when deletion was requested, no next file is starting,
        // the muxer is not running and the path is known.
        if (isDeletedSrc && !isStartNextEncoder && !isStartMuxer && videoPath != null) {
            FileUtil.deleteFile(videoPath);
        }
        videoPath = null;
        isRequestStop = true;
        isPlaying = false;

        isVieoEOS = true;
        isAudioEOS = true;

        if (codecSurface != null) {
            codecSurface.release();
            codecSurface = null;
        }
    }

    /**
     * 创建数据储存的地址
     */
    private String createMediaPath(String path) {
        mediaPath = new StringBuilder();
        // A path with no '/' makes lastIndexOf return -1 and substring throw; without a '-',
        // "/d/clip.mp4" becomes "/d/clip-squeeze.mp4".
        String directory = path.substring(0, path.lastIndexOf("/"));
        String name = path.substring(path.lastIndexOf("/"), path.length());
        Log.d(TAG, "createMediaPath: directory = " + directory + " , name = " + name);
        mediaPath.append(directory);
        // Without a '-' in the file name the marker goes before the extension. name
        // keeps its leading '/'; "/d/VID-01.mp4" becomes "/d/VID-squeeze-01.mp4".
        int splitIndex = name.indexOf("-") < 0 ? name.lastIndexOf(".") : name.indexOf("-");
        mediaPath.append(name.substring(0, splitIndex));
        mediaPath.append("-squeeze");
        mediaPath.append(name.substring(splitIndex, name.length()));
        File file = new File(mediaPath.toString());
        // A leftover output from an earlier run is removed so the muxer writes a fresh file.
        if (file.exists()) {
            file.delete();
        }
        return mediaPath.toString();
    }

    /**
     * 创建输出Surface
     */
    private void createCodecSurface() {
        // The surface from the previous file is released before one is built for the new encoder.
        if (codecSurface != null) {
            codecSurface.release();
            codecSurface = null;
        }
        codecSurface = new EglCodecOutputSurface(null, codeEncoderUtils.getInputSurface(), codeEncoderUtils.getVideoWidth(), codeEncoderUtils.getVideoHeight(), codeEncoderUtils.getmRotation());
    }

    /**
     * 删除出错的转码文件
     */
    private void deletedMediaPath() {
        // Removes the output named by currentPath and does nothing when it is null, which is why
        // completedCallback clears currentPath before preparing the next file.
        if (currentPath != null) {
            File file = new File(currentPath);
            boolean isOK = file.delete();
            Log.d(TAG, "deletedMediaPath: isOK = " + isOK);
        }
    }

    /**
     * 压缩进度回调
     */
    private void codeProgressCallback(int code_flag, long timeUs) {
        // Only video timestamps move progress; audio samples return at once.
        if (code_flag == CODE_FLAG_AUDIO) {
            return;
        } else {
            codeCurrentTime = timeUs + codeCurrentVideoTime;
        }
        try { // 保留小数点后两位
            // Rounding to 4 places and multiplying by 100 keeps two decimals: timeUs 2,500,000
            // plus 5,000,000 over 20,000,000 gives 0.375, so 37.5. A codeDuration of 0 yields NaN
            // or Infinity, BigDecimal throws NumberFormatException, and tempProgress keeps its old
            // value.
            tempProgress = new BigDecimal((float) codeCurrentTime / (float) codeDuration).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue() * 100;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (tempProgress > codeProgress) {
            codeProgress = tempProgress;
        }
        // 进度回调
        if (onCodeListener != null) {
            onCodeListener.onCodeProgress(currentImageTime.getFilePath(), codePathVector.size(), codeProgress);
        }
    }

    /**
     * 压缩完成
     */
    private void completedCallback(String path) {
        // Runs on the writer thread after the muxer stops; it reports the output path, or the
        // source path when currentPath is null.
        if (onCodeListener != null) {
            if (currentPath != null) {
                onCodeListener.onCodeCompleted(currentPath, codePathVector.size());
            } else {
                onCodeListener.onCodeCompleted(path, codePathVector.size());
            }
        }
        try {
            if (currentImageTime != null) {
                // A finished file with videotime 4 adds 4000, so timestamps of the next file count
                // on from there.
                codeCurrentVideoTime += (Integer.valueOf(currentImageTime.getVideotime()) * 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (codePathVector.size() > 0) {
            try {
                // Cleared so that deletedMediaPath in the catch removes only an output created by
                // this next file's startCode.
                currentPath = null;
                currentImageTime = codePathVector.remove(0);
                videoPath = currentImageTime.getFilePath();
                prepareCode(videoPath);
                // startCode's guard passes only because both end flags were set back by the
                // completions of the finished file.
                startCode();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                if (onCodeListener != null) {
                    onCodeListener.onCodeError(videoPath, e.getMessage(), codePathVector.size());
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (onCodeListener!= null) {
                    onCodeListener.onCodeError(videoPath, e.getMessage(), codePathVector.size());
                }
                deletedMediaPath();
                // true keeps stopCode from deleting the failed file's source.
                stopCode(true);
            }
        }
    }

    private OnCodeEncoderListener mOnCodeEncoderListener = new OnCodeEncoderListener() {
        @Override
        public void onEncoderStart(int code_flag) {
            Log.d(TAG, "onEncoderStart: code_flag = " + code_flag);
        }

        // Registers the encoder's video track and starts the muxer; MediaMuxer takes no addTrack
        // after start, so only tracks registered before this call reach the file.
        @Override
        public void onEncoderTrackReady(int code_flag, MediaFormat outputFormat) {
            Log.d(TAG, "onEncoderTrackReady: code_flag = " + code_flag);
            synchronized (codeLock) {
                if (code_flag == CODE_FLAG_VIDEO) {
                    videoTrack = mediaMuxer.addTrack(outputFormat);
                    isVideoTrackReady = true;
                    timeOutThreadTime = System.currentTimeMillis();
                }
                // Called whatever the flag; isStartMuxer makes repeated calls no-ops.
                startMediaMuxer();
            }
        }

        @Override
        public void onEncoderFrame(int code_flag, MediaMuxerData mediaMuxerData) {
            synchronized (codeLock) {
                if (mediaMuxerVector != null) {
                    // Samples that arrive before the first startCode has created the queue are
                    // dropped.
                    mediaMuxerVector.add(mediaMuxerData);
                }
            }
        }

        @Override
        public void onEncoderCompleted(int code_flag) {
            Log.d(TAG, "onEncoderCompleted: code_flag = " + code_flag);
            synchronized (codeLock) {
                // Video completion is counted only here, and audio completion only in the decoder
                // listener; the later of the two, under codeLock, stops the file.
                if (code_flag == CODE_FLAG_VIDEO) {
                    videoEnd = true;
                    if (audioEnd) {
                        stopCode(false);
                    }
                }
            }
        }
    };

    /**
     * 开启多路输出合成线程
     */
    private void startMediaMuxer() {
        // Starts the muxer and its writer thread once per file.
        if (mediaMuxer != null && !isStartMuxer) {
            Log.d(TAG, "startMediaMuxer: ");
            mediaMuxer.start();
            // The thread keeps its own copy of the source path because stopCode nulls videoPath
            // before the thread finishes.
            mMediaDataThread = new MediaDataThread(videoPath);
            mMediaDataThread.start();
            isStartMuxer = true;
        }
    }

    /**
     * Drains the sample queue into the muxer, then finalizes the file and hands over to
     * completedCallback.
     */
    private class MediaDataThread extends Thread {

        private String path;

        public MediaDataThread(String path) {
            this.path = path;
        }

        @Override
        public void run() {
            MediaMuxerData mediaMuxerData;
            boolean isStop = false;
            while (true) {
                try {
                    // The loop ends only when a stop is requested and the queue is empty, so
                    // samples queued before stopCode are still written.
                    if (isRequestStop && mediaMuxerVector.size() < 1) {
                        Log.e(TAG, "MediaDataThread run: isRequestStop = " + isRequestStop);
                        break;
                    }
                    if (mediaMuxerVector.size() < 1) {
                        sleep(50);
                        continue;
                    }
                    // stopCode also clears isPlaying, so without the isRequestStop test a stopped
                    // file would never drain.
                    if (!isRequestStop && !isPlaying) {
                        sleep(50);
                        continue;
                    }

                    mediaMuxerData = mediaMuxerVector.remove(0);
                    // Samples with a timestamp below 0 are dropped and never written.
                    if (mediaMuxerData.bufferInfo.presentationTimeUs < 0) {
                        continue;
                    }
                    // Any flag other than video is written to the audio track.
                    int flag = mediaMuxerData.code_flag == CODE_FLAG_VIDEO ? videoTrack : audioTrack;

                    codeProgressCallback(mediaMuxerData.code_flag, mediaMuxerData.bufferInfo.presentationTimeUs);
                    ByteBuffer byteBuffer = ByteBuffer.wrap(mediaMuxerData.bufferData); // 自己定义的缓存空间
                    mediaMuxer.writeSampleData(flag, byteBuffer, mediaMuxerData.bufferInfo);
                    // Each write refreshes the time-out clock; TimeOutThread also refreshes it
                    // while paused.
                    timeOutThreadTime = System.currentTimeMillis();
                } catch (Exception e) {
                    // Any exception ends the loop; the muxer is still stopped below.
                    e.printStackTrace();
                    Log.e(TAG, "MediaDataThread run: e.getMessage() = " + e.getMessage());
                    break;
                }
            }
            // Stopping finalizes the file; the source is deleted only after a successful stop, and
            // a failure marks the output for deletion.
            try {
                mediaMuxer.stop();
                mediaMuxer.release();
                if (isDeletedSrc && path != null) {
                    FileUtil.deleteFile(path);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // 删除压缩失败的文件
                isStop = true;
            }
            isStartMuxer = false;
            stopCode(isStop);
            if (isStop) {
                if (onCodeListener != null) {
                    onCodeListener.onCodeError(currentPath, "muxer stop error", codePathVector.size());
                }
                deletedMediaPath();
            }
            // Runs on both branches and may start the next queued file from this thread.
            completedCallback(path);
        }

    }

    private OnCodeDecoderListener mOnCodeDecoderListener = new OnCodeDecoderListener() {
        @Override
        public void onDecoderStart(int code_flag, MediaFormat outputFormat) {
            Log.d(TAG, "onDecoderStart: code_flag = " + code_flag);
            if (code_flag == CODE_FLAG_AUDIO) {
                // The audio track uses the decoder-side format, and audio samples reach the queue
                // through onDecoderAudioFrame without passing the encoder.
                audioTrack = mediaMuxer.addTrack(outputFormat);
                isAudioTrackReady = true;
                timeOutThreadTime = System.currentTimeMillis();
            }
        }

        @Override
        public void onDecoderVideoFrame(int code_flag, CodeData codeData) {
            Log.d(TAG, "onDecoderFrame: code_flag = " + code_flag + " , codeData.presentationTimeUs = " + codeData.presentationTimeUs + " , " + textureTimestampNs);
            if (code_flag == CODE_FLAG_VIDEO) {
                // Order: make the encoder surface current, wait for the decoded image, draw it,
                // drive the encoder, stamp the frame, then swap it in.
                codecSurface.makeEncodeSurfaceCurrent();
                codecSurface.awaitImg();
                codecSurface.onDraw();
                codeEncoderUtils.encoderVideo(false, codeData.presentationTimeUs);
                // Microseconds times 1000, so 33,333 becomes 33,333,000 and the output keeps the
                // source timing.
                codecSurface.setTimesEglSurfaceTimestamp(codeData.presentationTimeUs * 1000L);
                codecSurface.swapBuffers();
                // Output frames carry the source timestamps; textureTimestampNs only counts
                // 34 ms (34000000 ns) per frame for the log.
                textureTimestampNs += 34000000;
            }
        }

        @Override
        public int onDecoderAudioFrame(MediaMuxerData mediaMuxerData) {
            synchronized (codeLock) {
                if (mediaMuxerVector != null)
                {
                    mediaMuxerVector.add(mediaMuxerData);
                    return mediaMuxerVector.size();
                }
            }
            return -1;
        }

        @Override
        public void onDecoderCompleted(int code_flag) {
            Log.i(TAG, "onDecoderCompleted: code_flag = " + code_flag);
            if (code_flag == CODE_FLAG_VIDEO) {
                // The end of the video decoder only signals end of stream to the encoder; video
                // counts as finished when the encoder calls onEncoderCompleted.
                codeEncoderUtils.encoderVideo(true, 0);
            } else {
                synchronized (codeLock) {
                    audioEnd = true;
                    if (videoEnd) {
                        stopCode(false);
                    }
                }
            }
        }
    };

    /**
     * Watchdog that reports an error and deletes the current output when no activity has been
     * recorded for ten seconds.
     */
    private class TimeOutThread extends Thread {

        @Override
        public void run() {
            timeOutThreadTime = System.currentTimeMillis();
            while (true) {
                try {
                    Log.d(TAG, "MediaDataThread = run: " + (System.currentTimeMillis() - timeOutThreadTime));
                    // The thread ends quietly once its file is stopped or a newer file has started.
                    if (isRequestStop || mTimeOutThread != this) {
                        return;
                    }
                    // A pause counts as activity.
                    if (!isPlaying) {
                        timeOutThreadTime = System.currentTimeMillis();
                    }
                    // A report follows 10000 ms without a refresh of timeOutThreadTime. With 500
                    // ms sleeps, the report comes 10 to 10.5 s after the last activity.
                    if ((System.currentTimeMillis() - timeOutThreadTime) >= 10000) {
                        Log.d(TAG, "MediaDataThread = run: time out");
                        break;
                    }
                    sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (onCodeListener != null) {
                onCodeListener.onCodeError(videoPath, "Code time out!", codePathVector.size());
            }
            deletedMediaPath();
        }
    }

}
