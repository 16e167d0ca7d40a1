/*
 * Re-encodes one or more .mp4 album items in turn, writing each to a sibling path whose name
 * carries a -squeeze marker. init validates the items, sums their durations, queues all but the
 * first and builds a MediaDecodeEncode for the first; start begins decoding and launches a
 * watchdog thread. After that the encoder listener drives everything: frame callbacks update
 * overall progress and refresh the watchdog. Completion or error hands off to completedCallback,
 * which may delete the source, adds the item's duration and starts the next queued item.
 * isSqueezeEnd is set once the queue is empty and lets the watchdog exit.
 */
package com.jason.atom2.squeeze;

import android.util.Log;

import com.jason.atom2.squeeze.codec.MediaDecodeEncode;
import com.jason.atom2.squeeze.codec.MediaEncoder;
import com.jason.common.model.atom2.Atom2AlbumItem;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Vector;

public class SqueezeUtils {

    private static final String TAG = "SqueezeUtils";
    private static final String SQUEEZE = "-squeeze";



    private MediaDecodeEncode mediaDecodeEncode;
    private OnSqueezeListener onSqueezeListener;
    /**
     * Set when the last item finishes or fails; TimeOutThread polls it to know when to exit.
     */
    private boolean isSqueezeEnd;
    /**
     * Once true, completedCallback starts decoding each following item itself.
     */
    private boolean isDecodeStarted;
    private TimeOutThread mTimeOutThread;
    /**
     * Wall-clock milliseconds of the last encoded frame; the watchdog measures its 10-second
     * timeout from here.
     */
    private long timeOutThreadTime;
    private long textureTimestampNs;
    private boolean isDeletedSrc = false;

    public SqueezeUtils(OnSqueezeListener onSqueezeListener) {
        this.onSqueezeListener = onSqueezeListener;
    }

    public void init(Atom2AlbumItem albumItem ,boolean isDeletedSource) throws NoSuchMethodException, NullPointerException, NumberFormatException, IllegalArgumentException, IOException {
        // A missing item, path or duration is reported as NullPointerException before any state
        // changes.
        if (albumItem == null || albumItem.getFilePath() == null || albumItem.getVideoDuration() == null){
            throw new NullPointerException("path is null") ;
        }

        // Rejects non-.mp4 paths and paths already carrying the marker, so an output is never
        // squeezed again.
        if(!albumItem.getFilePath().endsWith(".mp4") || albumItem.getFilePath().contains(SQUEEZE)){
            throw new IllegalArgumentException("This option is only available for video") ;
        }


        isDeletedSrc = isDeletedSrc ;
        // Clearing the queue leaves this single item as the whole run, and the progress counters
        // restart.
        codePathVector.clear();
        codeDuration = 0 ;
        codeCurrentVideoTime = 0 ;
        codeCurrentAudioTime = 0 ;
        codeProgress = 0 ;

        try{
            // The duration string must parse as an int; it is the whole denominator of the
            // progress figure.
            codeDuration = Integer.valueOf(albumItem.getVideoDuration()) ;
        }catch (NumberFormatException e) {
            e.printStackTrace();
            throw new NumberFormatException(e.getMessage());
        }

        isDeletedSrc = isDeletedSource ;
        currentAlbumItem = albumItem ;

        currentSavePath = createMediaPath(currentAlbumItem.getFilePath());

        // A constructor failure is reported through errorCallback() instead of being thrown.
        // mediaDecodeEncode is cleared first, so start() throws if it could not be set.
        mediaDecodeEncode = null ;
        try {
            mediaDecodeEncode = new MediaDecodeEncode(currentAlbumItem);
            mediaDecodeEncode.setEncoderListner(myEncoderListner);
        } catch (Exception e) {
            e.printStackTrace();
            errorCallback();
        }
    }


