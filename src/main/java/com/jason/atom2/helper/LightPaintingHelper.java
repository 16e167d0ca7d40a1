/*
 * Runs a light-painting session that repeated calls to takeLightPainting start and stop. Starting
 * locks auto-exposure, attaches a capture listener to the camera renderer and launches a worker
 * thread. While the session flag is set, each captured frame is queued, and the worker takes
 * frames in arrival order and installs an add-blend filter built from each one. A 40 ms timer
 * keeps clearing the renderer's light-paint stop flag during the session. After stop, the next
 * captured frame is saved as a JPEG on its own thread through the shared image renderer, and the
 * listener then detaches itself.
 */
package com.jason.atom2.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.jason.atom2.camera2.M2Camera2;
import com.jason.atom2.encoder.CameraRender;
import com.jason.atom2.encoder.ControlView;
import com.jason.atom2.encoder.ImgRender;
import com.jason.atom2.encoder.MyGLSurfaceView;
import com.jason.atom2.filter.AddBlendWithContrastFilter2D;
import com.jason.atom2.filter.ContrastFilter2D;
import com.jason.atom2.filter.GPUImageAddBlendFilter2D;
import com.jason.atom2.filter.GPUImageFilter2D;
import com.jason.atom2.utils.CameraUtils;
import com.jason.atom2.utils.FilterType;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.common.CameraSize;
import com.jason.common.utils.ImageStruct;
import com.jason.common.utils.NDKLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class LightPaintingHelper {

   private static final String TAG = "LightPaintingHelper";

   /**
    * Message code posted at the end of every takeLightPainting call that gets past its null
    * checks.
    */
   private static final int MSG_LIGHT_PAINTING = 1001;

   private LightPaintingHandler lightPaintingHandler;

   /**
    * Holds the helper only weakly, so a message still in the queue does not keep the helper and
    * its views reachable.
    */
   public static class LightPaintingHandler extends Handler {

      private WeakReference<LightPaintingHelper> lightPaintingHelperWeakReference;

      public LightPaintingHandler(LightPaintingHelper lightPaintingHelper) {
         lightPaintingHelperWeakReference = new WeakReference<>(lightPaintingHelper);
      }

      @Override
      public void handleMessage(Message msg) {
         LightPaintingHelper lightPaintingHelper = lightPaintingHelperWeakReference.get();
         int what = msg.what;
         Object obj = msg.obj;
      }
   }

   private MyGLSurfaceView mGLSurfaceView;
   private ControlView mControlView;
   private Context mContext;
   /**
    * Read from the account's camera settings at each session start. Exactly 1 selects the plain
    * add-blend and no-filter paths; any other value selects the contrast variants built with it.
    */
   private float lightPaintingStrength;

   private MyCaptureListner myCaptureListner;
   /**
    * Carries frames from the render callback to the worker thread. Vector methods lock on the
    * vector itself, and the worker's synchronized block relies on that.
    */
   private Vector<Bitmap> lightPictureQueue = null;
   /**
    * Device rotation in degrees, read at session start; LightPaintThread derives output size,
    * flips and rotation from it when it runs.
    */
   private int field_nightScene_rotation = 0;
   /**
    * Session flag. takeLightPainting and destroy write it, and the capture callback and the worker
    * thread read it, so it is volatile.
    */
   private volatile boolean isTakingPicture;
   private Matrix rotateMatrix;
   /**
    * Built in the constructor as a horizontal mirror followed by a 180 degree turn. Together these
    * make a vertical flip: (x, y) becomes (-x, y) and then (x, -y).
    */
   private Matrix matrix;
   private Timer lightTimer;

   public LightPaintingHelper(MyGLSurfaceView glSurfaceView, ControlView controlView, Context context) {
      mGLSurfaceView = glSurfaceView;
      mControlView = controlView;
      mContext = context;
      lightPaintingHandler = new LightPaintingHandler(LightPaintingHelper.this);
      lightPictureQueue = new Vector<>();
      matrix = new Matrix();
      matrix.postScale(-1, 1);
      matrix.postRotate(180);
   }

   /**
    * Toggles the session: a call while idle starts one, and the next call stops it. If the view,
    * its renderer or the context is null, it logs and returns without changing any state.
    */
   public void takeLightPainting() {
      if (mGLSurfaceView == null || mGLSurfaceView.getCameraRender() == null) {
         Log.e(TAG, "takeLightPainting: mGLSurfaceView = " + mGLSurfaceView);
         return;
      }
      if (mContext == null) {
         Log.e(TAG, "takeLightPainting: mContext = null.");
         return;
      }

      if (!isTakingPicture) {
         Log.d(TAG, "takeLightPainting: isLightPainting = false");
         // A timer left from an earlier session is cancelled before a new one is made, so only one
         // timer writes the stop flag.
         if (lightTimer != null) {
            lightTimer.cancel();
            lightTimer = null;
         }
         // The flag is set before the worker starts. The worker leaves as soon as it finds the
         // queue empty and the flag cleared.
         isTakingPicture = true;
         initPictureRotation();
         lightPaintingStrength = Atom2Account.getInstance().userInfo.cameraParameter.lightPaintStrength;
         myCaptureListner = new MyCaptureListner(mGLSurfaceView);
         // A fresh listener starts with no cached size or bitmaps, so its first frame allocates a
         // new buffer bitmap.
         myCaptureListner.prepareListener();
         M2Camera2.getInstance().setAEModeLock(true, false);
         CameraUtils.getInstance().saveMediaPath(false, 2, mContext);
         mGLSurfaceView.getCameraRender().setCaptureListner(myCaptureListner);
         new Thread(new MyLightPaintRunnable(mGLSurfaceView)).start();

         lightTimer = new Timer();
         TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
               mGLSurfaceView.getCameraRender().setStopLightPaint(false);
            }
         };
         // Fires at once and then every 40 ms. It stops when the worker exits, when destroy runs,
         // or when the next session starts.
         lightTimer.schedule(timerTask, 0, 40);
         CameraUtils.getInstance().createdDirWithPath(CameraUtils.BASE_PATH + "lightPainting/", false);
      } else {
         // Stopping only clears the flag. The capture listener stays attached, so its next frame
         // takes the save path, and the worker finishes on its own.
         isTakingPicture = false;
         M2Camera2.getInstance().takeShowShutter();
         M2Camera2.getInstance().setAEModeLock(false, false);
      }

      // The message carries the flag as it is after the toggle, so true means a session has just
      // started.
      lightPaintingHandler
            .obtainMessage(MSG_LIGHT_PAINTING, isTakingPicture)
            .sendToTarget();
   }

   /**
    * Receives rendered frames from the renderer callback. During a session it queues each one; on
    * the first frame after stop it saves that frame and detaches from the renderer.
    */
   private class MyCaptureListner implements CameraRender.CaptureListner {

      private MyGLSurfaceView myGLSurfaceView;
      private int bitmapWidth;
      private int bitmapHeight;
      private Bitmap preBitmap;
      private Bitmap destBitmap;

      public MyCaptureListner(MyGLSurfaceView glSurfaceView) {
         myGLSurfaceView = glSurfaceView;
      }

      public void prepareListener() {
         bitmapWidth = 0;
         bitmapHeight = 0;
         preBitmap = null;
         destBitmap = null;
      }

      /**
       * Recycles only the reused buffer bitmap. Each destBitmap is a separate bitmap, owned by the
       * queue or by the save thread.
       */
      public void clearListener() {
         if (preBitmap != null && !preBitmap.isRecycled()) {
            preBitmap.recycle();
            preBitmap = null;
         }
      }

      @Override
      public void onFrameCapture(IntBuffer eglAdapterBitmapBuffer, ByteBuffer yuvBuffer, int width, int height, boolean doWriteAtribute) {
         long startTime = System.nanoTime();
         // A null RGB buffer means the frame is read from yuvBuffer through the native converter.
         // The converted pixels are copied into a new bitmap without the flip matrix.
         if (eglAdapterBitmapBuffer == null) {
            ImageStruct image_out = new ImageStruct();
            NDKLoader.rgbPixel2Bitmap(yuvBuffer.array(), width, height, -1.0, image_out);
            Log.d(TAG, "onFrameCapture:1 " + destBitmap);
            if (destBitmap != null) {
               Log.d(TAG, "onFrameCapture:2 " + destBitmap.isRecycled());
            }
            destBitmap = Bitmap.createBitmap(image_out.width, image_out.height, Bitmap.Config.ARGB_8888);
            IntBuffer intBuffer = IntBuffer.wrap(image_out.image);
            destBitmap.copyPixelsFromBuffer(intBuffer);
         } else {
            // The buffer bitmap is reused across frames and is reallocated only when the frame
            // size changes, for example from 1920x1080 to 1280x720.
            if (preBitmap == null || (bitmapWidth != width || bitmapHeight != height)) {
               preBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
               bitmapWidth = width;
               bitmapHeight = height;
            }
            preBitmap.copyPixelsFromBuffer(IntBuffer.wrap(eglAdapterBitmapBuffer.array()));
            // Applying the flip matrix yields a bitmap separate from the reused buffer, so queued
            // frames do not share pixels with it.
            destBitmap = Bitmap.createBitmap(preBitmap, 0, 0, width, height, matrix, true);
         }

         if (isTakingPicture) {
            lightPictureQueue.add(destBitmap);
         } else {
            try {
               File srcFile = new File(CameraUtils.getInstance().getCurrentPath());

               // Before saving, the live filter is reset: no filter at strength 1, otherwise a
               // contrast filter at the session's strength.
               if (lightPaintingStrength == 1f) {
                  myGLSurfaceView.getCameraRender().addFilterInstance(FilterType.NONE, null);
               } else {
                  ContrastFilter2D lightPaintFilter2D = new ContrastFilter2D(lightPaintingStrength);
                  lightPaintFilter2D.setRotation(90);
                  myGLSurfaceView.getCameraRender().addFilterInstance(FilterType.CONTRASTFILTER2D, lightPaintFilter2D);
               }

               // Encoding runs on a separate thread, so the render callback does not wait for the
               // shared image renderer to become free.
               LightPaintThread lightPaintThread = new LightPaintThread(srcFile, field_nightScene_rotation, destBitmap);
               lightPaintThread.start();
            } catch (Exception e) {
               Log.e(TAG, "takeLightPainting: saveImage Exception");
               e.printStackTrace();
            } finally {
               // Runs whether or not the save thread started. The listener frees its buffer, sets
               // the renderer's stop flag and removes itself as the capture listener.
               if (myCaptureListner != null) {
                  myCaptureListner.clearListener();
                  myCaptureListner = null;
               }
               myGLSurfaceView.getCameraRender().setStopLightPaint(true);
               myGLSurfaceView.getCameraRender().setCaptureListner(null);
            }
         }
      }

   }

   private class MyLightPaintRunnable implements Runnable {
      private MyGLSurfaceView myGLSurfaceView;

      public MyLightPaintRunnable(MyGLSurfaceView glSurfaceView) {
         myGLSurfaceView = glSurfaceView;
      }

      @Override
      public void run() {
         // The loop exits in one of two ways. Either the flag is found cleared right after a frame
         // was applied, which sets the stop flag, or the queue is empty with the flag cleared,
         // which clears the stop flag.
         while (true) {
            if (lightPictureQueue != null && lightPictureQueue.size() >= 1) {
               Bitmap frame;
               // Holding the vector's lock makes the empty check, the read and the removal one
               // step relative to the callback's add. If the queue is already empty, the loop
               // starts over.
               synchronized (lightPictureQueue) {
                  if (lightPictureQueue.isEmpty()) {
                     continue;
                  }
                  frame = lightPictureQueue.get(0);
                  // The frame is removed but not recycled; it is handed to the filter below.
                  lightPictureQueue.remove(0);
               }

               // Strength exactly 1 uses a plain add blend. Any other value uses the blend that
               // also applies contrast at that strength.
               if (lightPaintingStrength == 1f) {
                  GPUImageAddBlendFilter2D addBlendFilter2D = new GPUImageAddBlendFilter2D();
                  addBlendFilter2D.setBitmap(frame);
                  addBlendFilter2D.setRotation(90);
                  myGLSurfaceView.getCameraRender().addFilterInstance(FilterType.LIGHT_PAINTING2D, addBlendFilter2D);
               } else {
                  AddBlendWithContrastFilter2D addBlendWithContrastFilter2D = new AddBlendWithContrastFilter2D(lightPaintingStrength);
                  addBlendWithContrastFilter2D.setBitmap(frame);
                  addBlendWithContrastFilter2D.setRotation(90);
                  myGLSurfaceView.getCameraRender().addFilterInstance(FilterType.ADDBLENDWITHCONTRAST2D, addBlendWithContrastFilter2D);
               }

               Log.d(TAG, "takeLightPainting run: lightPictureQueue.size() = " + lightPictureQueue.size());
               // Stopping with frames still queued ends the loop after the current one and
               // discards any remaining frames.
               if (!isTakingPicture) {
                  lightPictureQueue.clear();
                  myGLSurfaceView.getCameraRender().setStopLightPaint(true);
                  break;
               }
            } else {
               if (!isTakingPicture) {
                  myGLSurfaceView.getCameraRender().setStopLightPaint(false);
                  break;
               }
            }
         }
         // Ends the 40 ms updates once the worker is done, whichever way it left the loop.
         if (lightTimer != null) {
            lightTimer.cancel();
            lightTimer = null;
         }
      }
   }

   /**
    * Scales, rotates and writes one frame as a JPEG to srcFile, and holds the shared ImgRender
    * while it works.
    */
   private class LightPaintThread extends Thread {
      private File srcFile;
      private Bitmap bitmap;
      private Bitmap newBitmap;
      private int rotation;

      public LightPaintThread(File srcFile, int rotation, Bitmap bitmap) {
         this.srcFile = srcFile;
         this.rotation = rotation;
         this.bitmap = bitmap;
         this.newBitmap = bitmap;
      }

      @Override
      public void run() {
         if (srcFile == null || bitmap == null) return;

         srcFile.getAbsolutePath();
         OutputStream fileOutputStream;
         try {
            // wait until the image renderer is free
            while (ImgRender.getInstance().isPrepare()) {
               Thread.sleep(1000);
            }
            // Marks the renderer busy so other users wait. If opening the file then fails, the
            // catch releases it again.
            ImgRender.getInstance().setPrepare(true);
            fileOutputStream = new FileOutputStream(srcFile);
         } catch (Exception e) {
            e.printStackTrace();
            fileOutputStream = null;
            ImgRender.getInstance().setPrepare(false);
         }

         if (fileOutputStream != null) {
            final CameraSize pictureSize = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureSize();
            // Only frames with more pixels than the configured picture size are shrunk. For
            // example, a 4000x3000 frame with a 1920x1080 picture size has 12,000,000 pixels, more
            // than 2,073,600, so scaleX = 0.48 and scaleY = 0.36, which gives 1920x1080.
            if (bitmap.getWidth() * bitmap.getHeight() > pictureSize.getWidth() * pictureSize.getHeight()) {
               Matrix matrix = new Matrix();
               float scaleX, scaleY;
               if (bitmap.getWidth() > bitmap.getHeight()) {
                  scaleX = (pictureSize.getWidth() * 1.0f / bitmap.getWidth()) * 1.0f;
                  scaleY = (pictureSize.getHeight() * 1.0f / bitmap.getHeight()) * 1.0f;
                  Log.d(TAG, "LightPaintThread-run: 11111111111 scaleX = " + scaleX + " , scaleY = " + scaleY);
               } else {
                  // For a frame taller than it is wide, the picture width is matched against the
                  // frame height and the picture height against the frame width.
                  scaleX = (pictureSize.getWidth() * 1.0f / bitmap.getHeight()) * 1.0f;
                  scaleY = (pictureSize.getHeight() * 1.0f / bitmap.getWidth()) * 1.0f;

                  Log.d(TAG, "LightPaintThread-run: 22222222222  scaleX = " + scaleX + " , scaleY = " + scaleY);
               }
               matrix.postScale(scaleX, scaleY);
               newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            }
            Log.d(TAG, "LightPaintThread-run:  newBitmap = " + newBitmap);
            // When no scaling was needed, newBitmap is still the input bitmap set in the
            // constructor.
            if (newBitmap == null) {
               newBitmap = bitmap;
            }
            int quality = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureQuality();

            // Width and height are swapped at rotation 0 or 180 and kept at 90 or 270. For
            // example, at 0 a 1920x1080 frame gives 1080x1920 output.
            int outWidth = field_nightScene_rotation != 0 && field_nightScene_rotation != 180 ? newBitmap.getWidth() : newBitmap.getHeight();
            int outHeight = field_nightScene_rotation != 0 && field_nightScene_rotation != 180 ? newBitmap.getHeight() : newBitmap.getWidth();

            // Flip direction depends only on rotation: horizontal at 90 or 270, vertical at any
            // other value.
            boolean horizontalFlip = field_nightScene_rotation == 90 || field_nightScene_rotation == 270;
            boolean verticalFlip = field_nightScene_rotation != 90 && field_nightScene_rotation != 270;

            // Adds a quarter turn and wraps 360 to zero: 0 gives 90, 180 gives 270, and 270 gives
            // 0.
            int rotate = field_nightScene_rotation + 90;
            rotate = rotate == 360 ? 0 : rotate;

            GPUImageFilter2D filter2D = new GPUImageFilter2D();
            ImgRender.getInstance().prepare(
                  newBitmap,
                  false,
                  rotate,
                  horizontalFlip, verticalFlip,
                  outWidth, outHeight, null, filter2D, false, null);

            Bitmap resultBipmap = ImgRender.getInstance().draw();
            // draw is retried until it returns a bitmap, with no limit on attempts.
            while (resultBipmap == null) {
               resultBipmap = ImgRender.getInstance().draw();
            }
            // The quality setting maps to JPEG quality in steps of 20: 0 gives 100, 1 gives 80, 2
            // gives 60.
            resultBipmap.compress(Bitmap.CompressFormat.JPEG, 100 - quality * 20, fileOutputStream);
            // The renderer is released and all bitmaps are freed before the file is closed.
            // newBitmap may be the same object as bitmap.
            ImgRender.getInstance().release();
            resultBipmap.recycle();
            bitmap.recycle();
            newBitmap.recycle();
            try {
               fileOutputStream.flush();
               fileOutputStream.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         } else {
            ImgRender.getInstance().setPrepare(false);
         }
      }
   }


   /**
    * Writes a bitmap as a full-quality JPEG. It does nothing on an empty path or a null bitmap,
    * and it logs failures instead of throwing. The bitmap is recycled only when asked and only
    * after a write that succeeded.
    */
   public static void saveBitmapFile(Bitmap bitmap, String filePath, boolean recycle) {
      if (TextUtils.isEmpty(filePath) || bitmap == null) {
         Log.e(TAG, "saveBitmapFile: bitmap = " + bitmap + " , filePath = " + filePath);
         return;
      }
      File file = null;
      FileOutputStream fileOutputStream = null;
      try {
         file = new File(filePath);
         fileOutputStream = new FileOutputStream(file);
         bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
         fileOutputStream.flush();
         fileOutputStream.close();
         if (recycle) {
            bitmap.recycle();
         }
      } catch (Exception e) {
         Log.e(TAG, "takeLightPainting: saveImage Exception");
         e.printStackTrace();
      }

   }


   /**
    * Reads the current device rotation for this session. rotateMatrix is built only on the first
    * call, so it keeps the rotation read at that time.
    */
   private void initPictureRotation() {
      field_nightScene_rotation = M2Camera2.getInstance().getCurrent_rotation();
      Log.d(TAG, "initPictureRotation : field_nightScene_rotation = " + field_nightScene_rotation);
      if (rotateMatrix == null) {
         rotateMatrix = new Matrix();
         rotateMatrix.postRotate(field_nightScene_rotation);
      }
   }

   public void destroy() {
      if (lightTimer != null) {
         lightTimer.cancel();
         lightTimer = null;
      }
      // Clears the timer and pending messages, and ends the session so the worker loop exits.
      isTakingPicture = false;
      lightPaintingHandler.removeCallbacksAndMessages(null);
   }

   public boolean isTakingPicture() {
      return isTakingPicture;
   }
}
