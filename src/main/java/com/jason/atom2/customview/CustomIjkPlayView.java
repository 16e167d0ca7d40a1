/*
 * Wraps an IjkPlayVideoView in a frame that also holds a thumbnail cover, a loading spinner, a
 * replay button and a bottom control bar with a play/pause icon, time labels and a seek bar. A
 * caller sets the address with setPlayUrl and then calls startPlay. The player's prepared,
 * completion, info and error callbacks switch which overlays are visible and pass events on to the
 * optional PlayLisener. A MyHandler drives two messages: a seek bar refresh that runs once per
 * second, and a five-second auto-hide of the control bar. Pausing, stopping, completion, an error
 * or detaching each cancel the refresh.
 */
package com.jason.atom2.customview;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jason.atom2.R;
import com.jason.atom2.media.IjkPlayVideoView;
import com.jason.atom2.utils.DateUtils;

import java.lang.ref.WeakReference;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Registers itself as the click listener for its child views and as the prepared, completion, info
 * and error listener of the player.
 */
public class CustomIjkPlayView extends FrameLayout implements View.OnClickListener ,IMediaPlayer.OnPreparedListener ,IMediaPlayer.OnCompletionListener
        ,IMediaPlayer.OnInfoListener,IMediaPlayer.OnErrorListener {

    private IjkPlayVideoView ijkvideoplayview;
    private ProgressBar videoloading;
    private SeekBar videotimeseekBar;
    private View bottomcontrolview;
    private TextView video_currenttime;
    private View wholeijkplayview;
    private TextView video_endTime;
    private ImageView videoplayicon,videothumbnail,videoreplaycom;
    private View videothumbnaillayout;
    /**
     * Created in creaView before any listener is wired, so every click, seek and player callback
     * can post to it without a null check.
     */
    private MyHandler handler;
    /**
     * Seek bar maximum as last computed by updateSeekBarProgress, in the same units as the
     * player's getCurrentPosition.
     */
    private int ijkDuration;
    private int duration;//外部传入的时长，可能不准确，会与播放器读取的时长比较修正
    private String playUrl;
    private PlayLisener playLisener;
    /**
     * When false, frame taps still report to the listener and schedule the hide message, but the
     * control bar is never made visible; creaView sets it to true.
     */
    private boolean showControlView;
    /**
     * Falls back to playUrl when no thumbnail is given, so Glide is handed the video address
     * instead.
     */
    private String thumbnailUrl;
    /**
     * Kept for View.inflate and Glide.with, which both need it after construction.
     */
    private Context context;
    private static final String TAG = "CustomIjkPlayView";

    /**
     * Each constructor stores context before calling creaView, because creaView inflates the
     * layout and loads images with it.
     */
    public CustomIjkPlayView(Context context) {
        super(context);
        this.context = context;
        creaView();
    }

    public CustomIjkPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        creaView();
    }

    public CustomIjkPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        creaView();
    }

    public CustomIjkPlayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        creaView();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases the player and drops both pending messages, so the handler does not refresh or
        // hide the controls of a view that has left the window.
        super.onDetachedFromWindow();
        if (ijkvideoplayview != null)
            ijkvideoplayview.release(true);
        handler.removeMessages(msg_update_seekbar);
        handler.removeMessages(msg_bottom_view_gone);
    }

    private void creaView(){
        // Passing this as the root attaches the inflated layout directly to this frame.
        View view = View.inflate(context, R.layout.atom2_ijkvideplaylayout,this);
        handler = new MyHandler(this);
        wholeijkplayview = view.findViewById(R.id.wholeijkplayview);
        ijkvideoplayview = view.findViewById(R.id.ijkvideoplayview);
        videoloading = view.findViewById(R.id.videoloading);
        bottomcontrolview = view.findViewById(R.id.bottomcontrolview);
        video_currenttime = view.findViewById(R.id.video_currenttime);
        videotimeseekBar = view.findViewById(R.id.videotimeseekBar);
        video_endTime = view.findViewById(R.id.video_endTime);
        videoplayicon = view.findViewById(R.id.videoplayicon);
        videothumbnaillayout = view.findViewById(R.id.videothumbnaillayout);
        videothumbnail = view.findViewById(R.id.videothumbnail);
        videoreplaycom = view.findViewById(R.id.videoreplaycom);
        wholeijkplayview.setOnClickListener(this);
        videoplayicon.setOnClickListener(this);
        videoreplaycom.setOnClickListener(this);
        videothumbnaillayout.setOnClickListener(this);
        // Only prepared, completion, error and info events are listened to; no size or
        // seek-complete callbacks are used.
        ijkvideoplayview.setOnPreparedListener(this);
        ijkvideoplayview.setOnCompletionListener(this);
        ijkvideoplayview.setOnErrorListener(this);
        ijkvideoplayview.setOnInfoListener(this);
        ijkvideoplayview.setOnInfoListener(this);
        // Starts with the thumbnail cover showing and both the spinner and the control bar hidden,
        // which is also the state that setPlayUrl restores.
        videoloading.setVisibility(GONE);
        bottomcontrolview.setVisibility(GONE);
        videothumbnaillayout.setVisibility(VISIBLE);
        videotimeseekBar.setOnSeekBarChangeListener(playTimeSeekBarChangeListener);
        // Returning true consumes every touch on the control bar, so taps on it are not passed to
        // views behind it.
        bottomcontrolview.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        showControlView = true;

    }

    @Override
    public void onClick(View v) {
        // Play/pause toggle. Whichever way it goes, the auto-hide timer restarts, so the bar stays
        // up for five seconds after the last tap.
        if (v.getId() == R.id.videoplayicon){
            if (ijkvideoplayview.isPlaying()){
                pausePlay(true);
            }
            else {
                resumePlay();
            }
            // Removing before sending keeps a single pending hide message instead of stacking
            // several.
            handler.removeMessages(msg_bottom_view_gone);
            handler.sendEmptyMessageDelayed(msg_bottom_view_gone,5000);
        }
        else if (v.getId() == R.id.videoreplaycom){
            // Replay rebuilds playback from the stored address with audio enabled.
            startPlay(true);
        }
        else if (v.getId() == R.id.wholeijkplayview){
            // Frame taps do nothing while the cover shows, which is before onPrepared's fade ends
            // and after completion, an error or stoptPlay.
            if (videothumbnaillayout.getVisibility() != View.VISIBLE){
                handler.removeMessages(msg_bottom_view_gone);
                if (bottomcontrolview.getVisibility() == View.VISIBLE){
                    bottomcontrolview.setVisibility(GONE);
                    // Hiding reports isShowControlView false and isClickView true; showing reports
                    // true and true and arms the five-second hide.
                    if (playLisener != null)
                        playLisener.videoViewClick(ijkvideoplayview.isPlaying(),false,true);
                }
                else {
                    if (showControlView)
                        bottomcontrolview.setVisibility(VISIBLE);
                    handler.sendEmptyMessageDelayed(msg_bottom_view_gone,5000);
                    if (playLisener != null)
                        playLisener.videoViewClick(ijkvideoplayview.isPlaying(),true,true);
                }
            }

        }
        else if (v.getId() == R.id.videothumbnaillayout){
            // A thumbnail tap is only reported; it does not start playback by itself.
            if (playLisener != null)
                playLisener.clickThumail();
        }
    }

    /**
     * Null path leaves all state unchanged. It hides the control bar, loads the thumbnail with
     * black placeholder and error images, and shows the cover. It does not start playback, so
     * startPlay must follow.
     */
    public void setPlayUrl(String path,String thumbnail,int duration){
        if (path == null)
            return;
        bottomcontrolview.setVisibility(GONE);
        playUrl = path;
        this.duration = duration;
        thumbnailUrl = thumbnail;
        if(thumbnail == null)
            thumbnailUrl = playUrl;
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.placeholder(R.color.black);
        requestOptions.error(R.color.black);
        requestOptions.fitCenter();
        requestOptions.dontAnimate();
        Glide.with(context).load(thumbnailUrl).apply(requestOptions).into(videothumbnail);
        videothumbnaillayout.setVisibility(VISIBLE);
        videoloading.setVisibility(GONE);
    }

    /**
     * Unlike the three-argument form, this keeps any thumbnailUrl from an earlier call and leaves
     * the control bar's visibility as it is.
     */
    public void setPlayUrl(String path,int duration){
        Log.d(TAG, "setPlayUrl: playpath =" + path);
        if (path == null)
            return;
        this.duration = duration;
        playUrl = path;
        if (thumbnailUrl == null)
            thumbnailUrl = playUrl;
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.placeholder(R.color.black);
        requestOptions.error(R.color.black);
        requestOptions.fitCenter();
        requestOptions.dontAnimate();
        Glide.with(context).load(thumbnailUrl).apply(requestOptions).into(videothumbnail);
        videothumbnaillayout.setVisibility(VISIBLE);
        videoloading.setVisibility(GONE);
    }

    /**
     * Does nothing without a prior setPlayUrl. It shows the spinner and hides replay before
     * setting the URI. Exceptions from setting up or starting are printed and not rethrown. The
     * seek bar refresh is not started here; onPrepared starts it.
     */
    public void startPlay(boolean needAudio){
        if (playUrl == null)
            return;
        videoreplaycom.setVisibility(GONE);
        videoloading.setVisibility(VISIBLE);
        try{
            ijkvideoplayview.setVideoURI(Uri.parse(playUrl));
            if (needAudio)
                setAudioStatus(true);
            else
                setAudioStatus(false);
            ijkvideoplayview.start();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // Shows the pause icon immediately, since playback is expected to begin.
        videoplayicon.setBackgroundResource(R.mipmap.icon_pause_album_c);
    }

    public void setAudioStatus(boolean needAudio){
        ijkvideoplayview.setAudioStatus(needAudio);
    }

    /**
     * pauseByUser is true when the icon is tapped and false when a seek bar drag pauses playback.
     * Stopping the refresh keeps the timer from overwriting the seek bar while it is paused.
     */
    public void pausePlay(boolean pauseByUser){
        ijkvideoplayview.pause();
        handler.removeMessages(msg_update_seekbar);
        videoplayicon.setBackgroundResource(R.mipmap.icon_play_album_sc);
        if (playLisener != null)
            playLisener.videoPausePlay(this,pauseByUser);
    }

    /**
     * Sends the refresh message with no delay, so the time labels update right away and then every
     * second.
     */
    public void resumePlay(){
        ijkvideoplayview.start();
        handler.sendEmptyMessage(msg_update_seekbar);
        videoplayicon.setBackgroundResource(R.mipmap.icon_pause_album_c);
        if (playLisener != null)
            playLisener.videoResumePlay(this);
    }

    /**
     * Releases the player and puts the cover and replay button back. Playing again needs
     * startPlay, which sets the URI anew. No listener callback is made.
     */
    public void stoptPlay(){
        videothumbnaillayout.setVisibility(VISIBLE);
        videoreplaycom.setVisibility(VISIBLE);
        ijkvideoplayview.release(true);
        handler.removeMessages(msg_update_seekbar);
        handler.removeMessages(msg_bottom_view_gone);
        videoplayicon.setBackgroundResource(R.mipmap.icon_play_album_sc);
    }

    /**
     * Reschedules itself every 1000 ms while playback runs. Removing first keeps only one refresh
     * pending even when resumePlay and onStopTrackingTouch both send one.
     */
    private void updateSeekBarProgress(){
        ijkDuration = ijkvideoplayview.getDuration();
        //如果传入的duration比播放器读取的duration还长，则使用传入的duration
        if (ijkDuration < duration)
            ijkDuration = duration;
        // Example: the player reports 58000 and the caller passed 60000, so the maximum and the
        // end label use 60000. If the player reports 0, the passed value is used instead.
        videotimeseekBar.setMax(ijkDuration);
        videotimeseekBar.setProgress(ijkvideoplayview.getCurrentPosition());
        video_currenttime.setText(generateTime(ijkvideoplayview.getCurrentPosition()));
        video_endTime.setText(generateTime(ijkDuration));
        handler.removeMessages(msg_update_seekbar);
        handler.sendEmptyMessageDelayed(msg_update_seekbar,1000);
    }

    /**
     * Message.what codes handled by MyHandler.
     */
    private static final int msg_bottom_view_gone = 4001;
    private static final int msg_update_seekbar = 4002;

    /**
     * Holds the view only weakly, so delayed messages do not keep it alive; messages arriving
     * after it has been collected are dropped.
     */
    private static class MyHandler extends Handler {
        private WeakReference<CustomIjkPlayView> weakReference;
        MyHandler(CustomIjkPlayView customIjkPlayView){
            weakReference = new WeakReference<>(customIjkPlayView);
        }
        @Override
        public void handleMessage(Message msg) {
            CustomIjkPlayView customIjkPlayView=weakReference.get();
            if (customIjkPlayView == null || customIjkPlayView.handler == null)
                return;
            switch (msg.what){
                // Auto-hide reports isClickView false, which lets the listener tell it apart from
                // a tap.
                case msg_bottom_view_gone:
                    customIjkPlayView.bottomcontrolview.setVisibility(GONE);
                    if (customIjkPlayView.playLisener != null)
                        customIjkPlayView.playLisener.videoViewClick(customIjkPlayView.ijkvideoplayview.isPlaying(),false,false);
                    break;
                case msg_update_seekbar:
                    customIjkPlayView.updateSeekBarProgress();
                    break;
            }
        }
    }

    private SeekBar.OnSeekBarChangeListener playTimeSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // The third argument is false for the setProgress calls in updateSeekBarProgress, so
            // the periodic refresh never triggers a seek.
            if (!b)
                return;
            video_currenttime.setText(generateTime(i));
            // Seeks on every step of a drag, not only when it is released.
            ijkvideoplayview.seekTo(i);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Cancels the refresh and the auto-hide so the thumb is not moved and the bar stays
            // visible during the drag, then pauses with pauseByUser false.
            handler.removeMessages(msg_update_seekbar);
            handler.removeMessages(msg_bottom_view_gone);
            pausePlay(false);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeks once more to the final position, restarts the refresh and the five-second
            // hide, then resumes.
            ijkvideoplayview.seekTo(seekBar.getProgress());
            handler.sendEmptyMessage(msg_update_seekbar);
            handler.sendEmptyMessageDelayed(msg_bottom_view_gone,5000);
            resumePlay();
        }
    };

    /**
     * Narrows to int before formatting, so values beyond the int range do not survive the cast.
     */
    private String generateTime(long time) {
        return DateUtils.formatetime((int) time);
    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        // Fades the cover from opaque to clear over 250 ms. It is set to GONE only when the
        // animation ends, so frame taps stay ignored until then.
        Animation animation = new AlphaAnimation(1.f,0.f);
        animation.setDuration(250);
        animation.setRepeatCount(0);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                videothumbnaillayout.setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        videothumbnaillayout.startAnimation(animation);
        videoloading.setVisibility(GONE);
        videoplayicon.setBackgroundResource(R.mipmap.icon_pause_album_c);
        // Starts the once-per-second refresh, with at most one pending.
        handler.removeMessages(msg_update_seekbar);
        handler.sendEmptyMessage(msg_update_seekbar);
        if (playLisener != null)
            playLisener.onPrepared(this);
        videoreplaycom.setVisibility(GONE);
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        // Restores the cover and replay button and stops the refresh, so the seek bar keeps its
        // last progress.
        videothumbnaillayout.setVisibility(VISIBLE);
        videoloading.setVisibility(GONE);
        videoreplaycom.setVisibility(VISIBLE);
        handler.removeMessages(msg_update_seekbar);
        videoplayicon.setBackgroundResource(R.mipmap.icon_play_album_sc);
        if (playLisener != null)
            playLisener.videoPlayComplete(this);
    }

    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int i, int i1) {
        // Only buffering start and end toggle the spinner; every info code, handled or not,
        // returns true.
        switch(i){
            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                videoloading.setVisibility(VISIBLE);
                break;
            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                videoloading.setVisibility(GONE);
                break;
        }
        return true;
    }

    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
        // Shows the same end state as completion, tells the listener about the error, and returns
        // true for every error.
        videothumbnaillayout.setVisibility(VISIBLE);
        videoloading.setVisibility(GONE);
        videoreplaycom.setVisibility(VISIBLE);
        handler.removeMessages(msg_update_seekbar);
        videoplayicon.setBackgroundResource(R.mipmap.icon_play_album_sc);
        if (playLisener != null) playLisener.videoPlayError(this);
        return true;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public boolean isShowControlView() {
        return showControlView;
    }

    public void setPlayLisener(PlayLisener playLisener) {
        this.playLisener = playLisener;
    }

    /**
     * Affects only later frame taps; a bar that is already visible stays until it is hidden.
     */
    public void setShowControlView(boolean showControlView) {
        this.showControlView = showControlView;
    }

    /**
     * In videoViewClick, isShowControlView says whether the bar was just shown, and isClickView is
     * true for taps and false for the auto-hide.
     */
    public interface PlayLisener{
        void videoViewClick(boolean isPlaying,boolean isShowControlView,boolean isClickView);
        void videoPausePlay(CustomIjkPlayView ijkPlayView, boolean pauseByUser);
        void videoResumePlay(CustomIjkPlayView ijkPlayView);
        void videoPlayComplete(CustomIjkPlayView ijkPlayView);
        void videoPlayError(CustomIjkPlayView ijkPlayView);
        void onPrepared(CustomIjkPlayView ijkPlayView);
        void clickThumail();
    }



}
