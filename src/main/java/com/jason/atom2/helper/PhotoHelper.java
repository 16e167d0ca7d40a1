/*
 * Drives still capture for shooting model 2. It chooses the picture size, starts single and burst
 * captures on the M2Camera2 singleton, and records the path each shot will be saved to. Camera
 * callbacks pass image data to the save routines inherited from Picture. Those routines call back
 * through the onSave… methods below, which post messages to PhotoHandler, and PhotoHandler runs
 * the saves and notifies OnHelperListener on the thread that built the helper. Any change of size
 * or format restarts the preview by closing the session and then posting START_PREVIEW after a
 * delay.
 */
package com.jason.atom2.helper;

import android.content.Context;
import android.graphics.Point;
import android.hardware.camera2.DngCreator;
import android.media.Image;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.jason.atom2.R;
import com.jason.atom2.camera2.M2Camera2;
import com.jason.atom2.encoder.ControlView;
import com.jason.atom2.encoder.MyGLSurfaceView;
import com.jason.atom2.utils.CameraUtils;
import com.jason.common.SnoppaApp;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.atom2.Atom2CameraResolutions;
import com.jason.common.model.common.CameraSize;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PhotoHelper extends Picture
{
    private static final String TAG = "PhotoHelper";
    /**
     * Message codes for PhotoHandler. The overridden Picture callbacks post them, and
     * handleMessage dispatches on msg.what.
     */
    private static final int MSG_SAVE_PICTURE = 0x01;
    private static final int MSG_SAVE_YUV_PICTURE = 0x02;
    private static final int START_PREVIEW = 0x03;
    private static final int ON_PHOTO_PICTURE = 0x04;
    private static final int ON_COMPLETED_PATH = 0x05;
    private static final int ON_PHOTO_FAILED = 0x06;


    private MyGLSurfaceView mGLSurfaceView;
    private ControlView mControlView;
    private Context mContext;
    private PhotoHandler photoHandler;
    private OnHelperListener onHelperListener;

    public PhotoHelper(MyGLSurfaceView mGLSurfaceView, ControlView mControlView, Context mContext)
    {
        this.mGLSurfaceView = mGLSurfaceView;
        this.mControlView = mControlView;
        this.mContext = mContext;
        photoHandler = new PhotoHandler(this);
        init();
        M2Camera2.getInstance().setOnCamera2ImageDataListener(TAG, onCamera2ImageDataListener);
    }

    /**
     * Every callback first checks that currentShootingModel is 2, so data that arrives while
     * another mode is active is ignored here.
     */
    private M2Camera2.OnCamera2ImageDataListener onCamera2ImageDataListener = new M2Camera2.OnCamera2ImageDataListener()
    {
        @Override
        public void onJpegImageAvailable(byte[] bytes)
        {
            if (Atom2Account.getInstance().userInfo.currentShootingModel == 2)
            {
                saveJPEGPicture(bytes);
            }
        }

        @Override
        public void onDngImageAvailable(DngCreator dngCreator, Image image)
        {
            if (Atom2Account.getInstance().userInfo.currentShootingModel == 2)
            {
                saveDngPicture(dngCreator, image);
                // Once the DNG has been handed to the save routine, the GL overlay is cleared.
                if (mGLSurfaceView != null)
                {
                    mGLSurfaceView.clearDraw(false);
                }
            }
        }

        @Override
        public void onBurstPicturesPath(String path)
        {
            if (Atom2Account.getInstance().userInfo.currentShootingModel == 2)
            {
                addPathVector(path);
            }
        }
    };

    /**
     * The new media path is queued before capture starts, so a path already exists when the image
     * data arrives. A focal length of 0 takes the lockFocus route; any other value is passed
     * straight to takePicture as a fixed focus.
     */
    public void takePicture()
    {

        CameraUtils.getInstance().saveMediaPath(false, 0, mContext);
        addPathVector(CameraUtils.getInstance().getCurrentPath());
        float focal_length = Atom2Account.getInstance().userInfo.camera2Parameters.getFocal_length();
        Log.d(TAG, "takePicture-------------------- : focal = " + focal_length);
        if (focal_length == 0f)
        {
            M2Camera2.getInstance().lockFocus();
        }
        else
        {
            M2Camera2.getInstance().takePicture(M2Camera2.TAKEMODE_FOCUSING, false, focal_length);
        }

        if (mGLSurfaceView != null)
        {
            mGLSurfaceView.resetClear();
        }
    }

    /**
     * Adds photoCount to the number between the last '-' and the last '.'. For example,
     * "IMG-1000.jpg" with 3 gives head "IMG-", number 1000 + 3 and suffix ".jpg", so the result is
     * "IMG-1003.jpg". If the text has no '.' before which a number sits, substring or parseLong
     * throws.
     */
    private String getPathFromText(String text, int photoCount)
    {
        int start = text.lastIndexOf("-");
        int end = text.lastIndexOf(".");
        String head = text.substring(0, start + 1);
        String time = text.substring(start + 1, end);
        String last = text.substring(end);

        long number = Long.parseLong(time);
        number += photoCount;

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(head).append(number).append(last);
        return stringBuilder.toString();
    }

    double ratio1 = 0.0D;

    /**
     * 连拍 拍照
     */
    public void takeBurstPictures(int photoCount)
    {
        // The first shot of a burst (count 0) creates a fresh path. Later shots derive their names
        // from that current path offset by the count, so the files of one burst share a prefix and
        // carry consecutive numbers.
        if (photoCount == 0)
        {
            CameraUtils.getInstance().saveMediaPath(false, 0, mContext);
            addPathVector(CameraUtils.getInstance().getCurrentPath());
        }
        else
        {
            String text = getPathFromText(CameraUtils.getInstance().getCurrentPath(), photoCount);
            addPathVector(text);
        }
        M2Camera2.getInstance().takeBurstPicturesNew(1, true, -1f);
    }

    /**
     * 调节分辨率
     */
    public void formatResolution(String txt)
    {

        //如果是RAW
        if (Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat == 1)
        {
            // In RAW format the raw sensor size is always used, whatever txt is.
            CameraSize cameraSize = Atom2Account.getInstance().userInfo.camera2Parameters.getRawPictureSize();
            Atom2Account.getInstance().userInfo.camera2Parameters.setPictureSize(cameraSize);
            mGLSurfaceView.setPreviewSize(cameraSize,mControlView);
            restartPreview();
            return;
        }

        String photoIndex = Atom2Account.getInstance().userInfo.cameraParameter.getResolutionsIndex(2);
        Log.d(TAG, "formatResolution: photoIndex = " + photoIndex);
        Atom2CameraResolutions cameraResolutions2 = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraResolutions_photo();
        Log.d(TAG, "formatResolution: cameraResolutions = " + cameraResolutions2);
        CameraSize cameraSize = null;
        // A stored resolution index is preferred. Ratio matching is used only when there is no
        // resolutions table or no index.
        if (cameraResolutions2 != null && !TextUtils.isEmpty(photoIndex))
        {
            cameraSize = cameraResolutions2.getCameraSize1(photoIndex);
        }
        else
        {
            // When txt is empty it falls back to the index string, which then goes through the
            // same label comparisons below.
            if (TextUtils.isEmpty(txt))
            {
                txt = photoIndex;
            }
            CameraSize displaySize = Atom2Account.getInstance().userInfo.camera2Parameters.getDisplaySize();
            BigDecimal ratio;
            // Full screen uses the long side over the short side. For example, a 2340x1080 display
            // gives about 2.1667, which is rounded to 2.167 below.
            if ("full".equals(txt) || mContext.getString(R.string.full_screen).equals(txt))
            {
                if (displaySize.getWidth() > displaySize.getHeight())
                {
                    ratio = new BigDecimal(displaySize.getWidth() / (float) displaySize.getHeight());
                }
                else
                {
                    ratio = new BigDecimal(displaySize.getHeight() / (float) displaySize.getWidth());
                }
            }
            else if ("16:9".equals(txt))
            {
                // These are the float values of 16/9 and 4/3 widened to double; they round to
                // 1.778 and 1.333. Any other label, "1:1" included, gives 1.0.
                ratio = new BigDecimal(1.7777777910232544D);
            }
            else if ("4:3".equals(txt))
            {
                ratio = new BigDecimal(1.3333333730697632D);
            }
            else
            {
                ratio = new BigDecimal(1.0D);
            }
            // Scale 3 with rounding mode 4 (half up) matches how getOptimalSize rounds each size's
            // ratio, so an exact aspect match gives a difference of 0.
            double targetRatio = ratio.setScale(3, 4).doubleValue();

            ArrayList<CameraSize> cameraSizes = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureSizes();
            for (CameraSize size : cameraSizes)
            {
                Log.d(TAG, "formatResolution: cameraSize = " + size.getWidth() + " x " + size.getHeight());
            }

            cameraSize = getOptimalSize(cameraSizes, targetRatio);
        }
        Log.d(TAG, "formatResolution: result = " + cameraSize);
        // A null here leaves the stored picture size unchanged and skips the preview restart.
        if (cameraSize == null)
        {
            Log.e(TAG, "formatResolution: result = " + cameraSize);
            return;
        }
        // The size is stored and the GL view resized before the restart, so the new session opens
        // with the new size.
        Atom2Account.getInstance().userInfo.camera2Parameters.setPictureSize(cameraSize);
        mGLSurfaceView.setPreviewSize(cameraSize, mControlView);
        restartPreview();
    }
    /**
     * START_PREVIEW can be posted from two places: 200 ms after the close listener fires, and a
     * fallback 1000 ms after closePreviewSession. When no session exists it is posted directly.
     * Whichever message is handled first removes the others, so the preview starts once.
     */
    private void restartPreview()
    {
        M2Camera2.getInstance().setOnSessionCloseListener(TAG, new M2Camera2.OnSessionCloseListener()
        {
            @Override
            public void onClose()
            {
                photoHandler.removeMessages(START_PREVIEW);
                photoHandler.sendEmptyMessageDelayed(START_PREVIEW, 200);
            }
        });

        if (M2Camera2.getInstance().getmPreviewSession() == null)
        {
            photoHandler.removeMessages(START_PREVIEW);
            photoHandler.sendEmptyMessageDelayed(START_PREVIEW, 200);
        }
        else
        {
            M2Camera2.getInstance().closePreviewSession();
            mGLSurfaceView.clearDraw(true);
            photoHandler.sendEmptyMessageDelayed(START_PREVIEW, 1000);
        }
    }

    /**
     * h is the target ratio; 0 means use the current display ratio, measured in landscape. Because
     * maxDiff starts at the ratio itself, a size qualifies only if its difference is smaller than
     * that. The strict comparison keeps the first of several equal matches. For a target of 1.778
     * with 4000x3000 (diff 0.445) and 1920x1080 (diff 0), 1920x1080 is returned. If no size
     * qualifies, the first size is returned, which throws on an empty list.
     */
    private CameraSize getOptimalSize(List<CameraSize> sizes, double h)
    {
        Log.d(TAG, "getOptimalPreviewSize()");
        if (sizes == null)
            return null;
        CameraSize result = null;
        double ratio = h;
        if (ratio == 0.0D)
        {
            Point size = new Point();
            SnoppaApp.getCurrentActivity().getWindowManager().getDefaultDisplay().getSize(size);
            if (size.x < size.y)
            {
                size.set(size.y, size.x);
            }
            Log.d(TAG, "display_size: " + size.x + " x " + size.y);
            ratio = (new BigDecimal(size.x / (float) size.y)).setScale(3, 4).doubleValue();
        }
        Log.d(TAG, "getOptimalPreviewSize: ratio = " + ratio);
        Iterator localIterator = sizes.iterator();
        double maxDiff = ratio;
        while (localIterator.hasNext())
        {
            CameraSize size = (CameraSize) localIterator.next();
            double disRatio = ratio - (new BigDecimal(size.getWidth() / (float) size.getHeight())).setScale(3, 4).doubleValue();
            if (Math.abs(disRatio) < maxDiff)
            {
                result = size;
                maxDiff = Math.abs(disRatio);
            }
        }
        Log.d(TAG, "getOptimalPreviewSize: optimalSize = " + result);
        if (result == null) return sizes.get(0);
        return result;
    }

    /**
     * 切换保存的文件格式
     */
    public void changePictureFormat()
    {
        // Cycles the format position through 0, 1, 2 and back to 0, then restarts the preview so
        // the new format takes effect.
        Atom2Account.getInstance().userInfo.cameraParameter.picture_format_position++;
        if (Atom2Account.getInstance().userInfo.cameraParameter.picture_format_position > 2)
        {
            Atom2Account.getInstance().userInfo.cameraParameter.picture_format_position = 0;
        }
        restartPreview();
    }

    /**
     * 重置保存的分辨率
     */
    public void resetSaveResolution()
    {
        // Only runs when preModelID is neither 1 nor 2. A pictureSize of 0, or any unlisted value,
        // maps to full screen.
        int model = Atom2Account.getInstance().userInfo.preModelID;
        if (model != 1 && model != 2)
        {
            switch (Atom2Account.getInstance().userInfo.shootingModelParameter.pictureSize)
            {
                default:
                case 0:
                    // Without a context the literal "full" is passed; formatResolution also
                    // accepts it.
                    if (mContext == null)
                    {
                        formatResolution("full");
                    }
                    else
                    {
                        formatResolution(mContext.getString(R.string.full_screen));
                    }
                    break;
                case 1:
                    formatResolution("16:9");
                    break;
                case 2:
                    formatResolution("4:3");

                    break;
                case 3:
                    formatResolution("1:1");
                    break;
            }
        }
    }

    /**
     * Delegates to the inherited clear().
     */
    public void destroy()
    {
        this.clear();
    }


    /**
     * The Picture callbacks below only wrap their arguments into handler messages, so the listener
     * and the saving run on the handler's thread.
     */
    @Override
    public void onSaveFile(String str)
    {
        if (photoHandler != null)
        {
            photoHandler.obtainMessage(MSG_SAVE_PICTURE, str).sendToTarget();
        }
    }

    @Override
    public void onSaveJpeg(boolean b)
    {
        if (photoHandler != null)
        {
            // arg1 is 1 for JPEG and 0 for DNG, and arg2 carries the save flag. The handler passes
            // arg1 on as the first argument of onPhotoPicture.
            photoHandler.obtainMessage(ON_PHOTO_PICTURE, 1, b ? 1 : 0).sendToTarget();
        }
    }

    @Override
    public void onSaveFilterJpeg(String str)
    {
        if (photoHandler != null)
        {
            // The current camera rotation goes in arg1, so the YUV save can apply it.
            photoHandler.obtainMessage(MSG_SAVE_YUV_PICTURE, M2Camera2.getInstance().getCurrent_rotation(), 0, str).sendToTarget();
        }
    }

    @Override
    public void onSaveDng(boolean b)
    {
        if (photoHandler != null)
        {
            photoHandler.obtainMessage(ON_PHOTO_PICTURE, 0, b ? 1 : 0).sendToTarget();
        }
    }

    @Override
    public void onFailed(String str)
    {
        if (photoHandler != null)
        {
            photoHandler.obtainMessage(ON_PHOTO_FAILED, str).sendToTarget();
        }
    }

    @Override
    public void onCompletedPath(String str)
    {
        if (photoHandler != null)
        {
            photoHandler.obtainMessage(ON_COMPLETED_PATH, str).sendToTarget();
        }
    }


    public void setOnHelperListener(OnHelperListener onHelperListener)
    {
        this.onHelperListener = onHelperListener;
    }

    /**
     * Static and holding only a weak reference, so queued or delayed messages do not keep the
     * helper alive. Messages that arrive after the helper is collected are dropped.
     */
    public static class PhotoHandler extends Handler
    {
        private WeakReference<PhotoHelper> photoHelperWeakReference;

        public PhotoHandler(PhotoHelper photoHelper)
        {
            photoHelperWeakReference = new WeakReference(photoHelper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            PhotoHelper photoHelper = photoHelperWeakReference.get();
            if (photoHelper == null)
            {
                return;
            }
            switch (msg.what)
            {
                case MSG_SAVE_PICTURE:
                    String currentPath = (String) msg.obj;
                    Log.d(TAG, "handleMessage:--MSG_SAVE_PICTURE-- currentPath = " + currentPath);
                    // The path is paired with the oldest queued JPEG bytes. If the queue is empty,
                    // the path is dropped without saving.
                    if (photoHelper.jpegBitmapVector.size() > 0)
                    {
                        byte[] bytes = photoHelper.jpegBitmapVector.remove(0);
                        photoHelper.saveFile(bytes, currentPath);
                    }
                    break;
                case MSG_SAVE_YUV_PICTURE:
                    String currentPath_jpg = (String) msg.obj;
                    int ang = msg.arg1;
                    Log.d(TAG, "handleMessage:--MSG_SAVE_YUV_PICTURE-- currentPath = " + currentPath_jpg);
                    photoHelper.saveFile(currentPath_jpg, ang);
                    break;
                case START_PREVIEW:
                    // Removes the other pending START_PREVIEW, either the 200 ms one or the 1000
                    // ms fallback, and unregisters the close listener so a later close does not
                    // start the preview again.
                    photoHelper.photoHandler.removeMessages(START_PREVIEW);
                    M2Camera2.getInstance().setOnSessionCloseListener(TAG, null);

                    M2Camera2.getInstance().startPreview();
                    photoHelper.mGLSurfaceView.clearDraw(false);
                    break;
                case ON_PHOTO_PICTURE:
                    boolean success;
                    boolean isSave;
                    success = msg.arg1 == 1;
                    isSave = msg.arg2 == 1;
                    if (photoHelper.onHelperListener != null)
                    {
                        photoHelper.onHelperListener.onPhotoPicture(success, isSave);
                    }
                    break;
                case ON_COMPLETED_PATH:
                    // Messages without a path are ignored, so the listener never receives null.
                    if (msg.obj != null)
                    {
                        String path = (String) msg.obj;
                        if (photoHelper.onHelperListener != null)
                        {
                            photoHelper.onHelperListener.onCompletedPath(path);
                        }
                    }
                    break;
                case ON_PHOTO_FAILED:
                    if (msg.obj != null)
                    {
                        String errorPath = (String) msg.obj;
                        if (photoHelper.onHelperListener != null)
                        {
                            photoHelper.onHelperListener.onFailed(errorPath);
                        }
                    }
                    break;
            }
        }
    }
}
