/*
 * Saves captured camera frames as JPEG or DNG files and reports each stage through abstract
 * callbacks that a subclass implements. Three vectors act as queues: addPathVector queues target
 * paths by picture format, and saveJPEGPicture and saveDngPicture take the head of the matching
 * queue, falling back to the current path from CameraUtils. JPEG bytes are written on a worker
 * thread by saveFile(byte[], String), which either finishes or hands the path to onSaveFilterJpeg
 * when beauty, anamorphic or selfie-mirror processing is on. saveFile(String, int) then re-renders
 * that file through the shared ImgRender and copies its EXIF back. Each successful save ends in
 * onCompletedPath and saveMedia, which stores a database row and asks the media scanner to index
 * the file.
 */
package com.jason.atom2.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.camera2.DngCreator;
import android.media.ExifInterface;
import android.media.Image;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.jason.atom2.camera2.M2Camera2;
import com.jason.atom2.encoder.ImgRender;
import com.jason.atom2.filter.GPUImageFilter2D;
import com.jason.atom2.utils.CameraUtils;
import com.jason.atom2.utils.ExifInterfaceInfo;
import com.jason.common.SnoppaApp;
import com.jason.common.database.DataBaseCommon;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.atom2.Atom2BeautyParam;
import com.jason.common.model.atom2.Atom2ImageTime;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

public abstract class Picture {
  private static final String TAG = "Picture";
  /**
   * Byte arrays appended by saveJPEGPicture; within this class they are only added and cleared,
   * never read.
   */
  public Vector<byte[]> jpegBitmapVector;
  /**
   * FIFO of JPEG target paths; saveJPEGPicture removes from the head, so paths are consumed in the
   * order addPathVector queued them.
   */
  public Vector<String> jpegPathVector;
  /**
   * FIFO of DNG target paths, consumed from the head by saveDngPicture.
   */
  public Vector<String> rawPathVector;

  /**
   * Called when a file is fully written; from the saveFile methods this runs on their worker
   * thread, not the caller's.
   */
  public abstract void onCompletedPath(String path);

  /**
   * Receives a short reason string on any failed save, possibly from a worker thread.
   */
  public abstract void onFailed(String error);

  /**
   * The bytes for this path are the element saveJPEGPicture appended to jpegBitmapVector just
   * before this call.
   */
  public abstract void onSaveFile(String path);

  /**
   * Called instead of completion when the JPEG still needs a filter pass; the file at path already
   * holds the unfiltered image.
   */
  public abstract void onSaveFilterJpeg(String path);

  /**
   * Busy flag for DNG writing: true when saveDngPicture starts, false once the image and creator
   * are closed.
   */
  public abstract void onSaveDng(boolean isSave);

  /**
   * Busy flag for JPEG writing: set true before the worker thread starts and cleared when it
   * finishes or fails.
   */
  public abstract void onSaveJpeg(boolean isSave);

  /**
   * Replaces every queue with an empty one, dropping queued paths; must run before
   * saveJPEGPicture, which adds to jpegBitmapVector without a null check.
   */
  public void init() {
    this.jpegBitmapVector = new Vector<>();
    this.jpegPathVector = new Vector<>();
    this.rawPathVector = new Vector<>();
  }

  /**
   * Empties the queues but keeps the instances; each null check lets this run before init.
   */
  public void clear() {
    if (this.jpegPathVector != null) {
      this.jpegPathVector.clear();
    }
    if (this.rawPathVector != null) {
      this.rawPathVector.clear();
    }
    if (this.jpegBitmapVector != null) {
      this.jpegBitmapVector.clear();
    }
  }

