package com.jason.atom2.camera2;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.Face;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import com.jason.atom2.helper.OnHelperListener;
import com.jason.common.SnoppaApp;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.common.CameraSize;
import com.jason.common.model.common.CameraVideoSize;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

public class M2Camera2 {
    private static final String TAG = "M2CAMERA2";
    private CameraDevice mCameraDevice;
    private final Object infoListenerLock = new Object();
    private final Object sessionLock = new Object();
    private SurfaceTexture mSurfaceTexture;
    private ImageReader mImageReader;
    private ImageReader rawImageReader;
    private ImageReader yuvImageReader;
    private CameraCharacteristics mCameraCharacteristics;
    /**
     * One permit, so only one holder at a time.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);
    private CaptureRequest.Builder mPreviewBuilder;
    private CameraCaptureSession mPreviewSession;
    private Handler mBackgroundHandler;
    private Surface mSurface;
    private StopRecorder stopRecorder;
    /**
     * Face detect mode requested when face display is on.
     */
    private Integer mFaceDetectMode = 2;
    private boolean isCameraConfig = false;


    /**
     * Stop parameters handed to the background handler as the object of message 0.
     */
    public static class StopRecorder {
        boolean isCaptureFailed = false;
        boolean isSave = true;
        String videoPath = null;
        String errorTag = null;

        StopRecorder(boolean isCaptureFailed, boolean isSave, String videoPath, String errorTag) {
            this.isCaptureFailed = isCaptureFailed;
            this.isSave = isSave;
            this.videoPath = videoPath;
            this.errorTag = errorTag;
        }

        public String getErrorTag() {
            return errorTag;
        }

        public String getVideoPath() {
            return videoPath;
        }

        public boolean isCaptureFailed() {
            return isCaptureFailed;
        }

        public boolean isSave() {
            return isSave;
        }
    }

    private double ratio;
    private double resultMic;
    private Float maxFocal;
    private onFaceFoundListener mOnFaceFoundListener;
    public interface onFaceFoundListener {
        void onFace(Face[] faces);
    }

    private boolean isShowFace;

