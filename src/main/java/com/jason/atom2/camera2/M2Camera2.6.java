package com.jason.atom2.camera2;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.os.Handler;
import android.util.Log;
import com.jason.atom2.utils.CameraUtils;
import com.jason.atom2.utils.LocationSupplier;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.common.CameraSize;
import java.util.ArrayList;

public class M2Camera2 {
	private boolean isShowShutter = true;
	private boolean isCameraConfig = false;
	private CameraManager mCameraManager;// 摄像头管理器
	private Handler mBackgroundHandler;// 子线程Handler
	private int mState = 0;// 用来标记拍照流程所处的状态
	private CameraCaptureSession mPreviewSession;
	private CaptureRequest.Builder mPreviewBuilder;
	private int mImageFormat = ImageFormat.YUV_420_888;
	private ImageReader mImageReader;
	private ImageReader rawImageReader;
	private String cameraId;
	private DelayImageFormatConfigListener delayImageFormatConfigListener;
	private CameraDevice mCameraDevice;
	private CameraCharacteristics mCameraCharacteristics;
	private Integer capture_result_ae;
	private int current_rotation = 90;
	private Integer currentISO = null;
	private Long currentExposureTime = null;// 纳秒
	private boolean isDistortionMode = false;
	private boolean isTakeDelayPicture = false;
	private RawImageAvailableListener rawImageAvailableListener = new RawImageAvailableListener();
	private ArrayList<Camera2ImageDataInfo> camera2ImageDataListeners = new ArrayList<>();
	private final MediaActionSound media_action_sound = new MediaActionSound();

