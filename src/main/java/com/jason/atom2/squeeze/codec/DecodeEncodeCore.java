/*
 * Keeps the list of media decoders, their combined length and the audio mix settings, and ramps
 * the background music volume on a Timer thread. currentMusicVol moves in steps of one toward a
 * target and is read back as a factor where 10 maps to 1.0. originVol and musicVol split a
 * percentage between the original sound and the music. Record-play flags and timers are stopped
 * here, while playRecord does nothing and getAdjustVolCodecData returns its input unchanged.
 */
package com.jason.atom2.squeeze.codec;

import android.util.Log;

import com.jason.atom2.task.LoopTask;
import com.jason.common.model.atom2.Atom2AlbumItem;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DecodeEncodeCore {

    /**
     * Total time in milliseconds for any volume ramp, spread over its steps.
     */
    public static final long MUISC_VOL_CHANGE_TIME = 800;
    public static final int MUSIC_NORMAL_VOL = 10;

    public static final int AUDIO_STATUS_MUTE = 0;
    public static final int AUDIO_STATUS_ORIGIN = 1;
    public static final int AUDIO_STATUS_MIX = 2;
    public static final int AUDIO_STATUS_MUSIC = 3;

    protected static final String TAG = "DecodeEncode";
    protected String music;
    protected long musicStartMs;
    protected long musicEndMs;

    protected List<MediaDecoder> decoderList;

    protected int currentDecoderIndex;

    protected Long totalMs;
    protected boolean musicSlowlyIn;
    protected boolean musicSlowlyOut;

    protected Timer rTask;

    protected boolean isRecordPlay;

    protected Timer volChangeTimer;
    protected LoopTask recorderTesk;
    protected Long currentTotalMs;

    /**
     * volatile because the Timer thread writes it while other threads read it.
     */
    protected volatile int currentMusicVol;

    protected float originVol = 1.0F;
    protected float musicVol = 1f;

    protected int audioStatus = AUDIO_STATUS_ORIGIN;

    protected Long totalAudioMs;

    protected void playRecord() {
    }

    /**
     * Sums the videoCore effect range of each decoder into totalMs; with a null or empty list,
     * totalMs keeps its previous value, which is null before the first sum.
     */
    public void getTotalMs() {
        if (decoderList == null || decoderList.size() < 1)
            return;

        totalMs = 0L;
        for (MediaDecoder decoder : decoderList)
            totalMs += decoder.videoCore.getEffectMs();

        Log.e(TAG, "getTotalMs:totalMs =  " + totalMs);
    }

    /**
     * Returns 0 on every path.
     */
    public long getAudioTotalMs() {
        if (decoderList == null)
            return 0;

        int size = decoderList.size();

        return 0;
    }

    public DecodeEncodeCore(Atom2AlbumItem pubInfo)
            throws Exception {

        // decoderList has not been assigned when this runs, so totalMs stays null and totalAudioMs
        // becomes 0.
        getTotalMs();
        totalAudioMs = getAudioTotalMs();

        isRecordPlay = false;
    }

    public void setAudioStatus(int audioStatus) {
        // Only values from 0 to 3 are accepted; any other value throws.
        if (audioStatus > AUDIO_STATUS_MUSIC || audioStatus < AUDIO_STATUS_MUTE)
            throw new IllegalStateException("unkown audio state:" + audioStatus);

        this.audioStatus = audioStatus;
    }

    protected float getCurrentFloatVol() {
        // e.g. a step value of 7 gives 0.7.
        return (currentMusicVol / 10f);
    }

    /**
     * Synchronized so that starting a ramp and swapping volChangeTimer cannot interleave with
     * another call or with the done check in the task.
     */
    protected synchronized void changeMusicVolSlowly(final int vol) {
        if (currentMusicVol == vol)
            return;

        // No ramp runs while the status is mute or origin.
        if (audioStatus < AUDIO_STATUS_MIX) {
            return;
        }

        if (volChangeTimer != null) {
            volChangeTimer.cancel();
            volChangeTimer = null;
        }

        final Timer timer = new Timer();
        volChangeTimer = timer;

        // The step period makes every ramp last about 800 ms: 0 to 10 gives 80 ms per step, and 10
        // to 6 gives 200 ms. A gap above 800 gives a zero period, which Timer.schedule rejects
        // with IllegalArgumentException.
        long interval = MUISC_VOL_CHANGE_TIME / Math.abs(vol - currentMusicVol);
        final int inc = (currentMusicVol - vol > 0) ? -1 : 1;
        volChangeTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (currentMusicVol != vol)
                    currentMusicVol += inc;
                else {
                    timer.cancel();
                    synchronized (DecodeEncodeCore.this) {
                        // A timer replaced by a newer call still cancels itself, but only the
                        // current timer clears volChangeTimer.
                        if (volChangeTimer == timer)
                            onVolChangeDone();
                    }
                }
            }
        }, 0, interval);

    }

    public void setMusicSlowlyIn(boolean musicSlowlyIn) {
        this.musicSlowlyIn = musicSlowlyIn;
    }

    public void setMusicSlowlyOut(boolean musicSlowlyOut) {
        this.musicSlowlyOut = musicSlowlyOut;
    }

    protected void setOriginVol(int percent) {
        // Splits a percentage, e.g. 30 gives originVol 0.3 and musicVol 0.7.
        originVol = (percent / 100f) * 1.0f;
        musicVol = (1 - (percent / 100f)) * 1.0f;
    }

    protected void pausePlayRecord() {
        isRecordPlay = false;

        if (rTask != null) {
            rTask.cancel();
            rTask = null;
        }
    }

    protected void stopPlayRecord() {
        isRecordPlay = false;

        if (rTask != null) {
            rTask.cancel();
            rTask = null;
        }
    }

    protected void onVolChangeDone() {
        if (volChangeTimer != null) {
            volChangeTimer.cancel();
            volChangeTimer = null;
        }

    }

    protected CodecData getAdjustVolCodecData(CodecData data) {
        return data;
    }

    public int getAudioStatus() {
        return audioStatus;
    }
}
