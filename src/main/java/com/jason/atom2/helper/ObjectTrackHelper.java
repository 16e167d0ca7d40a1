/*
 * Connects a selection rectangle drawn on a ControlView to a native object tracker fed by camera
 * frames from ObjectDetectThread, and draws the tracked box back onto the view. A start gesture
 * calls init, which registers an ObjectTrackListener. The first frame in DEFAULT status scales the
 * selection and calls CNNUtils.trackerinit. Later frames are queued in frameQueueNew, and a
 * TrackThread pops them to call trackerupdate, then draws the result and posts it through
 * ObjectTrackHandler to OnHelperListener. isTracking, status, cnnHandle and the frame queue are
 * shared by the frame callback, TrackThread and the handler, and the queue and handle are guarded
 * by synchronizing on the helper instance.
 */
package com.jason.atom2.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jason.atom2.encoder.ControlView;
import com.jason.atom2.encoder.MyGLSurfaceView;
import com.jason.atom2.encoder.ncnn_thread.NCNNThread;
import com.jason.atom2.encoder.ncnn_thread.ObjectDetectThread;
import com.jason.common.SnoppaApp;
import com.jason.common.model.Rect2D;
import com.jason.common.utils.CNNUtils;
import com.jason.common.utils.FileUtil;
import com.jason.common.utils.NDKLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.nio.IntBuffer;
import java.util.Vector;

public class ObjectTrackHelper {

	private static final String TAG = "ObjectTrackHelper";

	/**
	 * Message codes for ObjectTrackHandler: MSG_OBJECT_TRACK carries a RectF in obj, and
	 * MSG_Fail_OBJECT tears tracking down.
	 */
	private static final int MSG_Fail_OBJECT = 0;
	private static final int MSG_OBJECT_TRACK = 1;
	/**
	 * Status drives onPixelReader: DEFAULT means the next frame initialises the native tracker,
	 * START means frames are queued for TrackThread, and FAIL means frames only clear the drawn
	 * box.
	 */
	private static final int TRACK_STATUS_DEFAULT = 0;
	private static final int TRACK_STATUS_START = 1;
	private static final int TRACK_STATUS_FAIL = 2;

	/**
	 * When set, startTracker turns on the ControlView's face-mode drawing and stopTracker turns it
	 * off.
	 */
	private boolean prepareFaceTracking;
	private boolean prepareTracking;
	private boolean isDetectFace = false;
	private TrackThread mTrackThread;
	private ControlView mControlView;
	/**
	 * While true, incoming frames are dropped and TrackThread empties both queues each pass.
	 */
	private boolean isObjectTouchMove;

	private MyGLSurfaceView mGLSurfaceView;
	private NDKLoader ndkLoader;
	private ObjectTrackListener objectTrackListener;
	private ObjectTrackHandler objectTrackHandler;
	/**
	 * Cleared by stopTracker; TrackThread then releases the native tracker and exits.
	 */
	private boolean isTracking;
	private Vector<Bitmap> frameQueue;
	/**
	 * Pixel arrays waiting for TrackThread, oldest first; onPixelReader caps the size at 26.
	 */
	private Vector<int[]> frameQueueNew;

	/**
	 * Last successfully tracked rectangle, reset to null on a missed frame.
	 */
	private RectF testRect;
	private RectF myRect;
	private Rect2D result;
	private OnHelperListener onHelperListener;
	private OnObjectTrackListener onTrackListener;

	private Context mContext;