    /**
     * Checks items in order and stops at the first non-video or already-squeezed one, which makes
     * the call throw IllegalArgumentException; durations are summed along the way. Example:
     * durations "3000", "5000" and "2000" give codeDuration 10000; the first item becomes current
     * and two stay queued, so onSqueezeStart reports restTask 2.
     */
    public void init(ArrayList<Atom2AlbumItem> pathList ,boolean isDeletedSource) throws NoSuchMethodException, NullPointerException, NumberFormatException, IllegalArgumentException, IOException {
        if (pathList == null || pathList.size() < 1){
            throw new NullPointerException("pathList is null or pathList.size < 1") ;
        }

        boolean isContainsVideo = true;
        boolean isContainsCode = false;
        codePathVector.clear();
        codeDuration = 0 ;
        codeCurrentVideoTime = 0 ;
        codeCurrentAudioTime = 0 ;
        codeProgress = 0 ;
        for (Atom2AlbumItem imageTime : pathList){
            if (imageTime == null || imageTime.getFilePath() == null || imageTime.getVideoDuration() == null
            || !imageTime.getFilePath().endsWith(".mp4") ){
                isContainsVideo = false ;
                break;
            }

            if (imageTime.getFilePath().contains(SQUEEZE)){
                isContainsCode = true;
                break;
            }

            try {
                codeDuration += Integer.valueOf(imageTime.getVideoDuration()) ;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                throw new NumberFormatException(e.getMessage());
            }
            Log.d(TAG, "initCode: codeDuration = "+codeDuration+" , imageTime = "+imageTime.toString());
            codePathVector.add(imageTime) ;
        }

        if (!isContainsVideo || isContainsCode){
            throw new IllegalArgumentException("This option is only available for video") ;
        }

        isDeletedSrc = isDeletedSource ;
        currentAlbumItem = codePathVector.remove(0) ;

        currentSavePath = createMediaPath(currentAlbumItem.getFilePath());
        mediaDecodeEncode = null ;
        // Cleared so queued items are not decoded until start() is called.
        isDecodeStarted = false ;

        try {
            mediaDecodeEncode = new MediaDecodeEncode(currentAlbumItem);
            mediaDecodeEncode.setEncoderListner(myEncoderListner);
        } catch (Exception e) {
            e.printStackTrace();
            errorCallback();
        }
    }

    public void start() throws NullPointerException {
        // Throws unless init managed to build an encoder.
        if (mediaDecodeEncode == null){
            throw new NullPointerException("mediaDecodeEncode = null");
        }

        isDecodeStarted = true ;
        mediaDecodeEncode.startDecode();

        if (onSqueezeListener != null){
            onSqueezeListener.onSqueezeStart(currentAlbumItem.getFilePath() ,codePathVector.size());
        }

        // Cleared before the watchdog starts, so its first check does not exit at once.
        isSqueezeEnd = false ;
        mTimeOutThread = new TimeOutThread();
        mTimeOutThread.start();
    }


    /**
     * Example: "/dir/VID-123.mp4" gives "/dir/VID-squeeze-123.mp4". The path needs a '/', or
     * substring throws; without a '-' in the file name the marker goes before the extension. An
     * existing file at the result is deleted.
     */
    private String createMediaPath(String srcPath){
        StringBuilder sb = new StringBuilder();

        String packetPath = srcPath.substring(0 ,srcPath.lastIndexOf("/"));
        String fileName = srcPath.substring(srcPath.lastIndexOf("/") ,srcPath.length());
        Log.d(TAG, "createMediaPath: directory = "+packetPath+" , name = "+fileName);

        sb.append(packetPath);
        int splitIndex = fileName.indexOf("-") < 0 ? fileName.lastIndexOf(".") : fileName.indexOf("-");
        sb.append(fileName.substring(0 ,splitIndex));
        sb.append(SQUEEZE);
        sb.append(fileName.substring(splitIndex ,fileName.length()));
        File destFile = new File(sb.toString()) ;
        if (destFile.exists()){
            destFile.delete();
        }
        return sb.toString() ;
    }

    /**
     * A null path is ignored, and the result of the delete is only logged.
     */
    private void deletedMediaPath(String path){
        Log.d(TAG, "deletedMediaPath: "+path);
        if (path != null){
            File destFile = new File(path);
            boolean isOK = destFile.delete() ;
            Log.d(TAG, "deletedMediaPath: isOK = "+isOK);
        }
    }

    private Atom2AlbumItem currentAlbumItem ;//当前待编码的片段
    /**
     * Items still to encode after the current one, taken from the front; its size is the restTask
     * value passed to every callback.
     */
    private Vector<Atom2AlbumItem> codePathVector = new Vector<>();
    private long codeDuration ;//媒体总时长
    private long codeCurrentTime ;//当前更新的总时间
    private long codeCurrentVideoTime ;//当前的总视频时间
    private long codeCurrentAudioTime ;//当前的总音频时间
    private String currentSavePath ;

