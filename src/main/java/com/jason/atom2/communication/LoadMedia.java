/*
 * Keeps one newest-first list of camera media (MP4, JPG and DNG files) found under the SmartCam
 * folder of external storage, and reports changes over EventBus. initLoad or getLoacalFileInfo
 * starts an AsyncTask that walks the folder tree, adds an item for each non-empty media file to
 * the shared list, sorts it, and then posts "action_media_load_complete" on the main thread with
 * the newest path. addFile and delectAlbumItem change the same list afterwards, and release
 * cancels any scan and empties it. addFile, delectAlbumItem, release and sortList synchronize on
 * the singleton, which is the same lock the scan holds for each insertion.
 */
package com.jason.atom2.communication;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.jason.atom2.model.BroadcastActionEvent;
import com.jason.common.model.atom2.Atom2AlbumItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.greenrobot.eventbus.EventBus;

public class LoadMedia {

    private final static String TAG = "LoadMedia";
    private Context context;
    /**
     * Sorted by last-modified time, newest first, once a scan or addFile finishes. Index 0 is the
     * path that the completion and change events carry.
     */
    private ArrayList<Atom2AlbumItem> localfileInfolocation;
    /**
     * Set when a scan task is started and cleared by its onPostExecute or by release.
     * getLoacalFileInfo reads it to choose between restarting a scan and re-posting the cached
     * result.
     */
    private boolean isLoading;


    /**
     * The single shared instance, created on first use by getInstance.
     */
    private static LoadMedia mHelper = null;

    private LoadMedia() {
        localfileInfolocation = new ArrayList<>();
    }



    public static LoadMedia getInstance() {
        // The second null check inside the class lock stops two threads that both saw null from
        // each creating an instance.
        if (mHelper == null) {
            synchronized (LoadMedia.class) {
                if (mHelper == null) {
                    mHelper = new LoadMedia();
                }
            }
        }
        return mHelper;
    }

    /**
     * Returns the live list, not a copy. The background task adds to it and sorts it while a scan
     * runs, so readers copy it while holding this LoadMedia's lock.
     */
    public ArrayList<Atom2AlbumItem> getLocalfileInfolocation() {
        if (localfileInfolocation == null) {
            localfileInfolocation = new ArrayList<>();
        }
        return localfileInfolocation;
    }

    public void initLoad(Context context) {
        // Keeps the application context, so the long-lived singleton holds no activity.
        this.context = context.getApplicationContext();
        // Passing force true makes release empty the list, so a fresh scan always starts here.
        getLoacalFileInfo(true);
    }

    public synchronized void release() {
        if (loadLoacalDataAsyncTask != null) {
            // cancel(true) interrupts the worker thread. This ends the getFiles loops and makes
            // the guarded insert skip, so nothing is added after the clear below.
            loadLoacalDataAsyncTask.cancel(true);
            loadLoacalDataAsyncTask = null;
        }
        isLoading = false;
        if (localfileInfolocation != null) {
            // Clears rather than replaces, so a list already handed out by
            // getLocalfileInfolocation stays the live one.
            localfileInfolocation.clear();
        }
    }


