/*
 * Wraps android.media.MediaPlayer in a SurfaceView behind the IMediaPlayer interface, forwarding
 * prepared, completion, error and info events to IMediaPlayer listeners with this view as the
 * player. Two flags drive it: prepared guards every call that needs a prepared player, and
 * targetPlaying records a request to play, so start() before preparation plays once onPrepared
 * arrives. setVideoURI always builds a new player. The surface callbacks attach or detach the
 * display whenever the holder appears or goes, whichever comes first relative to setVideoURI.
 */
package com.jason.atom2.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Video view on android.media.MediaPlayer. It reports to IMediaPlayer listeners and passes itself
 * as the player. start() before the player is prepared starts playback once it is.
 */
public class IjkPlayVideoView extends SurfaceView implements IMediaPlayer, SurfaceHolder.Callback {
    private static final String TAG = "IjkPlayVideoView";

    /**
     * Null before the first setVideoURI and after release.
     */
    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    /**
     * True only from onPrepared until the next error, release or new uri.
     */
    private boolean prepared;
    /**
     * The caller's request: set by start, and cleared by pause, completion, error and
     * release(true).
     */
    private boolean targetPlaying;
    /**
     * Applied as volume 1 or 0 whenever the player is prepared.
     */
    private boolean needAudio = true;

    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private IMediaPlayer.OnErrorListener onErrorListener;
    private IMediaPlayer.OnInfoListener onInfoListener;

    public IjkPlayVideoView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public IjkPlayVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public IjkPlayVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getHolder().addCallback(this);
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        onInfoListener = listener;
    }

    /**
     * Drops any current player and prepares a new one for the uri.
     */
    public void setVideoURI(Uri uri) {
        // release(false) keeps targetPlaying, so a start() made before a uri change still plays
        // the new video.
        release(false);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build());
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // Volume is set here because applyVolume does nothing before preparation.
                applyVolume();
                if (onPreparedListener != null) {
                    // The listener runs before playback starts.
                    onPreparedListener.onPrepared(IjkPlayVideoView.this);
                }
                if (targetPlaying) {
                    mp.start();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                targetPlaying = false;
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(IjkPlayVideoView.this);
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "onError: what =" + what + ",extra =" + extra);
                prepared = false;
                targetPlaying = false;
                // Returning false when no listener handles the error lets MediaPlayer go on to
                // call its completion listener, as the platform does for unhandled errors.
                return onErrorListener != null && onErrorListener.onError(IjkPlayVideoView.this, what, extra);
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return onInfoListener != null && onInfoListener.onInfo(IjkPlayVideoView.this, what, extra);
            }
        });
        try {
            mediaPlayer.setDataSource(getContext(), uri);
            // Without a surface yet, surfaceCreated attaches the display later.
            if (surfaceHolder != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // A failure while setting the source or starting preparation is reported as
            // MEDIA_ERROR_UNKNOWN with extra 0; prepared stays false, so the playback calls do
            // nothing.
            Log.e(TAG, "setVideoURI: " + e);
            if (onErrorListener != null) {
                onErrorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    public void start() {
        targetPlaying = true;
        // Before preparation only the request is recorded, and onPrepared starts playback.
        if (mediaPlayer != null && prepared) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        targetPlaying = false;
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    public int getDuration() {
        // 0 while no prepared player exists, and the same for getCurrentPosition.
        return mediaPlayer != null && prepared ? mediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return mediaPlayer != null && prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public void seekTo(int msec) {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo(msec);
        }
    }

    /**
     * false mutes the video.
     */
    public void setAudioStatus(boolean needAudio) {
        this.needAudio = needAudio;
        applyVolume();
    }

    private void applyVolume() {
        if (mediaPlayer != null && prepared) {
            float volume = needAudio ? 1f : 0f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * Releases the player. clearTargetState also forgets a pending start.
     */
    public void release(boolean clearTargetState) {
        if (mediaPlayer != null) {
            try {
                // reset is tried first and a failure is only logged, so release always runs and
                // the field is cleared.
                mediaPlayer.reset();
            } catch (Exception e) {
                Log.e(TAG, "release: " + e);
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        // Without clearTargetState a pending start survives, and the next prepared player plays.
        if (clearTargetState) {
            targetPlaying = false;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (mediaPlayer != null) {
            // A player created before the surface existed gets its display here.
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the display is detached; the player itself is not released here.
        surfaceHolder = null;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }
}
