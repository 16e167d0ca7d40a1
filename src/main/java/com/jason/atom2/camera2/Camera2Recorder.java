/*
 * Wraps one Android MediaRecorder in a small status machine: DEFAULT after construction, PREPARE
 * after a successful initRecorder, START while recording, PAUSE while paused, and DEFAULT again
 * after stopRecord, resetRecord or release. initRecorder mixes the caller's frame rate, bit rate,
 * size, path and rotation with audio, codec and fps settings read from the Atom2Account user info,
 * then prepares the recorder. The camera code is expected to take getSurface after that and only
 * then call startRecord, pauseRecord and resumeRecord, and finally stopRecord. Any exception in
 * these steps goes to recorderError, which sets isError, clears the shared recording flag and
 * deletes the output file.
 */
package com.jason.atom2.camera2;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Surface;

import com.jason.atom2.utils.CameraUtils;
import com.jason.atom2.utils.FileUtil;
import com.jason.common.SnoppaApp;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.common.CameraSize;

import java.io.IOException;

/**
 * 自定义Recorder
 */

public class Camera2Recorder {
    private static final String TAG = "MYRECORDER";

    /**
     * Status values kept in recorderStatus; each public step checks them so that a call in the
     * wrong state is skipped rather than passed to MediaRecorder.
     */
    public static final int STATUS_DEFAULT = 0;
    public static final int STATUS_PREPARE = 1;
    public static final int STATUS_START = 2;
    public static final int STATUS_PAUSE = 3;
    private int recorderStatus = STATUS_DEFAULT;
    /**
     * Set only by recorderError and cleared only by the constructor, so after a failure
     * startRecord and stopRecord do nothing until a new Camera2Recorder is created.
     */
    private boolean isError;
    private MediaRecorder.OnInfoListener infoListener;

    //-----------------------------------------------
    //   Recorder 配置
    //-----------------------------------------------
    private int audioSource = MediaRecorder.AudioSource.MIC;
    private int videoSource = MediaRecorder.VideoSource.SURFACE;
    private int outputFormat = MediaRecorder.OutputFormat.MPEG_4;
    private int audioEncoder = MediaRecorder.AudioEncoder.AAC;
    private int videoEncoder = MediaRecorder.VideoEncoder.H264;
    /**
     * Defaults used when a caller gives no value; initRecorder overwrites the frame rate, bit
     * rate, video encoder and rotation before each prepare.
     */
    private int videoFrameRate = 30;
    private int videoEncodingBitRate = 20736000;
    /**
     * Both audio values are filled from camera2Parameters on every initRecorder call; nothing else
     * sets them.
     */
    private int audioBitRate;
    private int audioSampleRates;
    private int videoRotation = 0;
    private String outputPath = "";

    private static final int ANAMORPHIC_COEFFICIENT = 16;
    private static final int VIDEOENCODER_H264 = MediaRecorder.VideoEncoder.H264;
    private static final int VIDEOENCODER_H265 = MediaRecorder.VideoEncoder.HEVC;

    private static final int SENSOR_ORIENTATION_DEFAULT_DEGREES = 90;
    private static final int SENSOR_ORIENTATION_INVERSE_DEGREES = 270;
    /**
     * Maps a Surface rotation constant to clockwise degrees, for example ROTATION_0 to 90; each
     * INVERSE_ORIENTATIONS entry is 180 degrees away from its DEFAULT counterpart.
     */
    public static final SparseIntArray DEFAULT_ORIENTATIONS = new SparseIntArray();
    private static final SparseIntArray INVERSE_ORIENTATIONS = new SparseIntArray();