    private double tempProgress ;
    /**
     * Highest percentage reported so far; tempProgress replaces it only when larger, so reported
     * progress never goes down.
     */
    private double codeProgress ;
    private MediaEncoder.EncoderListner myEncoderListner = new MediaEncoder.EncoderListner() {

        @Override
        public void onFrameError() {
            Log.e(TAG, "onFrameError: currentImageTime = "+currentAlbumItem );
            errorCallback();
        }

        @Override
        public void onFrameEncode(boolean isVideo ,long currentTime) {

            if (isVideo){
                // Only video frame times count toward progress; audio frames still refresh the
                // watchdog below.
                codeProgressCallback(currentTime);
            }
            timeOutThreadTime = System.currentTimeMillis() ;

        }

        @Override
        public void onEncodeCompleted() {
            // Marking the end before completedCallback lets the watchdog exit, since no further
            // item will start.
            if (codePathVector.size() < 1){
                isSqueezeEnd = true ;
            }
            completedCallback(currentSavePath ,false);
        }


    };

    private void codeProgressCallback(long currentTime){
        // 计算转码进度
        codeCurrentTime = codeCurrentVideoTime + currentTime;
        try {
            // If codeDuration is 0 the quotient is not finite, so BigDecimal throws and the
            // previous tempProgress is kept.
            tempProgress = new BigDecimal((float) codeCurrentTime / (float) codeDuration).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue() * 100;
        }catch (Exception e) {
            e.printStackTrace();
        }

        if (tempProgress > codeProgress) {
            codeProgress = tempProgress;
        }

        if (onSqueezeListener != null){
            onSqueezeListener.onSqueezeProgress(currentAlbumItem.getFilePath() ,codePathVector.size() ,codeProgress);
        }
    }

    private void errorCallback(){
        // Before any item has been made current, nothing is reported.
        if (currentAlbumItem == null){
            return;
        }

        if (onSqueezeListener != null){
            onSqueezeListener.onSqueezeError(currentSavePath ,"muxer stop error" ,codePathVector.size());
        }
        // The partial output is deleted; completedCallback then skips the success callback and the
        // source deletion but still advances the queue.
        deletedMediaPath(currentSavePath);
        if (codePathVector.size() < 1){
            isSqueezeEnd = true ;
        }
        completedCallback(currentSavePath ,true);
    }

    private void completedCallback(String sourcePath ,boolean isError){
        Log.d(TAG, "completedCallback: "+isError);
        if (onSqueezeListener != null && !isError){
            onSqueezeListener.onSqueezeCompleted(sourcePath ,codePathVector.size());
        }

        try {
            if (currentAlbumItem != null){
                // The source is deleted only after a successful encode, and only when init asked
                // for it.
                if (isDeletedSrc && !isError){
                    deletedMediaPath(currentAlbumItem.getFilePath());
                }
                // The finished or failed item's duration is added so progress for the next item
                // starts after it; a parse failure here is only logged.
                codeCurrentVideoTime += Integer.valueOf(currentAlbumItem.getVideoDuration()) ;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The next item is set up here, and started once start() has run. If it fails to start, the recursive error call moves to the
        // one after, so a run of failures uses up the queue.
        if (codePathVector.size() > 0){
            try {
                currentAlbumItem = codePathVector.remove(0);
                currentSavePath = createMediaPath(currentAlbumItem.getFilePath());
                mediaDecodeEncode = new MediaDecodeEncode(currentAlbumItem);
                mediaDecodeEncode.setEncoderListner(myEncoderListner);
                if (isDecodeStarted){
                    mediaDecodeEncode.startDecode();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (onSqueezeListener != null){
                    onSqueezeListener.onSqueezeError(currentSavePath ,e.getMessage() ,codePathVector.size());
                }
                deletedMediaPath(currentSavePath);
                if (codePathVector.size() < 1){
                    isSqueezeEnd = true ;
                }
                completedCallback(currentSavePath ,true);
            }
        }
    }

    private class TimeOutThread extends Thread {

        @Override
        public void run() {

            // The clock starts with the thread, and each encoded frame moves it forward.
            timeOutThreadTime = System.currentTimeMillis();

            while (true) {
                try {
                    Log.d(TAG, "MediaDataThread = run: " + (System.currentTimeMillis() - timeOutThreadTime));
                    if (isSqueezeEnd) {
                        return;
                    }
                    // After ten seconds without an encoded frame, the error is reported with
                    // restTask 0, the partial output is deleted and the thread exits.
                    if (System.currentTimeMillis() - timeOutThreadTime >= 10 *1000) {
                        Log.d(TAG, "MediaDataThread = run: time out");
                        if (onSqueezeListener != null){
                            onSqueezeListener.onSqueezeError(currentSavePath ,"Code time out!" ,0);
                        }
                        deletedMediaPath(currentSavePath);
                        return;
                    }
                    // Polls twice a second; any exception, including an interrupt during sleep, is
                    // logged and the loop continues.
                    sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