	/**
	 * Translates ControlView gestures into tracker start, stop and teardown on this helper.
	 */
	private ControlView.OnObjectTrackListener onObjectTrackListener = new ControlView.OnObjectTrackListener() {
		@Override
		public void onStartTrack() {
			Log.d(TAG, "onStartTrack: 111111111111111111");
			if (onTrackListener != null) {
				onTrackListener.onObjectTrackStart();
			}
			init();
			ObjectDetectThread.getInstance().initTracker();
			Log.d(TAG, "onStartTrack: 22222222222222222");
		}

		@Override
		public void onStopTrack() {
			stopTracker();
			if (mGLSurfaceView != null && mGLSurfaceView.getCameraRender() != null) {
				mGLSurfaceView.getCameraRender().stopPreviewThread();
			}
		}

		@Override
		public void onCompelStopTrack(RectF rectF) {
			Log.d(TAG, "onCompelStopTrack: cnnHandle = " + cnnHandle);
			stopTracker();
			mControlView.clearObjectRect();
			if (compelTrackRectF == null) {
				compelTrackRectF = new RectF();
			}
			compelTrackRectF.set(rectF.left, rectF.top, rectF.right, rectF.bottom);
			if (mTrackThread != null && cnnHandle != -1) {
				try {
					mTrackThread.join();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onCloseTrack() {
			Log.d(TAG, "onCloseTrack: ");
			stopTracker();
			mControlView.clearObjectRect();
			if (onTrackListener != null) {
				onTrackListener.onObjectTrackStop();
			}
		}

		@Override
		public void onChangeObjectTouchMove(boolean bTouchMoving) {
			if (isObjectTouchMove == bTouchMoving) {
				return;
			}
			isObjectTouchMove = bTouchMoving;
		}

		@Override
		public void onStopDetectObject() {

		}
	};
	/**
	 * Scales every edge by 0.28; for example (100, 50, 300, 250) becomes (28, 14, 84, 70). A zero
	 * left or right edge returns an empty rectangle, which onPixelReader treats as no selection.
	 */
	private RectF formatRectFToJniTest(RectF rectF){
		if (rectF.left == 0 || rectF.right == 0){
			return new RectF();
		}
		RectF newRectF = new RectF();
		int defaultWidth = ObjectDetectThread.getInstance().getDefaultWidth();
		int defaultHeight = ObjectDetectThread.getInstance().getDefaultHeight();
		float v = 0.28f;
		float v1 = 0.28f;
		newRectF.left = rectF.left * v;
		newRectF.top = rectF.top * v1;
		newRectF.right = rectF.right * v;
		newRectF.bottom = rectF.bottom * v1;
		return newRectF;
	}

	/**
	 * Maps a view rectangle into a 352 by 288 space according to NCNNThread's rotation, swapping
	 * axes for 90 and 270. Any other rotation value returns an empty rectangle.
	 */
	private RectF formatRectFToJniNew(RectF rectF) {
		if (rectF.left == 0 || rectF.right == 0) {
			return new RectF();
		}
		int defaultWidth = NCNNThread.getInstance().getDefaultWidth();
		int defaultHeight = NCNNThread.getInstance().getDefaultHeight();
		// 352/288 rounded to three decimals gives 1.222; with a 1280x720 default, rateW =
		// 352/(1.222*720) ≈ 0.400.
		float scale = new BigDecimal(352f / 288f).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
		float rateW = new BigDecimal(352f / (scale * defaultHeight)).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
		float rateH = 0;
		// For 1280x720, 1280*1.222 = 1564.16 ≥ 720, so rateH = 352/1564.16 ≈ 0.225, and
		// offsetWidth = (352 - 1280*0.4)/2 = -80.
		if (defaultWidth * scale >= defaultHeight){
			rateH = new BigDecimal(352f / (defaultWidth * scale)).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
		} else {
			rateH = new BigDecimal(352f / defaultHeight).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
		}
		int currentDegrees = NCNNThread.getInstance().getCurrentDegrees();
		RectF newRectF =  new RectF();
		float offsetWidth = (352 - defaultWidth * rateW) / 2f;
		float offsetHeight = (288 - defaultWidth * rateH) / 2f;
		if (currentDegrees == 0){
			newRectF.left = rectF.left * rateW + offsetWidth;
			newRectF.right = rectF.right * rateW + offsetWidth;
			newRectF.top = rectF.top * rateW;
			newRectF.bottom = rectF.bottom * rateW;

		} else if (currentDegrees == 180){
			newRectF.left = (defaultWidth - rectF.right) * rateW + offsetWidth;
			newRectF.right = (defaultWidth - rectF.left) * rateW + offsetWidth;
			newRectF.top = (defaultHeight - rectF.bottom) * rateW;
			newRectF.bottom = (defaultHeight - rectF.top) * rateW;

		} else if (currentDegrees == 270){
			if (defaultWidth * scale > defaultHeight){
				float newOffsetWidth = (352 - defaultHeight * rateH) / 2f;
				float v = rateH;
				float v1 = rateH;
				newRectF.left = (rectF.top) * v + newOffsetWidth;
				newRectF.right = (rectF.bottom) * v+ newOffsetWidth;
				newRectF.top = (defaultWidth - rectF.right) * v1;
				newRectF.bottom = (defaultWidth - rectF.left) * v1;
			} else {
				newRectF.left = (rectF.top) * rateH;
				newRectF.right = (rectF.bottom) * rateH;
				newRectF.top = (defaultWidth - rectF.right) * rateH + offsetHeight;
				newRectF.bottom = (defaultWidth - rectF.left) * rateH+ offsetHeight;
			}
		} else if (currentDegrees == 90){
			if (defaultWidth * scale > defaultHeight){
				float newOffsetWidth = (352 - defaultHeight * rateH) / 2f;
				newRectF.left = (defaultHeight - rectF.bottom) * rateH + newOffsetWidth;
				newRectF.right = (defaultHeight - rectF.top) * rateH+ newOffsetWidth;
				newRectF.top = (rectF.left) * rateH;
				newRectF.bottom = (rectF.right) * rateH;
			} else {
				newRectF.left = (defaultHeight - rectF.bottom) * rateH;
				newRectF.right = (defaultHeight - rectF.top) * rateH;
				newRectF.top = (rectF.left) * rateH + offsetHeight;
				newRectF.bottom = (rectF.right) * rateH+ offsetHeight;
			}
		}
		return newRectF;
	}

	/**
	 * Inverse of formatRectFToJniTest: dividing by 0.28 turns 28 back into 100. The flags on the
	 * input are not copied, so TrackThread reads isTracked and isAi from the native output.
	 */
	private Rect2D formatRectFToJavaTest(Rect2D rectF) {
		Rect2D newRectF = new Rect2D();
		int defaultWidth = ObjectDetectThread.getInstance().getDefaultWidth();
		int defaultHeight = ObjectDetectThread.getInstance().getDefaultHeight();
		newRectF.x = rectF.x / 0.28f;
		newRectF.y = rectF.y / 0.28f;
		newRectF.width = rectF.width / 0.28f;
		newRectF.height = rectF.height / 0.28f;
		return newRectF;
	}

	/**
	 * Inverse of formatRectFToJniNew using the same rate and offset calculation. For 90 and 270
	 * degrees, width and height are swapped back, and isTracked is carried over from the input.
	 */
	private Rect2D formatRectFToJavaNew(Rect2D rectF) {
		int defaultWidth = NCNNThread.getInstance().getDefaultWidth();
		int defaultHeight = NCNNThread.getInstance().getDefaultHeight();
		float scale = new BigDecimal(352f / 288f).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
		float rateW = new BigDecimal(352f / (scale * defaultHeight)).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
		float rateH = 0;
		if (defaultWidth * scale >= defaultHeight){
			rateH = new BigDecimal(352f / (defaultWidth * scale)).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
		} else {
			rateH = new BigDecimal(352f / defaultHeight).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
		}
		int currentDegrees = NCNNThread.getInstance().getCurrentDegrees();
		Rect2D newRectF =  new Rect2D();
		float offsetWidth = (352 - defaultWidth * rateW) / 2f;
		float offsetHeight = (288 - defaultWidth * rateH) / 2f;
		if (currentDegrees == 0){
			newRectF.x = (rectF.x - offsetWidth) / rateW;
			newRectF.y = rectF.y / rateW;
			newRectF.width = rectF.width / rateW;
			newRectF.height = rectF.height / rateW;
		} else if (currentDegrees == 180){
			newRectF.x = (352 - rectF.x - rectF.width - offsetWidth) / rateW ;
			newRectF.y = (288 - rectF.y - rectF.height) / rateW;
			newRectF.width = rectF.width / rateW;
			newRectF.height = rectF.height / rateW;
		} else if (currentDegrees == 270){
			if (defaultWidth * scale > defaultHeight){
				float newOffsetWidth = (352 - defaultHeight * rateH) / 2f;
				newRectF.x = (288 - rectF.y - rectF.height) / rateH;
				newRectF.y = ((rectF.x - newOffsetWidth)) / rateH;
				newRectF.width = rectF.height / rateH;
				newRectF.height = rectF.width / rateH;
			} else {
				newRectF.x = (288 - rectF.y - offsetHeight - rectF.height) / rateH;
				newRectF.y = ((rectF.x)) / rateH;
				newRectF.width = rectF.height / rateH;
				newRectF.height = rectF.width / rateH;
			}
		} else if (currentDegrees == 90){
			if (defaultWidth * scale > defaultHeight){
				float newOffsetWidth = (352 - defaultHeight * rateH) / 2f;
				newRectF.x = (rectF.y) / rateH;
				newRectF.y = ((352 - rectF.x - rectF.width - newOffsetWidth)) / rateH;
				newRectF.width = rectF.height / rateH;
				newRectF.height = rectF.width / rateH;
			} else {
				newRectF.x = (rectF.y - offsetHeight) / rateH;
				newRectF.y = ((352 - rectF.x - rectF.width)) / rateH;
				newRectF.width = rectF.height / rateH;
				newRectF.height = rectF.width / rateH;
			}
		}
		newRectF.isTracked = rectF.isTracked;
		return newRectF;
	}

	/**
	 * Writes the bitmap as a quality-100 JPEG named by the current millisecond time under the
	 * external ATOM2/test folder. If the folder does not exist, opening the stream throws
	 * FileNotFoundException, which is only printed.
	 */
	private void saveBitmap(Bitmap bitmap){
		File file = new File(Environment.getExternalStorageDirectory() + "/ATOM2/test/" + System.currentTimeMillis() + "_test.jpg");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds the helper weakly, so queued messages do not keep it alive; handleMessage returns
	 * early once it has been collected. Messages run on the Looper of the thread that built the
	 * handler.
	 */
	public static class ObjectTrackHandler extends Handler {
		private WeakReference<ObjectTrackHelper> objectTrackHelperWeakReference;

		public ObjectTrackHandler(ObjectTrackHelper objectTrackHelper) {
			objectTrackHelperWeakReference = new WeakReference<>(objectTrackHelper);
		}

		@Override
		public void handleMessage(Message msg) {
			ObjectTrackHelper objectTrackHelper = objectTrackHelperWeakReference.get();
			if (objectTrackHelper == null) {
				return;
			}
			int what = msg.what;
			Object obj = msg.obj;

			switch (what) {
				case MSG_OBJECT_TRACK:
					if (objectTrackHelper.onHelperListener != null && msg.obj != null) {
						RectF rectF = (RectF) msg.obj;
						objectTrackHelper.onHelperListener.onObjectTrack(rectF);
					}
					break;
				// Failure path: stop tracking, clear the box, release the native handle, then tell
				// both listeners.
				case MSG_Fail_OBJECT:
					Log.e(TAG, "onPixelReaded_error : MSG_Fail_OBJECT");
					int arg1 = msg.arg1;
					if (objectTrackHelper.mControlView == null) {
						Log.e(TAG, "handleMessage: mControlView = null");
						break;
					} else {
						objectTrackHelper.stopTracker();
						objectTrackHelper.mControlView.clearObjectRect();
					}

					Log.w(TAG, "handleMessage: MSG_Fail_OBJECT -----------------");
					// Releasing under the helper's lock keeps this from overlapping TrackThread,
					// which holds the same lock. Resetting to -1 stops TrackThread's own release
					// path from freeing the handle a second time.
					synchronized (objectTrackHelper) {
						if (objectTrackHelper.cnnHandle != -1) {
							CNNUtils.trackerrelease(objectTrackHelper.cnnHandle);
							objectTrackHelper.cnnHandle = -1;
						}
					}
					Log.w(TAG, "handleMessage: MSG_Fail_OBJECT ----------------- end");
					boolean prepareFaceTracking = objectTrackHelper.prepareFaceTracking;
					if (objectTrackHelper.onHelperListener != null) {
						objectTrackHelper.onHelperListener.onObjectTrackFailed();
					}
					if (objectTrackHelper.onTrackListener != null) {
						objectTrackHelper.onTrackListener.onObjectTrackStop();
					}
					break;
			}
		}
	}

	/**
	 * Only registers the gesture callbacks; no tracking happens until ControlView reports
	 * onStartTrack.
	 */
	public ObjectTrackHelper(MyGLSurfaceView view, ControlView controlView, Context context) {
		this.mGLSurfaceView = view;
		this.mControlView = controlView;
		this.mContext = context;
		objectTrackHandler = new ObjectTrackHandler(this);
		isTracking = false;
		frameQueue = new Vector<>();
		frameQueueNew = new Vector<>();
		if (mControlView != null) {
			mControlView.setOnObjectTrackListener(onObjectTrackListener);
		}
	}

	/**
	 * Stops tracking and recycles the listener's bitmap; the native handle is left for TrackThread
	 * to release once it sees isTracking cleared.
	 */
	public void destroy() {
		stopTracker();
		if (objectTrackListener != null) {
			objectTrackListener.clearListener();
			objectTrackListener = null;
		}
		if (frameQueue != null) {
			frameQueue.clear();
		}
	}

	long time = 0;
	private int status = TRACK_STATUS_DEFAULT;

	public void setTracking(boolean bTracking) {
		isTracking = bTracking;
		Log.e(TAG, "onPixelReaded_error : setTracking_isTracking - " + isTracking + " , " + status);
	}

	/**
	 * -1 means no native tracker exists; any trackerinit result above -1 is accepted as a handle.
	 */
	private long cnnHandle = -1;
	/**
	 * Consecutive frames the tracker missed; TrackThread gives up at 10.
	 */
	private int trackErrorCount = 0;
	/**
	 * Misses reported with isAi after an AI-tracked hit; TrackThread gives up at 3.
	 */
	private int aiTrackErrorCount = 0;
	private boolean isAiTrackError = false;
	private boolean isStartAiTrack = false;
	/**
	 * Output object that trackerupdate fills, reused for every frame.
	 */
	private Rect2D my2D = new Rect2D();

	/**
	 * Receives frames from ObjectDetectThread and, depending on status, either initialises the
	 * tracker or queues frames for TrackThread.
	 */
	private class ObjectTrackListener implements ObjectDetectThread.OnObjectTrackListener {

		private int bitmapWidth;
		private int bitmapHeight;
		private Bitmap destBitmap;
		private RectF srcRect;
		private Rect2D destRect2D = new Rect2D();

		@Override
		public void onPixelReader(IntBuffer buffer, int srcBitmapWidth, int srcBitmapHeight) {
			if (!isTracking) {
				Log.e(TAG, "onPixelReaded_error : isTracking = false");
				status = TRACK_STATUS_FAIL;
				return;
			}
			if (buffer == null) {
				Log.e(TAG, "onPixelReaded_error : buffer.getBuffer() : " + buffer);
				status = TRACK_STATUS_FAIL;
				objectTrackHandler.obtainMessage(MSG_Fail_OBJECT, TRACK_STATUS_START, 0).sendToTarget();
				return;
			}

			if (isObjectTouchMove) {
				return;
			}
			buffer.position(0);

			// Frame dimensions are recorded while destBitmap is null or when both width and height
			// differ; TrackThread waits while they are still zero.
			if (destBitmap == null || (srcBitmapWidth != bitmapWidth && srcBitmapHeight != bitmapHeight)) {
				bitmapWidth = srcBitmapWidth;
				bitmapHeight = srcBitmapHeight;
			}
			Log.d(TAG, "onPixelReader: ------- status = " + status);
			switch (status) {
				case TRACK_STATUS_DEFAULT:
					// ndkLoader is only created by createTracker, so frames before init do nothing
					// here.
					if (ndkLoader != null) {
						srcRect = formatRectFToJniTest(mControlView.getCurrentObjectRect());
						Log.d(TAG, "onPixelReaded: " + srcRect.toString());
						if (srcRect == null || srcRect.width() == 0 || srcRect.height() == 0) {
							// The forced rectangle is used once and then zeroed; if neither
							// rectangle has an area, tracking ends and listeners are told it
							// stopped.
							if (compelTrackRectF == null || compelTrackRectF.width() == 0 || compelTrackRectF.height() == 0) {
								stopTracker();
								mControlView.clearObjectRect();
								status = TRACK_STATUS_FAIL;
								if (onTrackListener != null) {
									onTrackListener.onObjectTrackStop();
								}
								return;
							} else {
								srcRect = formatRectFToJniTest(compelTrackRectF);
								compelTrackRectF.set(0, 0, 0, 0);
							}
						}
						Log.d(TAG, "onPixelReaded: ----- " + srcRect.toString());
						int defaultHeight = NCNNThread.getInstance().getDefaultHeight();
						Log.d(TAG, "onPixelReader: scale = " + new BigDecimal(320f / (defaultHeight)).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue());
						destRect2D.x = srcRect.left;
						destRect2D.y = srcRect.top;
						destRect2D.width = srcRect.width();
						destRect2D.height = srcRect.height();
						destRect2D.isTracked = false;
						trackErrorCount = 0;
						aiTrackErrorCount = 0;
						isAiTrackError = false;
						isStartAiTrack = false;

						AssetManager assetManager = SnoppaApp.getContext().getAssets();
						Log.d(TAG, "onPixelReader: " + "trackerinit --- ");
						// 获取CPU内核
						int numCores = 4;
						try {
							numCores = FileUtil.getNumCores();
						} catch (Exception e) {
							e.printStackTrace();
						}
						int currentDegrees = ObjectDetectThread.getInstance().getCurrentDegrees();
						cnnHandle = CNNUtils.trackerinit(assetManager, buffer.array(), srcBitmapWidth, srcBitmapHeight, currentDegrees, destRect2D, !isDetectFace, numCores);
						Log.d(TAG, "onPixelReader: " + "trackerinit --- end");
						// On success, status moves to START before startTracker spawns
						// TrackThread, so the next frame is queued rather than initialising again.
						if (cnnHandle > -1 && frameQueueNew != null) {
							status = TRACK_STATUS_START;
							startTracker();
						} else {
							Log.e(TAG, "onPixelReaded_error: ndkLoader init error - " + isTracking);
							status = TRACK_STATUS_FAIL;
							objectTrackHandler.obtainMessage(MSG_Fail_OBJECT, TRACK_STATUS_DEFAULT, 0).sendToTarget();
						}
					}
					break;
				case TRACK_STATUS_START:
					// Uses the same lock as TrackThread. Once the queue holds more than 25 arrays,
					// the newest slot is overwritten, so the size stays at 26. array() returns the
					// buffer's backing array, so the queue holds references, not copies.
					synchronized (ObjectTrackHelper.this) {
						buffer.position(0);
						if (frameQueueNew.size() > 25) {
							frameQueueNew.set(frameQueueNew.size() - 1, buffer.array());
						} else {
							frameQueueNew.add(buffer.array());
						}
					}
					break;
				case TRACK_STATUS_FAIL:
					mControlView.clearObjectRect();
					break;
			}
		}

		public void clearListener() {
			if (destBitmap != null && !destBitmap.isRecycled()) {
				destBitmap.recycle();
				destBitmap = null;
			}
		}

		/**
		 * Zeroes the dimensions so the first frame sets them.
		 */
		public void prepareListener() {
			bitmapWidth = 0;
			bitmapHeight = 0;
			destBitmap = null;
		}
	}

	private RectF compelTrackRectF;

	/**
	 * Sets prepareTracking only after the listener is registered.
	 */
	public void init() {
		createTracker();
		setPrepareTracking(true);
	}

	/**
	 * Each call replaces the listener on ObjectDetectThread with a new one and resets status to
	 * DEFAULT, so the next frame re-runs trackerinit.
	 */
	public void createTracker() {
		Log.d(TAG, "createTracker");
		try {
			if (ndkLoader == null) {
				ndkLoader = new NDKLoader();
			}
			isTracking = true;
			status = TRACK_STATUS_DEFAULT;
			Log.e(TAG, "onPixelReaded_error : createTracker_isTracking - " + isTracking + " , " + status);
			objectTrackListener = new ObjectTrackListener();
			objectTrackListener.prepareListener();
			ObjectDetectThread.getInstance().setOnObjectTrackListener(objectTrackListener);

		} catch (Exception e) {
			Log.e(TAG, "createTracker: Exception");
			e.printStackTrace();
		}
	}

	/**
	 * Each call starts a new TrackThread; it is reached from the DEFAULT frame path after
	 * trackerinit succeeds.
	 */
	public void startTracker() {
		Log.d(TAG, "startTracker : " + ndkLoader + " , " + isTracking);
		if (ndkLoader != null) {
			isTracking = true;
			ObjectDetectThread.getInstance().startTracking();
			startTracking();
		}
		boolean faceTackModeDraw = mControlView.isDrawObjectInFaveMode();
		if (!faceTackModeDraw && prepareFaceTracking) {
			mControlView.setDrawObjectInFaveMode(true);
		}
	}

	/**
	 * Unregisters the frame listener and clears isTracking but does not free cnnHandle itself;
	 * that is left to TrackThread or the failure handler.
	 */
	public void stopTracker() {
		Log.d(TAG, "stopTracker");
		if (ndkLoader != null) {
			if (isTracking) {
				Log.d(TAG, "startTracking_run: stopTracker ");
				isTracking = false;
				ObjectDetectThread.getInstance().setOnObjectTrackListener(null);
				status = TRACK_STATUS_DEFAULT;
			}
		}
		if (mControlView.isDrawObjectInFaveMode() && prepareFaceTracking) {
			mControlView.setDrawObjectInFaveMode(false);
		}
	}

	/**
	 * With weights 1 and 0, the result has the same coordinates as the input, returned as a new
	 * RectF; while testRect is null, the input instance itself is returned.
	 */
	private RectF getTestRect(RectF left) {
		if (testRect == null) {
			return left;
		} else {
			float currentSpace = 0;
			float spaceCount = 1;
			RectF newRect = new RectF();
			newRect.left = left.left * spaceCount + testRect.left * currentSpace;
			newRect.top = left.top * spaceCount + testRect.top * currentSpace;
			newRect.right = left.right * spaceCount + testRect.right * currentSpace;
			newRect.bottom = left.bottom * spaceCount + testRect.bottom * currentSpace;
			return newRect;
		}
	}

	private void startTracking() {
		mTrackThread = new TrackThread();
		mTrackThread.start();
	}

	/**
	 * Loops while holding the helper's lock on each pass. It exits after posting a failure once a
	 * miss threshold is reached, or after releasing the native tracker once isTracking is false.
	 */
	private class TrackThread extends Thread {
		BigDecimal bigDecimal;

		@Override
		public void run() {
			while (true) {
				synchronized (ObjectTrackHelper.this) {
					long timeMils = System.nanoTime();
					if (isObjectTouchMove && isTracking) {
						frameQueue.clear();
						frameQueueNew.clear();
						continue;
					}

					// Checked before each frame, so reaching 10 misses or 3 AI misses ends the
					// thread on its next pass.
					if (trackErrorCount >= 10 || aiTrackErrorCount >= 3) {
						status = TRACK_STATUS_FAIL;
						Log.e(TAG, "TrackThread : trackErrorCount = " + trackErrorCount + ", aiTrackErrorCount = " + aiTrackErrorCount);
						objectTrackHandler.obtainMessage(MSG_Fail_OBJECT, TRACK_STATUS_START, 0).sendToTarget();
						return;
					}
					if (isTracking) {
						if (frameQueueNew.size() < 1) {
							continue;
						}
						if (objectTrackListener.bitmapWidth == 0 || objectTrackListener.bitmapHeight == 0) {
							Log.e(TAG, "run: NdkKfcTag bitmapWidth = " + objectTrackListener.bitmapWidth + " , bitmapHeight = " + objectTrackListener.bitmapHeight);
							continue;
						}
						try {
							// Frames are taken oldest first, and my2D receives the native result
							// in tracker coordinates.
							int[] bytes = frameQueueNew.remove(0);
							int currentDegrees = ObjectDetectThread.getInstance().getCurrentDegrees();
							CNNUtils.trackerupdate(cnnHandle, bytes, objectTrackListener.bitmapWidth, objectTrackListener.bitmapHeight, currentDegrees, my2D);
							if (myRect == null) {
								myRect = new RectF();
							}
							// Converts back to view coordinates before drawing and posting.
							result = formatRectFToJavaTest(my2D);
							myRect.left = (float) result.x;
							myRect.top = (float) result.y;
							myRect.right = (float) (result.x + result.width);
							myRect.bottom = (float) (result.y + result.height);
							// A hit resets the miss count and posts the rectangle; a miss clears
							// testRect and adds to the counters.
							if (my2D.isTracked) {
								testRect = getTestRect(myRect);
								if (onHelperListener != null) {
									objectTrackHandler.obtainMessage(MSG_OBJECT_TRACK, testRect).sendToTarget();
								}
								trackErrorCount = 0;
								if (my2D.isAi) {
									isStartAiTrack = true;
									aiTrackErrorCount = 0;
								}
							} else {
								testRect = null;
								trackErrorCount++;
								if (my2D.isAi && isStartAiTrack) {
									isAiTrackError = true;
									aiTrackErrorCount++;
								}
							}
							// The box is drawn for hits and misses alike, using the converted
							// result.
							mControlView.drawObjectRect(result.x, result.y, result.x + result.width, result.y + result.height);
						} catch (Exception e) {
							Log.d(TAG, "startTracking_run:    ArrayIndexOutOfBoundsException : " + frameQueue.size());
							e.printStackTrace();
						}
					} else {
						Log.d(TAG, "TrackThread: isTracking = false");
						mControlView.clearObjectRect();
						frameQueue.clear();
						frameQueueNew.clear();
						if (cnnHandle != -1) {
							CNNUtils.trackerrelease(cnnHandle);
							cnnHandle = -1;
						}
						Log.d(TAG, "TrackThread: isTracking = false  --- end");
						return;
					}

				}
			}
		}
	}

	public boolean isObjectTouchMove() {
		return isObjectTouchMove;
	}

	public boolean isPrepareFaceTracking() {
		return prepareFaceTracking;
	}

	public boolean isPrepareTracking() {
		return prepareTracking;
	}

	public void setDetectFace(boolean bDetect) {
	}

	public void setObjectTouchMove(boolean objectMoving) {
		isObjectTouchMove = objectMoving;
	}

	public void setOnHelperListener(OnHelperListener helperListener) {
		this.onHelperListener = helperListener;
	}

	public void setOnObjectTrackListener(OnObjectTrackListener listener) {
		this.onTrackListener = listener;
	}

	public void setPrepareFaceTracking(boolean enable) {
		this.prepareFaceTracking = enable;
	}

	public void setPrepareTracking(boolean enable) {
		this.prepareTracking = enable;
	}

	/**
	 * Start is reported before init runs, and stop is reported from onCloseTrack, the failure
	 * handler, and the no-selection path in onPixelReader.
	 */
	public interface OnObjectTrackListener {
		void onObjectTrackStart();

		void onObjectTrackStop();
	}
}