    //-----------------------------------------------
    //   Recorder 实例
    //-----------------------------------------------
    private MediaRecorder myMediaRecorder;
    /**
     * Taken from the CameraSize on each initRecorder and passed unchanged to setVideoSize.
     */
    private int mWidth;
    private int mHeight;
    private CamcorderProfile camcorderProfile;
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        //      相机顺时针旋转 顺时针角度      背后摄像头顺时针旋转角度
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_0, 90);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_90, 0);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_180, 270);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_270, 180);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_0, 270);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_90, 180);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_180, 90);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_270, 0);
    }

    public Camera2Recorder(MediaRecorder.OnInfoListener infoListener) {
        this.infoListener = infoListener;
        myMediaRecorder = new MediaRecorder();
        recorderStatus = STATUS_DEFAULT;
        isError = false;
    }

    /**
     * MediaRecorder gives a usable input surface for the SURFACE video source only after
     * prepare(), so this belongs after initRecorder; after release() it returns null.
     */
    public Surface getSurface() {
        return myMediaRecorder == null ? null : myMediaRecorder.getSurface();
    }

    /**
     * @param audioSource       音频源
     * @param videoSource       视频源
     * @param outputFormat      输出格式
     * @param audioEncoder      音频编码
     * @param videoEncoder      视频编码
     * @param videoFrameRate    视频帧率
     * @param videoEncodingBitRate 视频比特率
     * @param cameraSize        相机分辨率
     * @param outputPath        输出路径
     * @param sensorOrientation 视频角度
     * @throws IOException IO异常
     */
    public void initRecorder(int audioSource, int videoSource, int outputFormat,
                             int audioEncoder, int videoEncoder, int videoFrameRate, int videoEncodingBitRate,
                             CameraSize cameraSize, String outputPath, int sensorOrientation) throws IOException {

        // A recorder that is already prepared or recording is left untouched; stopRecord or
        // resetRecord must bring the status back to DEFAULT before it can be configured again.
        if (recorderStatus != STATUS_DEFAULT) {
            return;
        }

        this.audioSource = audioSource;
        this.videoSource = videoSource;
        this.outputFormat = outputFormat;
        this.audioEncoder = audioEncoder;
        this.videoEncoder = videoEncoder;
        this.videoFrameRate = videoFrameRate;
        this.videoEncodingBitRate = videoEncodingBitRate;
        this.videoRotation = sensorOrientation;
        this.outputPath = outputPath;

        initRecorder(cameraSize, outputPath);
    }

    /**
     * Changes only frame rate, bit rate and rotation; sources, output format and audio encoder
     * keep their current field values.
     */
    public void initRecorder(int videoFrameRate, int videoEncodingBitRate, CameraSize cameraSize, String outputPath, int sensorOrientation) throws IOException {
        if (recorderStatus != STATUS_DEFAULT) {
            return;
        }

        this.videoFrameRate = videoFrameRate;
        this.videoEncodingBitRate = videoEncodingBitRate;
        this.videoRotation = sensorOrientation;
        initRecorder(cameraSize, outputPath);
    }

    /**
     * @param cameraSize 相机分辨率
     * @param outputPath 输出路径
     */
    public void initRecorder(CameraSize cameraSize, String outputPath) {
        try {
            // The casts truncate whatever numeric type camera2Parameters returns to int before it
            // is handed to MediaRecorder.
            audioBitRate = (int) Atom2Account.getInstance().userInfo.camera2Parameters.getCurrentAudioBitRate();
            audioSampleRates = (int) Atom2Account.getInstance().userInfo.camera2Parameters.getCurrentSampleRates();
            // videoFormat 0 selects H.264 and any other value HEVC, so this replaces any encoder
            // passed to the longer overload or set through setVideoEncoder.
            videoEncoder = Atom2Account.getInstance().userInfo.shootingModelParameter.videoFormat == 0 ? VIDEOENCODER_H264 : VIDEOENCODER_H265;
            Log.d(TAG, "initRecorder: videoEncoder = " + videoEncoder + " , " + Atom2Account.getInstance().userInfo.camera2Parameters.getVideoQuality());
            //          配置路径
            this.outputPath = outputPath;
            // MediaRecorder requires this order: sources, then output format, then encoders, size,
            // rates and output file, and prepare() last; moving a setter past prepare() throws and
            // ends in recorderError.
            myMediaRecorder.setAudioSource(audioSource);
            myMediaRecorder.setVideoSource(videoSource);
            myMediaRecorder.setOutputFormat(outputFormat);
            myMediaRecorder.setOnInfoListener(infoListener);
            // When a capture rate is configured and an fps range exists, the upper bound becomes
            // the capture rate, for example range {24, 30} gives 30.
            if (Atom2Account.getInstance().userInfo.camera2Parameters.getCaptureRate() != -1) {
                if (Atom2Account.getInstance().userInfo.camera2Parameters.getFpsRange() != null) {
                    Log.d(TAG, "initRecorder: --- : getFpsRange()[0] = " + Atom2Account.getInstance().userInfo.camera2Parameters.getFpsRange()[0]
                            + " , getFpsRange()[1] = " + Atom2Account.getInstance().userInfo.camera2Parameters.getFpsRange()[1]);
                    myMediaRecorder.setCaptureRate(Atom2Account.getInstance().userInfo.camera2Parameters.getFpsRange()[1]);
                }
            } else {
                cameraSize.getConfigVideoFps();
            }
            // Shooting model 3 with more than 30 fps overrides both the capture rate and the
            // encoded frame rate with 60.
            if (Atom2Account.getInstance().userInfo.shootingModelParameter.videoFPS > 30 && Atom2Account.getInstance().userInfo.currentShootingModel == 3) {
                videoFrameRate = 60;
                myMediaRecorder.setCaptureRate(60);
            }

            mWidth = cameraSize.getWidth();
            mHeight = cameraSize.getHeight();
            Log.d(TAG, "initRecorder: " + Atom2Account.getInstance().userInfo.settingsParameter.openAnamorphicLens + " , " + Atom2Account.getInstance().userInfo.cameraParameter.support_anamorphic_lens + " , videoRotation = " + videoRotation);
            Log.d(TAG, "initRecorder: videoFrameRate = " + videoFrameRate + " , cameraSize = " + cameraSize + " , mWidth = " + mWidth + " , mHeight = " + mHeight);
            myMediaRecorder.setVideoSize(mWidth, mHeight);
            myMediaRecorder.setVideoEncodingBitRate(videoEncodingBitRate);
            //--------------
            myMediaRecorder.setAudioEncoder(audioEncoder);
            myMediaRecorder.setAudioEncodingBitRate(audioBitRate);
            myMediaRecorder.setAudioSamplingRate(audioSampleRates);
            // Audio is always recorded as two channels, whatever the audio source.
            myMediaRecorder.setAudioChannels(2);
            //--------------
            myMediaRecorder.setVideoEncoder(videoEncoder);
            myMediaRecorder.setOutputFile(outputPath);

            // A requested 60 is written as 59: in shooting model 3 with videoFPS 60 the capture
            // rate stays 60 while setVideoFrameRate gets 59, and the field keeps 59 for
            // getVideoFrameRate.
            videoFrameRate = videoFrameRate == 60 ? 59 : videoFrameRate;
            myMediaRecorder.setVideoFrameRate(videoFrameRate);

            // Stored as rotation metadata in the output file; MediaRecorder accepts only 0, 90,
            // 180 or 270 here.
            myMediaRecorder.setOrientationHint(videoRotation);
            Log.e(TAG, "myMediaRecorder.prepare() --- " + outputPath);
            myMediaRecorder.prepare();

            // Reached only after prepare() succeeds; on any exception the status stays DEFAULT and
            // isError is set, so startRecord will skip.
            recorderStatus = STATUS_PREPARE;
        } catch (Exception e) {
            e.printStackTrace();
            recorderError();
        }
    }

    public void startRecord() {
        Log.d(TAG, "startRecord: recorderStatus =" + recorderStatus);
        try {
            // Any non-DEFAULT status passes this check, so calling it while already recording
            // hands start() to MediaRecorder again.
            if (isError || recorderStatus == STATUS_DEFAULT) {
                return;
            }
            myMediaRecorder.start();
            recorderStatus = STATUS_START;
        } catch (Exception e) {
            e.printStackTrace();
            recorderError();
        }
    }

    public void pauseRecord() {
        Log.d(TAG, "pauseRecord: ");
        try {
            if (recorderStatus == STATUS_START) {
                // Only a recording in START can be paused; MediaRecorder.pause() needs API level
                // 24 or higher.
                myMediaRecorder.pause();
                recorderStatus = STATUS_PAUSE;
            }
        } catch (Exception e) {
            e.printStackTrace();
            recorderError();
        }
    }

    public void resumeRecord() {
        Log.d(TAG, "resumeRecord: ");
        try {
            // Only a paused recorder is resumed, restoring START so that pauseRecord works again.
            if (recorderStatus == STATUS_PAUSE) {
                myMediaRecorder.resume();
                recorderStatus = STATUS_START;
            }
        } catch (Exception e) {
            recorderError();
            e.printStackTrace();
        }
    }

    public void stopRecord() {
        Log.d(TAG, "stopRecord: isError = " + isError
                + " , recorderStatus = " + recorderStatus);
        try {
            if (isError || recorderStatus == STATUS_DEFAULT) {
                return;
            }
            // Listeners are removed first so that no info or error callback reaches the caller
            // while the recorder is being torn down.
            myMediaRecorder.setOnErrorListener(null);
            myMediaRecorder.setOnInfoListener(null);
            myMediaRecorder.stop();
            myMediaRecorder.reset();
            // The recorder is released here, replaced by a new one and the status set to DEFAULT,
            // so initRecorder can configure it again.
            myMediaRecorder.release();
            myMediaRecorder = new MediaRecorder();
            recorderStatus = STATUS_DEFAULT;
        } catch (Exception e) {
            e.printStackTrace();
            recorderError();
        }
    }

    public void resetRecord() {
        Log.d(TAG, "resetRecord: " + myMediaRecorder );
        try {
            // A MediaRecorder reset returns it to its idle state so it can be configured again;
            // with an error, no recorder, or DEFAULT status only the status field is reset.
            if (!isError
                    && myMediaRecorder != null
                    && recorderStatus != STATUS_DEFAULT) {
                recorderStatus = STATUS_DEFAULT;
                myMediaRecorder.reset();
                return;
            }
            recorderStatus = STATUS_DEFAULT;
        } catch (Exception e) {
            e.printStackTrace();
            recorderError();
        }
    }

    public void release() {
        Log.d(TAG, "release: " + myMediaRecorder);
        try {
            // Nothing is released when there is no recorder.
            if (myMediaRecorder == null) {
                recorderStatus = STATUS_DEFAULT;
                return;
            }
            // After this the instance has no recorder, so it cannot be prepared again; a new
            // Camera2Recorder is needed.
            recorderStatus = STATUS_DEFAULT;
            myMediaRecorder.release();
            myMediaRecorder = null;
        } catch (Exception e) {
            Log.e(TAG, "release recorder exception");
            e.printStackTrace();
            recorderError();
        }
    }

    //---------------------------------------
    //  Recorder 发生错误
    //---------------------------------------
    private void recorderError() {
        // Ends the recording state for the shared camera object, so the rest of the app no longer
        // treats recording as active.
        isError = true;
        M2Camera2.getInstance().setRecordering(false);

        CameraSize ordianrySize = CameraUtils.getInstance().getOrdianrySize();
        // Only a 24 fps configuration triggers a fallback: 24 fps support is switched off, the fps
        // range becomes {30, 30}, the ordinary size is replaced by a 30 fps copy and the account
        // is saved; any other rate is left as is.
        switch (ordianrySize.getConfigVideoFps()) {
            case 24:
                Atom2Account.getInstance().userInfo.camera2Parameters.setSupportFPS_24(false);
                Atom2Account.getInstance().userInfo.camera2Parameters.setFpsRange(new int[]{30,30});
                CameraUtils.getInstance().setOrdinarySize(new CameraSize(ordianrySize, 30));
                Atom2Account.getInstance().updataAccount(false);
                break;
        }
        // Removes the partial output; outputPath starts as an empty string, so it is non-null even
        // before initRecorder.
        if (outputPath != null) {
            FileUtil.deleteFile(outputPath);
        }
        SnoppaApp.getContext();
    }


    public int getAudioEncoder() {
        return audioEncoder;
    }

    public int getAudioSource() {
        return audioSource;
    }

    public MediaRecorder getMyMediaRecorder() {
        return myMediaRecorder;
    }

    public int getOutputFormat() {
        return outputFormat;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public int getRecorderStatus() {
        return recorderStatus;
    }

    public int getVideoEncoder() {
        return videoEncoder;
    }

    public int getVideoEncodingBitRate() {
        return videoEncodingBitRate;
    }

    /**
     * After initRecorder this returns the value actually given to MediaRecorder, so 59 rather than
     * 60.
     */
    public int getVideoFrameRate() {
        return videoFrameRate;
    }



    public int getVideoSource() {
        return videoSource;
    }

    public void setAudioEncoder(int audioEncoder) {
        this.audioEncoder = audioEncoder;
    }

    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    public void setOutputFormat(int outputFormat) {
        this.outputFormat = outputFormat;
    }

    /**
     * Overwritten at the next initRecorder by the account's videoFormat choice, so it does not
     * reach MediaRecorder.
     */
    public void setVideoEncoder(int videoEncoder) {
        this.videoEncoder = videoEncoder;
    }

    /**
     * Setters only update fields; they have an effect when the next initRecorder overload that
     * reads that field prepares the recorder.
     */
    public void setVideoEncodingBitRate(int videoEncodingBitRate) {
        this.videoEncodingBitRate = videoEncodingBitRate;
    }

    public void setVideoFrameRate(int videoFrameRate) {
        this.videoFrameRate = videoFrameRate;
    }

    public void setVideoSource(int videoSource) {
        this.videoSource = videoSource;
    }


}