  /**
   * Only acts in shooting model 2. With pictureFormat 0 the path is queued as given, even a
   * non-.jpg one, because that add comes before the extension check; with format 1 a .jpg path is
   * turned into a DNG path, e.g. "/dcim/IMG_1.jpg" becomes "/dcim/IMG_1.dng".
   */
  public void addPathVector(String path) {
    if (Atom2Account.getInstance().userInfo.currentShootingModel
        == 2) {
      int imageFrom =
          Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat;
      if (this.jpegPathVector == null) {
        this.jpegPathVector = new Vector<>();
      }
      if (this.rawPathVector == null) {
        this.rawPathVector = new Vector<>();
      }
      if (imageFrom == 0) {
        this.jpegPathVector.add(path);
      }
      if (!path.endsWith(".jpg")) {
        Log.e(TAG, "addPathVector: path.endsWith = false");
        return;
      }
      int index = path.lastIndexOf(".");
      // Rejects a name whose only dot is at position 0, such as ".jpg", which would leave an empty
      // base name.
      if (index < 1) {
        Log.e(TAG, "addPathVector: index < 1");
        return;
      }
      Log.d(TAG, "addPathVector: path = " + path);
      String rowPath = path.substring(0, index) + ".dng";
      if (imageFrom == 1) {
        this.rawPathVector.add(rowPath);
      }
    }
  }

  /**
   * Queued paths win over the current path, so a DNG/JPEG pair shot together keeps the base name
   * set in addPathVector.
   */
  public void saveJPEGPicture(byte[] data) {
    String path = CameraUtils.getInstance().getCurrentPath();
    if (this.jpegPathVector != null && this.jpegPathVector.size() > 0) {
      path = this.jpegPathVector.remove(0);
    }
    Log.d(TAG, "savePicture: currentPath = " + path);
    this.jpegBitmapVector.add(data);
    onSaveFile(path);
  }

  /**
   * onSaveJpeg(true) is called on the caller's thread, so the busy flag is set before this method
   * returns; all file work happens on the new thread.
   */
  public void saveFile(byte[] data, final String path) {
    onSaveJpeg(true);
    new Thread(new Runnable() {
      public void run() {
        Log.d(Picture.TAG, "NightExposure : " + path);
        File picFilepath = new File(path);
        // A missing file is created only under Internal_SD_Card_Root; for other paths isOK stays
        // true and the write step below finds no stream and fails with "outputStream = null".
        if (!picFilepath.exists()) {
          boolean isOK = true;
          try {
            if (path.contains(CameraUtils.Internal_SD_Card_Root)) {
              isOK = picFilepath.createNewFile();
            }
            Log.d(Picture.TAG, "MSG_SAVE_PICTURE: isOK = " + isOK);
          } catch (Exception e) {
            e.printStackTrace();
          }
          if (!isOK) {
            Log.e(Picture.TAG, "MSG_SAVE_PICTURE : file created fail");
            Picture.this.onFailed("MSG_SAVE_PICTURE : file created fail");
            return;
          }
        }
        OutputStream outputStream = null;
        // A stream is opened only for paths under Internal_SD_Card_Root, matching the creation
        // rule above.
        try {
          if (path.contains(CameraUtils.Internal_SD_Card_Root)) {
            outputStream = new FileOutputStream(picFilepath);
          }
          Log.e(Picture.TAG, "run: path =" + path);
          if (outputStream != null) {
            outputStream.write(data);
          } else {
            Picture.this.onSaveJpeg(false);
            Picture.this.onFailed("MSG_SAVE_PICTURE : outputStream = null");
            return;
          }
        } catch (FileNotFoundException e3) {
          e3.printStackTrace();
          Picture.this.onSaveJpeg(false);
          Picture.this.onFailed("MSG_SAVE_PICTURE : write fail");
          return;
        } catch (IOException e4) {
          e4.printStackTrace();
          Picture.this.onSaveJpeg(false);
          Picture.this.onFailed("MSG_SAVE_PICTURE : write fail");
          return;
        } finally {
          if (outputStream != null) {
            try {
              outputStream.flush();
              outputStream.close();
            } catch (IOException e5) {
              e5.printStackTrace();
            }
          }
        }
        int filterPosition =
            Atom2Account.getInstance().userInfo.beautyParam.filterPosition;
        boolean isBeautyFilter = Picture.this.isBeautyFilter();
        boolean isMirror = Atom2Account.getInstance().userInfo.settingsParameter.openSelfileMirror;
        boolean isFrontCamera = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1;
        boolean isMirrorBitmap = isMirror && isFrontCamera;
        Log.d(Picture.TAG, "run: isMirrorBitmap = " + isMirrorBitmap + " , isMirror = " + isMirror + " , isFrontCamera = "
            + isFrontCamera + " , isBeautyFilter = " + isBeautyFilter +
            " , openAnamorphicLens = " +
            Atom2Account.getInstance().userInfo.settingsParameter.openAnamorphicLens);
        // A filter pass is needed when beauty settings are active, the anamorphic lens option is
        // on, or mirroring is on while camera id 1 is in use.
        if (isBeautyFilter || Atom2Account.getInstance().userInfo.settingsParameter.openAnamorphicLens || ( isMirror && isFrontCamera)) {
          Picture.this.onSaveFilterJpeg(path);
          return;
        }
        // No further processing: clear the busy flag, then report and index the file as final.
        Picture.this.onSaveJpeg(false);
        Picture.this.onCompletedPath(path);
        Picture.this.saveMedia(path, true);

      }
    }).start();
  }