    /**
     * Adds or refreshes one file outside a scan and keeps the list sorted. A null path is logged
     * and ignored.
     */
    public synchronized void addFile(String filePath){
        if (filePath == null){
            Log.e(TAG, "meitiku addFile: path == null" );
            return;
        }
        File file = new File(filePath);
        // File.lastModified returns 0 for a missing file, so such an item sorts to the end.
        long lastModifiedTime = file.lastModified();
        // The suffix test ignores case and has no dot, so "clip.MP4" counts as a video.
        boolean isVideo = filePath.toLowerCase().endsWith("mp4");
        boolean isDNG = filePath.toLowerCase().endsWith("dng");
        // Stays "0" for images or when the metadata cannot be read. Otherwise it holds the
        // duration in milliseconds as a string, which may be null if the file has no duration
        // entry.
        String videoDuration = "0";
        if(isVideo){
            MediaMetadataRetriever meteriever = new MediaMetadataRetriever();
            try {
                meteriever.setDataSource(filePath);
                videoDuration = meteriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                Log.d(TAG, "addFile: videoDuration ="+videoDuration);
            } catch (Exception e) {
                Log.e(TAG, "meitiku addFile: Exception ="+e );
            } finally {
                // Releasing in finally frees the native retriever even when setDataSource throws.
                try {
                    meteriever.release();
                } catch (IOException e) {
                    Log.e(TAG, "MediaMetadataRetriever release error");
                }
            }
        }else{
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath,options);
            } catch (Exception e) {
                Log.e(TAG, "meitiku addFile: Exception ="+e );
            }
        }
        Atom2AlbumItem albumItem = new Atom2AlbumItem();
        albumItem.setFilePath(filePath);
        albumItem.setDNG(isDNG);
        albumItem.setVideo(isVideo);
        albumItem.setLastModifiedTime(lastModifiedTime);
        albumItem.setVideoDuration(videoDuration);
        if (localfileInfolocation == null){
            localfileInfolocation = new ArrayList<>();
        }
        // Drops any entry that Atom2AlbumItem's equals matches to the new item before appending
        // it, so adding the same item twice does not leave two entries.
        localfileInfolocation.remove(albumItem);
        localfileInfolocation.add(albumItem);
        // Re-sorting places the item by its time. For example, times [300, 200] plus a new 400
        // become [400, 300, 200], which puts the new file at index 0.
        sortList(localfileInfolocation);
        Log.e(TAG,"addFile: meitiku 添加完成");
    }

    /**
     * Removes the item from the list only, not from disk. It then posts "action_media_change" with
     * the path now at index 0, or null when the list is empty, so listeners can show the next
     * newest file.
     */
    public synchronized void delectAlbumItem(Atom2AlbumItem atom2AlbumItem){
        if(localfileInfolocation != null){
            localfileInfolocation.remove(atom2AlbumItem);
        }
        String LastFilePath = null;
        if (localfileInfolocation.size() > 0) {
            Atom2AlbumItem albumItem = localfileInfolocation.get(0);
            LastFilePath = albumItem.getFilePath();
        }
        Log.e(TAG, "delectAlbumItem: LastFilePath ="+LastFilePath);
        EventBus.getDefault().post(new BroadcastActionEvent("action_media_change", LastFilePath));
    }

    /**
     * With force false and a finished, filled list, no scan runs and the cached newest path is
     * posted again.
     */
    public void getLoacalFileInfo(boolean force) {

        if (force || isLoading) {
            // release cancels any running task and empties the list, which sends control to the
            // new-scan branch below.
            release();
        }
        // When release did not run, this drops the reference to an earlier task. Cancelling a task
        // that has already completed has no effect.
        if (loadLoacalDataAsyncTask != null) {
            loadLoacalDataAsyncTask.cancel(true);
            loadLoacalDataAsyncTask = null;
        }
        if (localfileInfolocation == null) {
            localfileInfolocation = new ArrayList<>();
        }

        Log.d(TAG, "getLoacalFileInfo: force =" + force + ",isLoading =" + isLoading + ", size  =" + localfileInfolocation.size());
        // An empty list starts a new scan. A filled list re-posts completion only when no scan is
        // marked as running. A running scan has already been cancelled and its list emptied above,
        // even when force is false, so it starts again.
        if (localfileInfolocation.size() == 0) {
            isLoading = true;
            loadLoacalDataAsyncTask = new LoadLoacalDataAsyncTask();
            loadLoacalDataAsyncTask.execute();
        } else if (!isLoading) {
            loadComplete();
        }
    }


    /**
     * Runs on the main thread from onPostExecute, or on the caller's thread when getLoacalFileInfo
     * re-posts. The path is null when no media was found.
     */
    private synchronized void loadComplete() {
        Log.d(TAG, "loadComplete: ");
        String LastFilePath = null;
        if (localfileInfolocation.size() > 0) {
            Atom2AlbumItem albumItem = localfileInfolocation.get(0);
            LastFilePath = albumItem.getFilePath();
        }
        EventBus.getDefault().post(new BroadcastActionEvent("action_media_load_complete", LastFilePath));
    }

    /**
     * 读取媒体库中的视频和图片信息
     * @param context
     */
    private void getAllList(Context context) {
        Log.d(TAG, "getAllList: ");
        Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] videoproj = new String[]{MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT,
                MediaStore.Video.Media.DURATION};
        String[] imageproj = new String[]{MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT};
        Cursor videoCursor = null;
        Cursor imageCursor = null;
        try {
            videoCursor = context.getContentResolver().query(videoUri, videoproj, null, null,
                    MediaStore.Images.Media.DATE_TAKEN + " DESC," + MediaStore.Images.Media._ID + " DESC");
            imageCursor = context.getContentResolver().query(imageUri, imageproj, null, null,
                    MediaStore.Images.Media.DATE_TAKEN + " DESC," + MediaStore.Images.Media._ID + " DESC");

            if (videoCursor != null) {
                while (videoCursor.moveToNext()) {
                    String videopath = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    if (videopath != null && videopath.contains("smartcam")) {
                        Atom2AlbumItem albumItem = new Atom2AlbumItem();
                        File videoFile = new File(videopath);
                        if(!videoFile.exists()){
                            continue;
                        }else if(videoFile.length() == 0){
                            Log.e(TAG,"  getAllList: contenLength == 0 file.delete() filepath ="+videopath);
                            videoFile.delete();
                            continue;
                        }
                        long lastModifiedTime = videoFile.lastModified();


                        String duration = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                        albumItem.setFilePath(videopath);
                        albumItem.setVideo(true);
                        albumItem.setLastModifiedTime(lastModifiedTime);
                        albumItem.setVideoDuration(duration);
                        if (duration != null) {
                            localfileInfolocation.add(albumItem);
                        }
                    }
                }
            }
            if (imageCursor != null) {
                while (imageCursor.moveToNext()) {
                    String imagepath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    if (imagepath != null && imagepath.contains("smartcam")) {
                        File imageFile = new File(imagepath);
                        if (!imageFile.exists() || imageFile.length() == 0) {
                            continue;
                        }
                        Atom2AlbumItem albumItem = new Atom2AlbumItem();
                        long lastModifiedTime = imageFile.lastModified();
                        albumItem.setFilePath(imagepath);
                        albumItem.setVideo(false);
                        albumItem.setLastModifiedTime(lastModifiedTime);
                        albumItem.setVideoDuration("0");
                        if(imagepath.endsWith(".dng") || imagepath.endsWith(".DNG")){
                            albumItem.setDNG(true);
                        }else{
                            albumItem.setDNG(false);
                        }
                        localfileInfolocation.add(albumItem);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "getSavePath: Exception trying to find latest media");
            e.printStackTrace();
        } finally {
            if (videoCursor != null) {
                videoCursor.close();
            }
            if (imageCursor != null) {
                imageCursor.close();
            }
        }
    }


    // 用来排序文件夹中所有的文件

    static class FileComparator implements Comparator<Atom2AlbumItem>{

        @Override
        public int compare(Atom2AlbumItem o1, Atom2AlbumItem o2) {
            // Orders items descending by time. For example, compare(item at 100, item at 200)
            // returns 1, so the 200 item comes first.
            if(o2.getLastModifiedTime() > o1.getLastModifiedTime()){
                return 1;
            }
            else if(o2.getLastModifiedTime() == o1.getLastModifiedTime()){
                // Equal times return 0. Collections.sort is stable, so tied items keep their
                // insertion order.
                return 0;
            }
            else{
                return -1;
            }
        }
    }

    /**
     * Sorts in place and returns the same list. Holding the lock keeps a sort from overlapping
     * addFile, delectAlbumItem or release. An exception is printed and leaves the list as it was.
     */
    public synchronized ArrayList<Atom2AlbumItem> sortList(ArrayList<Atom2AlbumItem> fileList) {
        try {
            FileComparator mComparator = new FileComparator();
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
            Collections.sort(fileList, mComparator);
        }catch (Exception e){
            e.printStackTrace();
        }
        return fileList;
    }

    /**
     * Fills and sorts the shared list on a background thread, then reports on the main thread.
     * After cancel(true), onPostExecute is not called, so release() resets isLoading itself, and
     * the scan stops adding once its thread is interrupted.
     */
    private class LoadLoacalDataAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Fills the shared list on the worker thread. Until the sort on the next line runs,
            // the list is in directory-walk order, not newest first.
            startGetMedia();
            sortList(localfileInfolocation);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the main thread, so EventBus subscribers receive the
            // completion event there.
            isLoading = false;
            loadComplete();
        }
    }

    /**
     * The scan currently started. It is null before the first scan and after release.
     */
    private LoadLoacalDataAsyncTask loadLoacalDataAsyncTask;

    private void startGetMedia() {
        ArrayList<File> fileList = new ArrayList<>();
        // The scan root is the SmartCam folder directly under the primary external storage
        // directory, and every subfolder is walked from there.
        String normalPath = Environment.getExternalStorageDirectory().getPath() + "/SmartCam";
        getFiles(fileList, normalPath);
    }

    /**
     * Walks depth-first: entries are handled in listFiles order, and each subfolder is walked
     * where it appears.
     */
    private void getFiles(ArrayList<File> fileList, String path) {
        File mFile = new File(path);
        File[] files = mFile.listFiles();
        // listFiles returns null for a missing, unreadable or non-directory path, and that branch
        // then adds nothing.
        if (files == null) {
            return;
        }
        // The interrupt check makes each level of the walk stop at its next entry after
        // cancel(true).
        for (int i = 0; i < files.length && !Thread.currentThread().isInterrupted(); i++) {
            File file = files[i];
            if (file.isFile()) {
                boolean bIsSnoppaFile = isSnoppaMedia(file.getAbsolutePath());
                if (bIsSnoppaFile) {
                    // Zero-length media files are deleted from disk and never listed.
                    if (file.length() == 0) {
                        //delete bad file
                        file.delete();
                    }else{
                        long lastModifiedTime = file.lastModified();
                        Atom2AlbumItem albumItem = new Atom2AlbumItem();
                        boolean isVideo = isVideo(file.getAbsolutePath());
                        // A video whose metadata read fails is still listed as a video, with
                        // duration "0".
                        if(isVideo){
                            MediaMetadataRetriever meteriever = new MediaMetadataRetriever();
                            try {
                                meteriever.setDataSource(file.getAbsolutePath());
                                // extractMetadata may return null, and the item then keeps a null
                                // duration.
                                String videoDuration = meteriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                albumItem.setVideo(true);
                                albumItem.setVideoDuration(videoDuration);
                            } catch (Exception e) {
                                Log.e(TAG, "getFiles: Exception ="+e );
                                albumItem.setVideo(true);
                                albumItem.setVideoDuration("0");
                            } finally {
                                try {
                                    meteriever.release();
                                } catch (IOException e) {
                                    Log.e(TAG, "MediaMetadataRetriever release error");
                                }
                            }
                        }else{
                            albumItem.setVideo(false);
                            albumItem.setVideoDuration("0");
                            // Only an all-lowercase or all-uppercase ".dng" suffix sets the DNG
                            // flag.
                            if(file.getAbsolutePath().endsWith(".dng") || file.getAbsolutePath().endsWith(".DNG")){
                                albumItem.setDNG(true);
                            }else{
                                albumItem.setDNG(false);
                            }
                        }
                        albumItem.setFilePath(file.getAbsolutePath());
                        albumItem.setLastModifiedTime(lastModifiedTime);
                        // Skips an item already in the list, so files added through addFile before
                        // the scan are not listed twice. release() interrupts under the same lock.
                        synchronized (this) {
                            if (!Thread.currentThread().isInterrupted() && !localfileInfolocation.contains(albumItem)) {
                                localfileInfolocation.add(albumItem);
                            }
                        }
                        Log.d(TAG, "getFiles: albumItem = " + albumItem);
                    }
                }
                fileList.add(file);
            } else {
                // Any entry that is not a regular file is walked as a folder. Delay and temporary
                // folders are still entered, but isSnoppaMedia rejects their files.
                getFiles(fileList, file.getAbsolutePath());
            }
        }
    }


    private boolean isVideo(String filePath){
        // Lowercasing makes the check case-insensitive, so both "a.mp4" and "a.MP4" return true.
        String tag = filePath.toLowerCase();
        if (tag.endsWith(".mp4")) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Accepts .mp4, .jpg and .dng paths in any letter case, unless they contain "SmartCam/Delay/"
     * or "SmartCam/temporary/" (those folder tests are case-sensitive). For example,
     * ".../SmartCam/IMG.JPG" is true and ".../SmartCam/temporary/a.jpg" is false.
     */
    private boolean isSnoppaMedia(String path) {
        if (path == null) {
            return false;
        }

        if (path.contains("SmartCam/Delay/")) {
            return false;
        }

        if (path.contains("SmartCam/temporary/")) {
            return false;
        }
        String lowerPath = path.toLowerCase();
        if (lowerPath.endsWith(".mp4") || lowerPath.endsWith(".jpg") || lowerPath.endsWith(".dng")) {
            return true;
        }
        return false;
    }

}