	public void takeBurstPictures(int takemode, boolean isUnLockFocus, float distance) {
		Log.d("M2CAMERA2", "takeBurstPictures: mCameraDevice = " + mCameraDevice + " , takemode = " + takemode + " , isUnLockFocus = " + isUnLockFocus + " , distance = " + distance + " , current_rotation = " + current_rotation);
		if (mCameraDevice == null) {
			return;
		}
		if (mPreviewSession == null) {
			return;
		}
		CaptureRequest.Builder captureRequestBuilder;
		int burst_count = 100;
		ArrayList<CaptureRequest> captureList = new ArrayList<>();
		try {
			for (int i = 0; i < burst_count; i++) {
				// No path is reported for frame 0; listeners receive one path per frame for
				// indexes 1 to burst_count - 1.
				if (i > 0) {
					// The listener list is iterated under the class-wide lock. Any code that
					// changes camera2ImageDataListeners must hold the same lock, or the loop can
					// throw ConcurrentModificationException.
					synchronized (M2Camera2.class) {
						for (Camera2ImageDataInfo camera2ImageDataInfo : camera2ImageDataListeners) {
							String imagePath = CameraUtils.getInstance().getCurrentPath();
							camera2ImageDataInfo.getCamera2ImageDataListener().onBurstPicturesPath(getPathFromText(imagePath, i));
						}
					}
				}
				int picture_format_position = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1 ? 1 : 0;
				int whitebalance_position = Atom2Account.getInstance().userInfo.camera2Parameters.getWhiteBalance();
				int exposure_compensation = Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_compensation();
				int max_exposure_compensation = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_exposure_compensation();
				captureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
				captureRequestBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
				// A white balance position of 0 leaves the template's white balance untouched.
				if (whitebalance_position > 0) {
					setWhiteBalances(whitebalance_position, captureRequestBuilder);
				}
				// Compensation is written only when the stored maximum is positive, so a zero
				// range sends nothing.
				if (max_exposure_compensation > 0) {
					captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposure_compensation);//设置曝光补偿
				}

				// Exposure precedence: an AE-locked takemode 2 uses the stored ISO and exposure
				// time first. Otherwise a manual ISO is applied only when currentISO is non-null.
				// Anything else falls back to auto exposure.
				if (takemode == 2 && Atom2Account.getInstance().userInfo.cameraParameter.isLockAEMode) {
					captureRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
					captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, Atom2Account.getInstance().userInfo.camera2Parameters.getIsoValue());
					captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_time());
					setAEMode(0, captureRequestBuilder);
				} else if (!Atom2Account.getInstance().userInfo.camera2Parameters.isAutoIso() && currentISO != null) {
					Log.d("M2CAMERA2", "takeBurstPictures: 11111111111111");
					captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, currentISO);
					captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
					setAEMode(0, captureRequestBuilder);
					captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, currentExposureTime);
				} else {
					Log.d("M2CAMERA2", "takeBurstPictures: 22222222222222");
					setAutoAeMode(captureRequestBuilder, false);
				}
				// When isDelay() is true, no JPEG orientation is set and the template default
				// stays.
				if (!isDelay()) {
					Log.d("M2CAMERA2", "takeBurstPictures: current_rotation = " + current_rotation);
					captureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, current_rotation);
				}
				// A negative distance, as lockFocus passes with -1, leaves focus to the template
				// unless takemode is 3. Camera2 reads distance in diopters, so 0 means infinity.
				// Only in delay mode does 0 switch AF to AUTO; otherwise AF is OFF so the lens
				// holds the requested distance.
				if (takemode == 3 || distance >= 0) {
					captureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance);
					if (isDelay() && distance == 0) {
						captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
					} else {
						captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
					}
				}
				{
					// Quality steps down by 20 per level: level 0 gives 90, 1 gives 70, 2 gives
					// 50.
					byte jpeg_quality = (byte) (90 - (Atom2Account.getInstance().userInfo.camera2Parameters.getPictureQuality() * 20));
					captureRequestBuilder.set(CaptureRequest.JPEG_QUALITY, jpeg_quality);
					if (LocationSupplier.getInstance().getLocation() != null) {
						captureRequestBuilder.set(CaptureRequest.JPEG_GPS_LOCATION, LocationSupplier.getInstance().getLocation());
					}
				}
				// A crop region is set only for a positive zoom and a non-null rectangle;
				// otherwise the full sensor area is used.
				if (Atom2Account.getInstance().userInfo.camera2Parameters.getCameraZoom() > 0) {
					float mFinalZoom = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraZoom();
					Rect mCurrentRegion = null;
					try {
						mCurrentRegion = Atom2Account.getInstance().userInfo.camera2Parameters.getNewRect(mCameraManager.getCameraCharacteristics(cameraId), mFinalZoom, isDistortionMode);
					} catch (CameraAccessException e) {
						e.printStackTrace();
					}
					if (mCurrentRegion != null) {
						captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, mCurrentRegion);
					}
				}
				captureRequestBuilder.setTag("capture");
				// 拍照RAW
				if (Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat == 1 && rawImageReader != null && Atom2Account.getInstance().userInfo.currentShootingModel == 2) {
					captureRequestBuilder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON);
				}
				if (rawImageReader != null) {
					Log.d("M2CAMERA2", "takeBurstPictures: captureRequestBuilder.addTarget(rawImageReader.getSurface());");
					captureRequestBuilder.addTarget(rawImageReader.getSurface());
				}

				// With no image reader, the request gets no JPEG/YUV target and only the RAW
				// surface, if any, receives data.
				if (mImageReader == null) {
					Log.e("M2CAMERA2", "takeBurstPictures: mImageReader == null");
					setCameraConfig(true);
				} else if (Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat == 1 && Atom2Account.getInstance().userInfo.currentShootingModel == 2 && picture_format_position == 0) {
					Log.d("M2CAMERA2", "takeBurstPictures: picture_format_position = 1");
					captureRequestBuilder.addTarget(mImageReader.getSurface());
				} else {
					Log.d("M2CAMERA2", "takeBurstPictures: captureRequestBuilder.addTarget(mImageReader.getSurface());");
					captureRequestBuilder.addTarget(mImageReader.getSurface());
				}

				captureList.add(captureRequestBuilder.build());
			}
			// Torch mode for flash_mode 2 is switched on before the burst and off again in the
			// completion callback after the last frame.
			if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 2) {
				setFlashMode(CaptureRequest.FLASH_MODE_TORCH);
			}

			CameraCaptureSession.CaptureCallback CaptureCallback = new CameraCaptureSession.CaptureCallback() {
				// Counts completed frames across the whole burst. Every callback before the last
				// one returns early, so preview restore and torch-off run once, after the final
				// frame.
				int mPictureCounter = 0;

				@Override
				public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
					Log.d("M2CAMERA2", "takeBurstPictures onCaptureCompleted: " + request.getTag() + " , afMode : " + result.get(TotalCaptureResult.CONTROL_AF_MODE) + " , aeMode : " + result.get(TotalCaptureResult.CONTROL_AE_MODE) + " , falshMode : " + result.get(TotalCaptureResult.FLASH_MODE));
					// Every burst request is tagged "capture" a few lines above, so each frame's
					// result is handed to the RAW listener in turn.
					if (request.getTag() == "capture") {
						rawImageAvailableListener.setCapture_result(result);
					}
					mPictureCounter++;
					if (mPictureCounter < captureList.size()) {
						return;
					}
					if (takemode == 1) {
						unlockFocus(true);
					} else if (takemode == 2) {
						if (isUnLockFocus) {
							unlockFocus(true);
						}
					} else if (takemode == 3) {
						// 拍摄指定焦距的照片
						mState = 0;
						// Takemode 3 restarts preview with idle triggers but skips unlockFocus, so
						// the AF mode chosen for the fixed-distance shot is not restored here.
						mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
						mPreviewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
						setRepeatingRequest(null, null);

					} else {
						unlockFocus(true);
					}
					if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 2) {
						setFlashMode(CaptureRequest.FLASH_MODE_OFF);
					}
				}
			};
			// Clears the previous result before queuing, so the RAW listener cannot pair new
			// images with an earlier capture's metadata.
			rawImageAvailableListener.setCapture_result(null);
			// Stopping the repeating preview first leaves the burst alone on the session. Preview
			// comes back only from the callback, through unlockFocus or setRepeatingRequest. With
			// takemode 2 and isUnLockFocus false, this method never restarts it.
			mPreviewSession.stopRepeating();
			int result = mPreviewSession.captureBurst(captureList, CaptureCallback, mBackgroundHandler);
			Log.d("M2CAMERA2", "takeBurstPictures : result = " + result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Single still capture for delay mode. Focus comes from the stored focal length rather than a
	 * parameter. No JPEG orientation or RAW target is set, and preview is not stopped before the
	 * capture.
	 */
	private void takeDelayPicture() {
		if (mCameraDevice == null) {
			return;
		}
		if (mPreviewSession == null) {
			return;
		}
		CaptureRequest.Builder captureRequestBuilder;

		int picture_format_position = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1 ? 1 : 0;
		int whitebalance_position = Atom2Account.getInstance().userInfo.camera2Parameters.getWhiteBalance();
		int exposure_compensation = Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_compensation();
		int max_exposure_compensation = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_exposure_compensation();
		try {
			captureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			captureRequestBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
			if (whitebalance_position > 0) {
				setWhiteBalances(whitebalance_position, captureRequestBuilder);
			}
			if (max_exposure_compensation > 0) {
				captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposure_compensation);//设置曝光补偿
			}
			{
				if (!Atom2Account.getInstance().userInfo.camera2Parameters.isAutoIso() && currentISO != null) {
					Log.d("M2CAMERA2", "takePicture: 11111111111111");
					captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, currentISO);
					captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
					setAEMode(0, captureRequestBuilder);
					captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, currentExposureTime);
				} else {
					Log.d("M2CAMERA2", "takePicture: 22222222222222");
					setAutoAeMode(captureRequestBuilder, false);
				}
			}

			// 对焦
			float fm_focal_length = Atom2Account.getInstance().userInfo.camera2Parameters.getFocal_length();
			if (fm_focal_length >= 0) {
				captureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, fm_focal_length);
				if (isDelay() && fm_focal_length == 0) {
					captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
				} else {
					captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
				}
			}
			{
				byte jpeg_quality = (byte) (90 - (Atom2Account.getInstance().userInfo.camera2Parameters.getPictureQuality() * 20));
				captureRequestBuilder.set(CaptureRequest.JPEG_QUALITY, jpeg_quality);
				if (LocationSupplier.getInstance().getLocation() != null) {
					captureRequestBuilder.set(CaptureRequest.JPEG_GPS_LOCATION, LocationSupplier.getInstance().getLocation());
				}
			}
			if (Atom2Account.getInstance().userInfo.camera2Parameters.getCameraZoom() > 0) {
				float mFinalZoom = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraZoom();
				Rect mCurrentRegion = null;
				try {
					mCurrentRegion = Atom2Account.getInstance().userInfo.camera2Parameters.getNewRect(mCameraManager.getCameraCharacteristics(cameraId), mFinalZoom, isDistortionMode);
				} catch (CameraAccessException e) {
					e.printStackTrace();
				}
				if (mCurrentRegion != null) {
					captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, mCurrentRegion);
				}
			}

			if (mImageReader == null) {
				Log.e("M2CAMERA2", "takePicture: mImageReader == null");
				setCameraConfig(true);
			} else if (Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat == 1 && Atom2Account.getInstance().userInfo.currentShootingModel == 2 && picture_format_position == 0) {
				Log.d("M2CAMERA2", "takePicture: picture_format_position = 1");
				captureRequestBuilder.addTarget(mImageReader.getSurface());
			} else {
				Log.d("M2CAMERA2", "takePicture: captureRequestBuilder.addTarget(mImageReader.getSurface());");
				captureRequestBuilder.addTarget(mImageReader.getSurface());
			}

			CameraCaptureSession.CaptureCallback CaptureCallback = new CameraCaptureSession.CaptureCallback() {
				@Override
				public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
					Log.d("M2CAMERA2", "takePicture onCaptureCompleted: " + request.getTag() + " , afMode : " + result.get(TotalCaptureResult.CONTROL_AF_MODE) + " , aeMode : " + result.get(TotalCaptureResult.CONTROL_AE_MODE) + " , falshMode : " + result.get(TotalCaptureResult.FLASH_MODE));
					unlockFocus(true);
				}
			};
			// Completion always calls unlockFocus(true) to put the preview triggers back to idle.
			int result = mPreviewSession.capture(captureRequestBuilder.build(), CaptureCallback, mBackgroundHandler);
			Log.d("M2CAMERA2", "takePicture : result = " + result);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void playShootingVoice() {
		media_action_sound.play(MediaActionSound.SHUTTER_CLICK);
	}

	public void setImageReaderCallBack(CameraSize imageFormat) {
		if (null == imageFormat) {
			return;
		}
		Log.d("M2CAMERA2", "changePictureMode : imageFormat = " + mImageFormat + " , " + imageFormat.toString() + " , mCameraDevice = " + mCameraDevice);
		Atom2Account.getInstance().userInfo.camera2Parameters.setPictureSize(imageFormat);
		startPreview();
		setOnSessionCloseListener("ImageReaderCallBack", null);
		if (delayImageFormatConfigListener != null) {
			delayImageFormatConfigListener.configStart();
		}
	}

	/**
	 * A capture is fired only when the flag is set to true. Setting it to false just stores the
	 * value.
	 */
	public void setTakeDelayPicture(boolean isTakeDelayPicture) {
		this.isTakeDelayPicture = isTakeDelayPicture;
		if (this.isTakeDelayPicture) {
			takeDelayPicture();
		}
	}

	public interface DelayImageFormatConfigListener {
		void configStart();
		void configEnd();
	}

	private int getExifOrientation() {
		int camera_id = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId();
		boolean is_front_facing = camera_id == 1;
		int exif_orientation;
		// EXIF orientation values:
		// 1 = Horizontal (normal)
		// 3 = Rotate 180
		// 6 = Rotate 90 CW
		// 8 = Rotate 270 CW
		switch ((current_rotation + 360) % 360) {
			case 0:
				exif_orientation = 1;
				break;
			case 90:
				// Camera id 1 is treated as front-facing, and its mirrored image swaps the 90 and
				// 270 cases.
				if (is_front_facing)
					exif_orientation = 8;
				else
					exif_orientation = 6;
				break;
			case 180:
				exif_orientation = 3;
				break;
			case 270:
				if (is_front_facing)
					exif_orientation = 6;
				else
					exif_orientation = 8;
				break;
			default:
				Log.e("M2CAMERA2", "unexpected rotation: " + current_rotation);
				exif_orientation = 1;
				break;
		}
		return exif_orientation;
	}

	/**
	 * Only mCameraDevice is checked here. mImageReader and mPreviewSession must already be
	 * configured before calling.
	 */
	public void takeMoveFocusPicture() {
		if (mCameraDevice == null) {
			return;
		}
		final CaptureRequest.Builder stillBuilder;
		try {
			stillBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			stillBuilder.set(CaptureRequest.JPEG_ORIENTATION, current_rotation);
			stillBuilder.addTarget(mImageReader.getSurface()); // Add mImageReader surface as target
			mPreviewSession.stopRepeating();
			mPreviewSession.capture(stillBuilder.build(), mSessionCaptureStatusCallback, mBackgroundHandler);
			if (isShowShutter) {
				playShootingVoice();
			}
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	public void takeShowShutter() {
		if (media_action_sound == null) {
			Log.e("M2CAMERA2", "takeShowShutter: media_action_sound == null");
			return;
		}
		playShootingVoice();
	}

	public void lockFocus() {
		Log.d("M2CAMERA2", "lockFocus: " + isCameraConfig);
		if (mCameraDevice == null || !isCameraConfig || mPreviewSession == null || mPreviewBuilder == null) {
			Log.e("M2CAMERA2", "lockFocus: mCameraDevice = null");
			return;
		}
		// Camera id 1 skips the AF trigger and captures straight away with no focus distance (-1).
		if (Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1) {
			takePicture(1, true, -1);
			return;
		}
		try {
			// 触发一次对焦
			mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
			setAutoAeMode(mPreviewBuilder, false);
			// State 1 records that an AF trigger is in flight for mSessionCaptureStatusCallback.
			mState = 1;
			mPreviewSession.capture(mPreviewBuilder.build(), mSessionCaptureStatusCallback, mBackgroundHandler);
		} catch (Exception e) {
			e.printStackTrace();
			// If sending the AF trigger fails, the shot is still taken without waiting for focus.
			takePicture(1, true, -1);
		}
	}

	private void runPrecaptureSequence() {
		if (mCameraDevice == null) {
			Log.e("M2CAMERA2", "runPrecaptureSequence: mCameraDevice = null");
			return;
		}
		try {
			// 请求曝光预捕获序列。
			mPreviewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
			setAutoAeMode(mPreviewBuilder, false);
			// State 2 records that an AE precapture trigger is in flight.
			mState = 2;
			mPreviewSession.capture(mPreviewBuilder.build(), mSessionCaptureStatusCallback, mBackgroundHandler);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	public void unlockFocus(boolean isTriggerPreview) {
		Log.d("M2CAMERA2", "unlockFocus: isCameraConfig = " + isCameraConfig);
		if (mCameraDevice == null || mPreviewBuilder == null) {
			Log.e("M2CAMERA2", "unlockFocus: mCameraDevice = null");
			return;
		}
		try {
			// The saved focus mode is restored only when the device lists it in
			// CONTROL_AF_AVAILABLE_MODES; otherwise the builder keeps its current AF mode.
			if (isTriggerPreview && mCameraCharacteristics != null) {
				int focus = Atom2Account.getInstance().userInfo.camera2Parameters.getFocuMode();
				int[] afAvailableModes = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
				boolean afMode_supported = false;
				if (afAvailableModes != null) {
					for (int availableMode : afAvailableModes) {
						if (availableMode == focus) {
							afMode_supported = true;
						}
					}
				}
				if (afMode_supported) {
					Log.d("M2CAMERA2", "unlockFocus: focus = " + focus);
					mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, focus);
				} else {
					Log.i("M2CAMERA2", "unlockFocus: focus = " + focus + " is not supported");
				}
			}
			setAutoAeMode(mPreviewBuilder, false);
			mState = 0;
			// 取消对焦状态，以便可以进一步连拍。
			mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
			mPreviewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL);
			setRepeatingRequest(null, null);

			mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
			mPreviewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
			setRepeatingRequest(null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pairs an image data listener with a string tag.
	 */
	private class Camera2ImageDataInfo {
		public OnCamera2ImageDataListener getCamera2ImageDataListener() {
			return camera2ImageDataListener;
		}

		private OnCamera2ImageDataListener camera2ImageDataListener;
		private String Tag;

		public String getTag() {
			return Tag;
		}

		public void setCamera2ImageDataListener(OnCamera2ImageDataListener camera2ImageDataListener) {
			this.camera2ImageDataListener = camera2ImageDataListener;
		}

		public void setTag(String Tag) {
			this.Tag = Tag;
		}

		public Camera2ImageDataInfo(String tag, OnCamera2ImageDataListener camera2ImageDataListener) {
			this.Tag = tag;
			this.camera2ImageDataListener = camera2ImageDataListener;
		}
	}

}