  /**
   * Rewrites the EXIF orientation from the current rotation of M2Camera2, only when the device
   * brand contains one specific substring; any exception is only logged.
   */
  private void formatExifInterfaceInfo(String path) {
    Log.d(TAG, "formatExifInterfaceInfo: 1111111111111111");
    if (!android.os.Build.BRAND.toLowerCase(Locale.US).contains("xiaomi")) {
      return;
    }
    Log.d(TAG, "formatExifInterfaceInfo: 222222222222222");
    try {
      ExifInterface exifInterface = new ExifInterface(path);
      ExifInterfaceInfo exifInterfaceInfo = new ExifInterfaceInfo(exifInterface);
      Log.d(TAG, "formatExifInterfaceInfo: exifInterfaceInfo.getTagOrientation() = " + exifInterfaceInfo.getTagOrientation() + " , M2Camera2.getInstance().getCurrent_rotation() = " + M2Camera2.getInstance()
          .getCurrent_rotation());
      exifInterfaceInfo.changeOrientation(exifInterface, M2Camera2.getInstance().getCurrent_rotation());
      exifInterface.saveAttributes();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs on the caller's thread. Whether a stream is opened depends on CameraUtils' current path,
   * while the file written is path, which may come from the DNG queue instead.
   */
  public void saveDngPicture(DngCreator dngCreator, Image image) {
    Log.d(TAG, "saveDngPicture: -----------------------");
    onSaveDng(true);
    String path = CameraUtils.getInstance().getCurrentPath();
    if (this.rawPathVector != null && this.rawPathVector.size() > 0) {
      path = this.rawPathVector.remove(0);
    }
    String currentPath = CameraUtils.getInstance().getCurrentPath();
    Log.d(TAG, "onImageAvailable: result = " + path);
    boolean failed = false;
    OutputStream fileOutputStream = null;
    try {
      if (currentPath.contains(CameraUtils.Internal_SD_Card_Root)) {
        fileOutputStream = new FileOutputStream(new File(path));
      }
      if (fileOutputStream != null) {
        dngCreator.writeImage(fileOutputStream, image);
        failed = false;
      } else {
        failed = true;
      }
      Log.d(TAG, "onImageAvailable111: result = " + path);
      // The image and creator are closed in every branch, here before the stream is flushed and
      // closed.
      image.close();
      dngCreator.close();
      onSaveDng(false);
      if (!failed) {
        onCompletedPath(path);
        saveMedia(path, true);
      } else {
        File pictureFile = new File(path);
        if (path.contains(CameraUtils.Internal_SD_Card_Root)) {
          pictureFile.delete();
        }
        onFailed("saveDngPicture --- ");
      }
      if (null != fileOutputStream) {
        try {
          fileOutputStream.flush();
          fileOutputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    } catch (Exception e2) {
      // Write errors get the same cleanup as the no-stream case: close inputs, clear the busy
      // flag, delete the file and report failure.
      e2.printStackTrace();
      image.close();
      dngCreator.close();
      onSaveDng(false);
      File pictureFile = new File(path);
      if (path.contains(CameraUtils.Internal_SD_Card_Root)) {
        pictureFile.delete();
      }
      onFailed("saveDngPicture --- ");
      if (null != fileOutputStream) {
        try {
          fileOutputStream.flush();
          fileOutputStream.close();
        } catch (IOException e3) {
          e3.printStackTrace();
        }
      }
    } catch (Throwable th) {
      // For non-Exception throwables the result is judged by the failed flag at that moment, then
      // the throwable is rethrown to the caller.
      image.close();
      dngCreator.close();
      onSaveDng(false);
      if (!failed) {
        onCompletedPath(path);
        saveMedia(path, true);
      } else {
        File pictureFile = new File(path);
        if (path.contains(CameraUtils.Internal_SD_Card_Root)) {
          pictureFile.delete();
        }
        onFailed("saveDngPicture --- ");
      }
      throw th;
    }
  }

  /**
   * Re-renders an already-written JPEG on a worker thread: claim the renderer, decode, rotate on
   * some brands, draw through ImgRender, re-encode over the same file and restore its EXIF.
   */
  public void saveFile(final String path, final int rotation) {
    new Thread(new Runnable() {
      // Counts draw attempts so a renderer that keeps returning null cannot loop forever.
      private int drawErrorCount = 0;
      private ExifInterfaceInfo exifInterfaceInfo;
      private Bitmap result;
      private Bitmap bitmap;
      private Bitmap srcBitmap;

      public void run() {
        FileOutputStream fileOutputStream = null;
        try {
          // Wait until the renderer is free
          synchronized (Picture.class) {
            while (ImgRender.getInstance().isPrepare()) {
              Log.d(Picture.TAG, "run: saveFile ---  " + path);
              Thread.sleep(1000L);
            }
            ImgRender.getInstance().setPrepare(true);
          }
          // EXIF is read from the original before it is overwritten so it can be copied onto the
          // re-encoded file.
          ExifInterface exifInterface = new ExifInterface(path);
          exifInterfaceInfo = new ExifInterfaceInfo(exifInterface);
          srcBitmap = BitmapFactory.decodeFile(path);
          if (srcBitmap == null) {
            ImgRender.getInstance().setPrepare(false);
            Picture.this.onFailed("saveFile bitmap == null");
            return;
          }
          Log.d(Picture.TAG, "run: Build.BRAND = " + android.os.Build.BRAND);
          // On brands where needChangePictureDegrees is true, pixels are rotated about the centre;
          // e.g. rotation 90 turns a 4000x3000 bitmap into 3000x4000.
          if (Picture.needChangePictureDegrees()) {
            if (rotation != 0) {
              Matrix matrix = new Matrix();
              matrix.setRotate((float) rotation, (float) (srcBitmap.getWidth() / 2), (float) (srcBitmap.getHeight() / 2));
              bitmap = Bitmap
                  .createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
            } else {
              bitmap = srcBitmap;
            }
          } else {
            bitmap = srcBitmap;
          }
          GPUImageFilter2D filter2D = new GPUImageFilter2D();
          int filterPosition = Atom2Account.getInstance().userInfo.beautyParam.filterPosition;
          boolean isBeautyFilter = Picture.this.isBeautyFilter();
          boolean isMirror = Atom2Account.getInstance().userInfo.settingsParameter.openSelfileMirror;
          boolean isFrontCamera = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1;
          boolean isMirrorBitmap = isMirror && isFrontCamera;
          Log.d(Picture.TAG, "run: ----- isMirrorBitmap = " + isMirrorBitmap);
          if (Picture.needChangePictureDegrees()) {
            // The rotation is passed negated here, e.g. 90 becomes -90, while other brands pass 0.
            ImgRender.getInstance().prepare(bitmap, false, rotation * -1, false, isBeautyFilter,
                bitmap.getWidth(), bitmap.getHeight(), null, filter2D, !isBeautyFilter, null);
          } else {
            ImgRender.getInstance().prepare(bitmap, false, 0, false, isBeautyFilter,
                bitmap.getWidth(), bitmap.getHeight(), null, filter2D, !isBeautyFilter, null);
          }
          // Draws until a result appears, at most 12 calls: the count is checked after each draw
          // and the loop stops once the pre-increment value exceeds 10.
          while (true) {
            if (result != null) {
              break;
            }
            result = ImgRender.getInstance().draw();
            if (drawErrorCount++ > 10) {
              break;
            }
          }
          // When every draw returns null, neither onCompletedPath nor onFailed is called; only the
          // finally block runs.
          if (result != null) {
            int quality = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureQuality();
            // Maps the quality setting to a JPEG quality, e.g. 0 gives 100, 1 gives 80, 2 gives
            // 60.
            int realQuality = 100 - (quality * 20);
            File file = new File(path);
            Log.d(TAG, "run: --- result.getWidth() = " + result.getWidth() + " , result.getHeight() = " + result.getHeight());

            // The file is overwritten only under Internal_SD_Card_Root; elsewhere it is left as it
            // was, yet completion is still reported below.
            if (path.contains(CameraUtils.Internal_SD_Card_Root)) {
              file.delete();
              file.createNewFile();
              fileOutputStream = new FileOutputStream(file);
              result.compress(Bitmap.CompressFormat.JPEG, realQuality, fileOutputStream);
              ExifInterface exifInterface2 = new ExifInterface(path);
              // Since the pixels were rotated above on these brands, the stored orientation is
              // adjusted by rotation before the EXIF is copied over.
              if (Picture.needChangePictureDegrees()) {
                exifInterfaceInfo.formatOrientation(rotation);
              }
              exifInterfaceInfo.copyExifInterFace(exifInterface2);
              exifInterface2.saveAttributes();
            }

            Picture.this.onCompletedPath(path);
            Picture.this.saveMedia(path, true);
          }
        } catch (Exception e) {
          e.printStackTrace();
          // Under Internal_SD_Card_Root the file at path is deleted, so the unfiltered image is
          // not kept after a failure.
          if (path.contains(CameraUtils.Internal_SD_Card_Root)) {
            new File(path).delete();
          }
          Picture.this.onFailed("saveFile --- " + e);
        } finally {
          // All three bitmaps are recycled; when bitmap and srcBitmap are the same object, the
          // isRecycled check skips the second recycle.
          if (result != null && !result.isRecycled()) {
            result.recycle();
            result = null;
          }
          if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
          }
          if (srcBitmap != null && !srcBitmap.isRecycled()) {
            srcBitmap.recycle();
            srcBitmap = null;
          }
          if (null != fileOutputStream) {
            try {
              fileOutputStream.flush();
              fileOutputStream.close();
            } catch (IOException e4) {
              e4.printStackTrace();
            }
          }
          // The busy flag is cleared and the renderer released on every exit, including the early
          // return for an undecodable file.
          Picture.this.onSaveJpeg(false);
          ImgRender.getInstance().release();
        }
      }
    }).start();
  }

  /**
   * Skips everything when the context or path is null. A null row from saveMediaInfo, for a
   * missing file or a short video, is not stored, but the file is still scanned. isUpdateUI is
   * only logged.
   */
  public void saveMedia(final String path, final boolean isUpdateUI) {
    Log.d(TAG, "saveMedia_onScanCompleted: path = " + path + ",isUpdateUI =" + isUpdateUI);
    if (SnoppaApp.getContext() != null && path != null) {
      try {
        Atom2ImageTime image = saveMediaInfo(path);
        if (image != null) {
          DataBaseCommon.getInstance().getmLiteOrm().save(image);
        }
        MediaScannerConnection.scanFile(SnoppaApp.getContext(), new String[]{path}, null,
            new MediaScannerConnection.OnScanCompletedListener() {
              public void onScanCompleted(String path, Uri uri) {
              }
            });
      } catch (Exception e) {
        // On any exception the path is kept in MediaScannerPath.
        Atom2Account.getInstance().userInfo.cameraParameter.MediaScannerPath = path;
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns null for a null path, a missing file, a video shorter than 150 ms, or any exception;
   * otherwise a row with size, modified time and a formatted timestamp.
   */
  public Atom2ImageTime saveMediaInfo(String filepath) {
    Log.e(TAG, "saveMediaInfo: filepath =" + filepath);
    Atom2ImageTime image = new Atom2ImageTime();
    if (filepath == null) {
      return null;
    }
    try {
      File file = new File(filepath);
      if (!file.exists()) {
        return null;
      }
      image.setFilePath(filepath);
      image.setFileName(file.getName());
      image.setFileSize(CameraUtils.getInstance().formatFileSize(file.length()));
      long createTime = file.lastModified();
      image.setTime(createTime);
      image.setFormatterTime(
          new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Long.valueOf(createTime)));
      String videotime = "0";
      boolean isVideo = filepath.endsWith(".mp4");
      if (isVideo) {
        videotime = getVideoDuration(filepath);
        Log.d(TAG, "saveMediaInfo: alltime = " + videotime);
        int alltime;
        // A null or non-numeric duration makes parseInt throw; a file larger than one byte is then
        // treated as 1000 ms, otherwise as 0, which rejects it.
        try {
          alltime = Integer.parseInt(videotime);
        } catch (Exception ex) {
          Log.e(TAG, "saveMediaInfo :parseInt Exception  e =" + ex + ",file.length() =" + file.length());
          if (file.length() > 1) {
            videotime = "1000";
            alltime = 1000;
          } else {
            alltime = 0;
          }
        }
        // Durations are in milliseconds, so e.g. "90" is rejected while "150" is kept.
        if (alltime < 150) {
          return null;
        }
      } else {
        // The DNG flag is set only for non-video files, judged by extension.
        image.setDng(filepath.endsWith(".dng"));
      }
      image.setVideotime(videotime);
      image.setVideo(isVideo);
      image.setLightFiled(false);
      return image;
    } catch (Exception e) {
      Log.e(TAG, "saveMediaInfo: e =" + e);
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Returns the duration string in milliseconds, or null when extraction throws; setDataSource is
   * outside the try, so its exceptions reach the caller, which saveMediaInfo catches.
   */
  public static String getVideoDuration(String filepath) {
    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
    mediaMetadataRetriever.setDataSource(filepath);
    String videotime;
    try {
      videotime = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
    } catch (Exception ex) {
      videotime = null;
    } finally {
      try {
        mediaMetadataRetriever.release();
      } catch (IOException e) {
        Log.e(TAG, "MediaMetadataRetriever release error");
      }
    }
    return videotime;
  }

  /**
   * True if tracking is active, or face beauty is selected and any of its items has progress above
   * 0, or a real filter is selected and its progress is above 0.
   */
  private boolean isBeautyFilter() {
    if (Atom2Account.getInstance().userInfo.beautyParam.trackPosition > 0) {
      return true;
    }
    ArrayList<Atom2BeautyParam.Beauty> faceBeautyList =
        Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList();
    if (Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition > 0) {
      for (Atom2BeautyParam.Beauty beauty : faceBeautyList) {
        if (beauty.getCurrentProgress() > 0) {
          return true;
        }
      }
    }
    ArrayList<Atom2BeautyParam.Beauty> filterList =
        Atom2Account.getInstance().userInfo.beautyParam.getFilterList();
    int filterPosition =
        Atom2Account.getInstance().userInfo.beautyParam.filterPosition;
    // Position 0 and positions past the list end count as no filter; e.g. filterPosition 3 with a
    // list of size 3 returns false.
    if (filterPosition >= filterList.size()) {
      return false;
    }
    if (filterPosition == 0) {
      return false;
    }
    return filterList.get(filterPosition).getCurrentProgress() > 0;
  }

  /**
   * True when the device brand, lowercased with Locale.US, contains either of two brand
   * substrings; saveFile uses it to choose between rotating pixels and passing rotation 0.
   */
  public static boolean needChangePictureDegrees() {
    if (Build.BRAND.toLowerCase(Locale.US).contains("xiaomi")) {
      return true;
    } else if (Build.BRAND.toLowerCase(Locale.US).contains("samsung")) {
      return true;
    }
    return false;
  }

}