    /**
     * The parameter hides the field of the same name. The builder is returned unchanged when
     * characteristics or the builder are missing, and a mode the device does not list is only
     * logged.
     */
    private CaptureRequest.Builder setAEMode(int aeMode, CaptureRequest.Builder mPreviewBuilder) {
        if (null == mCameraCharacteristics) {
            return mPreviewBuilder;
        }
        if (null == mPreviewBuilder) {
            return mPreviewBuilder;
        }
        boolean hasAEMode = false;
        int[] modes = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        if (modes != null) {
            for (int x : modes) {
                if (x == aeMode) {
                    hasAEMode = true;
                    break;
                }
            }
        }

        if (hasAEMode) {
            // With the flash switched off, auto-flash AE falls back to plain AE when requested
            if (aeMode == CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH && Atom2Account.getInstance().userInfo.cameraParameter.closeAEMode && Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 0) {
                mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
            } else {
                mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, aeMode);
            }
        } else {
            Log.i(TAG, "setAEMode: aemode " + aeMode + " is not supported");
        }
        return mPreviewBuilder;
    }

    public void setCompensation(int value) {
        if (mCameraDevice == null) {
            return;
        }
        Log.d(TAG, "setColorEffect  ---  value = " + value);
        isCanStopRecorder = false;
        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
        setRepeatingRequest(null, null);
        // Saved after the request is sent, even when that request failed and was only logged.
        Atom2Account.getInstance().userInfo.camera2Parameters.setExposure_compensation(value);
    }


    public void setAperture(Float value) {
        if (mCameraDevice == null) {
            return;
        }
        try {
            mPreviewBuilder.set(CaptureRequest.LENS_APERTURE, value);
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mSessionCaptureStatusCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        // Saved even when the request throws.
        Atom2Account.getInstance().userInfo.camera2Parameters.setApertures(value);
    }

    private CameraCaptureSession.CaptureCallback tempCallBack;

    public void setFocalLength(float value, boolean isSave, CameraCaptureSession.CaptureCallback callBack) {
        // Stored even when the method returns early; a null callback is replaced by
        // mSessionCaptureStatusCallback once the camera is configured.
        tempCallBack = callBack;
        if (mCameraDevice == null || !isCameraConfig || mPreviewBuilder == null) {
            return;
        }

        if (tempCallBack == null) {
            tempCallBack = mSessionCaptureStatusCallback;
        }
        // Compares against the saved value, so with isSave false the same distance can be applied
        // again on a later call.
        if (Atom2Account.getInstance().userInfo.camera2Parameters.getFocal_length() == value) {
            return;
        }
        maxFocal = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_focal_length();
        Log.d(TAG, "setFocalLength: max =" + maxFocal + ",value =" + value);
        if (null == maxFocal || (maxFocal != null && maxFocal.floatValue() == 0)) {
            return;
        }
        // Valid distances are 0 to maxFocal inclusive; a null or 0 maximum rejects every value.
        if ((value < 0) || (value > maxFocal)) {
            return;
        }
        Log.d(TAG, "setFocalLength set_LENS_FOCUS_DISTANCE : " + value);

        isCanStopRecorder = false;
        // Autofocus is switched off first, because Camera2 applies LENS_FOCUS_DISTANCE only when
        // AF mode is OFF.
        mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
        mPreviewBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, value);
        setRepeatingRequest(tempCallBack, null);
        if (isSave) {
            Atom2Account.getInstance().userInfo.camera2Parameters.setFocal_length(value);
        }

    }


    public void setFaceDetect(boolean isShow, onFaceFoundListener listener) {
        // The flag and listener are kept before the readiness checks, so they are recorded even
        // when no request is sent.
        isShowFace = isShow;
        mOnFaceFoundListener = listener;
        // Face detection is never requested on a high speed session.
        if (mCameraDevice == null || !isCameraConfig || isHighSpeedSession) {
            return;
        }
        if (mPreviewBuilder == null) {
            return;
        }
        isCanStopRecorder = false;
        // Uses mFaceDetectMode when shown and OFF otherwise.
        mPreviewBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, isShow ? mFaceDetectMode : CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF);
        setRepeatingRequest(null, null);
    }

    public void set(Range<Integer>
                            range) {
        if (mCameraDevice == null) {
            return;
        }
        if (mPreviewBuilder == null) {

            return;
        }
        isCanStopRecorder = false;
        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range);
        setRepeatingRequest(null, null);

    }

    /**
     * A null callback falls back to mSessionCaptureStatusCallback and a null builder to the field
     * of the same name, which this parameter hides. The config flag is set only after a request is
     * accepted, or when a non-Exception Throwable escapes.
     */
    private void setRepeatingRequest(CameraCaptureSession.CaptureCallback tempCallBack, CaptureRequest.Builder mPreviewBuilder) {
        if (mPreviewSession == null) {
            Log.e(TAG, "setRepeatingRequest: mPreviewSession = null");
            return;
        }
        if (tempCallBack == null) {
            tempCallBack = mSessionCaptureStatusCallback;
        }
        if (mPreviewBuilder == null) {
            mPreviewBuilder = this.mPreviewBuilder;
        }
        try {
            // A constrained high speed session takes only request lists built by
            // createHighSpeedRequestList, sent as a repeating burst instead of a single repeating
            // request.
            if (isHighSpeedSession) {

                CameraConstrainedHighSpeedCaptureSession highSpeedSession = (CameraConstrainedHighSpeedCaptureSession) mPreviewSession;
                List mPreviewList = highSpeedSession.createHighSpeedRequestList(mPreviewBuilder.build());
                highSpeedSession.setRepeatingBurst(mPreviewList, tempCallBack, mBackgroundHandler);

            } else {
                mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), tempCallBack, mBackgroundHandler);
            }
            formatFlashStatus(mPreviewBuilder);
        } catch (Exception e) {
            // A failed request leaves the configuration flag untouched
            e.printStackTrace();
            return;
        } catch (Throwable t) {
            setCameraConfig(true);
            throw t;
        }
        setCameraConfig(true);
    }

    private ArrayList<SessionCloseInfo> sessionCloseInfos = new ArrayList<>();

    public interface OnSessionCloseListener {
        void onClose();
    }

    /**
     * Pairs a tag with a close listener; a null listener is skipped when listeners run.
     */
    private class SessionCloseInfo {
        private String Tag;
        private OnSessionCloseListener sessionCloseListener;

        SessionCloseInfo(String tag, OnSessionCloseListener sessionCloseListener) {
            this.Tag = tag;
            this.sessionCloseListener = sessionCloseListener;
        }

        public OnSessionCloseListener getSessionCloseListener() {
            return sessionCloseListener;
        }

        public String getTag() {
            return Tag;
        }

        public void setSessionCloseListener(OnSessionCloseListener sessionCloseListener) {
            this.sessionCloseListener = sessionCloseListener;
        }

        public void setTag(String tag) {
            Tag = tag;
        }
    }

    /**
     * Runs every registered close listener under sessionLock; an exception from one ends the loop,
     * so later listeners are skipped.
     */
    private void closeSessionCallback() {
        try {
            synchronized (sessionLock) {
                Iterator<SessionCloseInfo> i = sessionCloseInfos.iterator();
                while (i.hasNext()) {
                    SessionCloseInfo info = i.next();
                    if (info.getSessionCloseListener() != null) {
                        info.getSessionCloseListener().onClose();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each reader is closed in its own try, so a failure closing one still closes the other, and
     * both fields are nulled even when close throws.
     */
    private void closeImageReader() {
        try {
            if (mImageReader != null)
                mImageReader.close();
        } catch (Exception e) {
            Log.e(TAG, "initImageReader: mImageReader.close() failed");
            e.printStackTrace();
        } finally {
            mImageReader = null;
        }
        try {
            if (rawImageReader != null)
                rawImageReader.close();
        } catch (Exception e) {
            Log.e(TAG, "initImageReader: rawImageReader.close() failed");
            e.printStackTrace();
        } finally {
            rawImageReader = null;
        }
    }

    private int currentId;

    private boolean isHighSpeedSession = false;
    /**
     * Rotation handed to the recorder in place of the rotation argument.
     */
    private int current_rotation = 90;
    private Camera2Recorder mCamera2_recorder;

    public void captureFailed(int captureSessionId) {
        synchronized (infoListenerLock) {
            if (mCamera2_recorder == null || SnoppaApp.getContext() == null) {
                return;
            }
            // Only session id 0 during an active recording with videoFormat 1 is handled; any
            // other failure is just logged.
            Log.d(TAG, "captureFailed: -- result = " + captureSessionId);
            // HEVC recording failed: fall back to the default format and stop the recording
            if (isRecordering && captureSessionId == 0
                    && Atom2Account.getInstance().userInfo.shootingModelParameter.videoFormat == 1) {
                // Guards against a second stop: once a capture failure has triggered a stop, later
                // failures return here.
                if (isCaptureFail) {
                    return;
                }
                isCaptureFail = true;
                Atom2Account.getInstance().userInfo.camera2Parameters.setSupportHighFramInHEVC(false);
                Atom2Account.getInstance().userInfo.shootingModelParameter.videoFormat = 0;
                // Stops as a failed capture with isSave false.
                stopRecorder(false, true, false, null);
            }
        }
    }

    /**
     * Cleared by every setter that sends a new request, and set again when stopRecorder runs.
     */
    private boolean isCanStopRecorder = true;
    private boolean isAddImageSurface = false;
    private boolean isCameraClose = false;
    private boolean isCaptureFail = false;
    private boolean isRecordering = false;

    public double getMICStatus() {
        if(mCamera2_recorder==null) {
            return 0;
        }
        if(mCamera2_recorder.getMyMediaRecorder()==null) {
            return 0;
        }
        if(mCamera2_recorder.getRecorderStatus()==0) {
            return 0;
        }
        resultMic = 0;
        try {
            // Amplitude is scaled so 600 maps to 1 and turned into decibels: an amplitude of 6000
            // gives ratio 10 and 20 dB, and anything at or below 600 returns 0.
            ratio = mCamera2_recorder.getMyMediaRecorder().getMaxAmplitude() / 600.0;
            if (ratio > 1) {
                resultMic = 20 * Math.log10(ratio);
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultMic = 0;
        }
        return resultMic;
    }

    public void initRecorder(int videoSource, int outputFormat, int videoEncoder, int audioSource, int audioEncoder,
                             int videoFrameRate, int videoEncodingBitRate, CameraSize videoSize, String outputPath,
                             int rotation) throws IOException {
        try {
            if (mCamera2_recorder != null) {
                mCamera2_recorder.release();
            }
            // Any previous recorder is released before being replaced, so two recorders never hold
            // the output at once.
            mCamera2_recorder = new Camera2Recorder(myInfoListener);
            // The recorder is built with current_rotation; the rotation argument is only logged.
            mCamera2_recorder.initRecorder(videoSource, outputFormat, videoEncoder, audioSource, audioEncoder,
                    videoFrameRate, videoEncodingBitRate, videoSize, outputPath, current_rotation);
            Log.d(TAG, "initRecorder: isCameraConfig = " + isCameraConfig + " , " + rotation + " , " + current_rotation
                    + " , " + videoFrameRate);
        } catch (Exception e) {
            e.printStackTrace();
            mCamera2_recorder.resetRecord();
            // Callers see every failure as an IOException carrying only the original message.
            throw new IOException(e.getMessage());
        }
    }

    public void startRecorder() throws Exception {
        if (mCameraDevice == null) {
            return;
        }
        try {
            currentId = Atom2Account.getInstance().userInfo.currentShootingModel;
            // Cleared while the session is rebuilt, so setFocalLength and setFaceDetect return
            // early until setRepeatingRequest succeeds and sets it again.
            setCameraConfig(false);
            CameraSize pictureSize = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureSize();
            CameraSize previewSize = Atom2Account.getInstance().userInfo.camera2Parameters.getPreviewSize();
            CameraSize videoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
            if (previewSize != null && previewSize.getWidth() != 0 && previewSize.getHeight() != 0) {
                Log.d(TAG, "startRecorder: " + pictureSize.toString() + " , " + previewSize.toString() + " , "
                        + videoSize.toString());
                mSurfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            }
            initYuvImage(videoSize);
            if (Atom2Account.getInstance().userInfo.cameraParameter.isVideoMode && !isDelay()) {
                mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            } else {
                mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            }
            // The capture intent is always VIDEO_RECORD, even when the preview template was
            // chosen.
            mPreviewBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CameraMetadata.CONTROL_CAPTURE_INTENT_VIDEO_RECORD);
            int[] fpsRange = Atom2Account.getInstance().userInfo.camera2Parameters.getFpsRange();
            boolean isVideoMode = Atom2Account.getInstance().userInfo.cameraParameter.isVideoMode;
            List<Surface> surfaces = new ArrayList<>();
            // The preview surface is created once and reused across sessions.
            if (mSurface == null) {
                mSurface = new Surface(mSurfaceTexture);
            }
            surfaces.add(mSurface);
            mPreviewBuilder.addTarget(mSurface);
            CameraVideoSize highVideoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSize();
            CameraSize configVideoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
            if (mCamera2_recorder != null) {
                Log.d(TAG, "startRecorder: -----------------------   isSupportIFrame = "
                        + Atom2Account.getInstance().userInfo.camera2Parameters.isSupportIFrame());
                Surface recorderSurface = mCamera2_recorder.getSurface();
                surfaces.add(recorderSurface);
                mPreviewBuilder.addTarget(recorderSurface);
            }
            if (Atom2Account.getInstance().userInfo.currentShootingModel == 3
                    && Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack) {
                // The YUV reader is added as a session output but not as a request target, and
                // only for shooting model 3 with wide angle tracking switched on.
                if (yuvImageReader != null) {
                    surfaces.add(yuvImageReader.getSurface());
                }
            }
            // Set before the session is created; the catch below clears it again if anything here
            // throws.
            isRecordering = true;
            // The session choice below groups as isVideoMode && ((currentId == 4 && the fps range
            // is supported) || configured fps > 30), so a 60 fps video size in video mode takes
            // the constrained high speed path in any shooting model.
            Log.d(TAG, "startRecorder: isAddImageSurface = " + isAddImageSurface + " , currentId = " + currentId);
            // High frame rates need a constrained high speed session
            if (isVideoMode && (currentId == 4 && highVideoSize.isSupporedMaxFps(fpsRange)
                    || configVideoSize.getConfigVideoFps() > 30)) {
                mCameraDevice.createConstrainedHighSpeedCaptureSession(surfaces, mSessionStatusCallback, mBackgroundHandler);
                isHighSpeedSession = true;
            } else {
                mCameraDevice.createCaptureSession(surfaces, mSessionStatusCallback, mBackgroundHandler);
                isHighSpeedSession = false;
            }
            Log.d(TAG, "startRecorder: isHighSpeedSession = " + isHighSpeedSession);
            mCamera2_recorder.startRecord();
        } catch (Exception e) {
            e.printStackTrace();
            isRecordering = false;
            SnoppaApp.getContext();
            if (mCamera2_recorder != null) {
                mCamera2_recorder.getOutputPath();
                Log.e(TAG, "startRecorder: error");
                mCamera2_recorder.release();
                mCamera2_recorder = null;
            }
        }
    }

    public void stopRecorder(boolean isForce, boolean isCaptureFailed, boolean isSave, String errorTag) {
        Log.d(TAG, "stopRecorder: isRecordering = " + isRecordering + " , " + isForce);
        if (!isRecordering) {
            return;
        }
        try {
            String videoPath = mCamera2_recorder != null ? mCamera2_recorder.getOutputPath() : null;
            // Replaces the previous field value; both queued messages carry this object, so a
            // second call before the message is handled overwrites what the handler receives.
            stopRecorder = new StopRecorder(isCaptureFailed, isSave, videoPath, errorTag);
            // Once the session is closed, finish stopping shortly afterwards
            setOnSessionCloseListener("M2Camera2_StopRecorder", new OnSessionCloseListener() {
                @Override
                public void onClose() {
                    // Removing message 0 first drops the pending 1200 ms fallback, so only one
                    // stop message is ever queued; the close callback shortens the wait to 50 ms.
                    mBackgroundHandler.removeMessages(0);
                    mBackgroundHandler.sendMessageDelayed(mBackgroundHandler.obtainMessage(0, stopRecorder), 50L);
                }
            });
            // Fallback in case the session close callback never arrives
            mBackgroundHandler.removeMessages(0);
            mBackgroundHandler.sendMessageDelayed(mBackgroundHandler.obtainMessage(0, stopRecorder), 1200L);
            isCanStopRecorder = true;
            // Called only after the close listener and the fallback message are in place, so a
            // close callback that fires at once still finds them.
            closePreviewSession();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void continueStopRecorder(boolean isCaptureFailed, boolean isNotify, String errorTag, String videoPath,
                                     OnHelperListener listener) {
        Log.d(TAG, "StopRecorderRunnable_run: " + mCamera2_recorder + " , " + isRecordering + " , " + isCameraClose);
        try {
            // Holds the single permit of mCameraOpenCloseLock for the whole stop, so it does not
            // interleave with other holders of that lock.
            mCameraOpenCloseLock.acquire();
            if (mCamera2_recorder != null && isRecordering && !isCameraClose) {
                try {
                    videoPath = mCamera2_recorder.getOutputPath();
                    // && binds tighter than || here, so status 3 always stops the recorder, while
                    // status 2 stops it only when the capture did not fail.
                    if (!isCaptureFailed && mCamera2_recorder.getRecorderStatus() == 2
                            || mCamera2_recorder.getRecorderStatus() == 3) {
                        mCamera2_recorder.stopRecord();
                    }
                    mCamera2_recorder.resetRecord();
                    mCamera2_recorder.release();
                    mCamera2_recorder = null;
                    isRecordering = false;
                    setOnSessionCloseListener("M2Camera2_StopRecorder", null);
                    resetAfterStopRecorder(isCaptureFailed, videoPath);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mCamera2_recorder != null) {
                        mCamera2_recorder.release();
                        isRecordering = false;
                        setOnSessionCloseListener("M2Camera2_StopRecorder", null);
                    }
                } finally {
                    // Runs even when stopping throws, so the listener still gets a path, but only
                    // when isNotify is true.
                    if (isNotify) {
                        Log.d(TAG, "run:StopRecorderRunnable  videoPath = " + videoPath);
                        if (listener != null) {
                            listener.onCompletedPath(videoPath);
                        }
                    }
                }
                Log.d(TAG, "run: onCaptureFailed  1111111");
                SnoppaApp.getContext();
                return;
            }
            // Reached when nothing is recording or the camera is closed; the recorder is still
            // released, and the listener is notified regardless of isNotify, with the caller's
            // videoPath.
            if (mCamera2_recorder != null) {
                mCamera2_recorder.resetRecord();
                mCamera2_recorder.release();
                mCamera2_recorder = null;
                isRecordering = false;
                setOnSessionCloseListener("M2Camera2_StopRecorder", null);
            }
            if (listener != null) {
                listener.onCompletedPath(videoPath);
            }
        } catch (Exception e) {
            Log.e(TAG, "InterruptedException  ");
            throw new RuntimeException("Interrupted while trying to lock camera closing.");
        } finally {
            mCameraOpenCloseLock.release();
        }
    }

    private void resetAfterStopRecorder(boolean isCaptureFailed, String path) {
        Log.d(TAG, "resetAfterStopRecorder: isCaptureFailed = " + isCaptureFailed + " , path = " + path);
        // A failed capture leaves no usable video, so its file is removed
        if (isCaptureFailed && path != null) {
            Log.d(TAG, "resetAfterStopRecorder: 2222");
            File file = new File(path);
            if (file.exists()) {
                Log.d(TAG, "resetAfterStopRecorder: 3333");
                file.delete();
            }
        }
        // Preview restarts only while the camera is open; a closed camera is left alone.
        if (!isCameraClose) {
            startPreview();
        }
    }

    private void saveIsoStatus() {
        int currentModel = Atom2Account.getInstance().userInfo.currentShootingModel;
        // Exposure state is saved as the ordinary values only for shooting models other than 0, 5,
        // 6 and 7.
        if (currentModel != 6 && currentModel != 7 && currentModel != 5 && currentModel != 0) {
            Atom2Account.getInstance().userInfo.cameraParameter.ordinaryExposureTime =
                    Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_time();
            Atom2Account.getInstance().userInfo.cameraParameter.ordinaryIsAutoIso =
                    Atom2Account.getInstance().userInfo.camera2Parameters.isAutoIso();
            Atom2Account.getInstance().userInfo.cameraParameter.ordinaryIso =
                    Atom2Account.getInstance().userInfo.camera2Parameters.getIsoValue();
        }
    }

    public void pauseRecorder() {
        if (mCamera2_recorder != null) {
            mCamera2_recorder.pauseRecord();
        }
        // Marked paused even when there is no recorder to pause.
        isPauseRecorder = true;
    }

    private boolean isPauseRecorder = false;

}
