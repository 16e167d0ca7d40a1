// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IMediaPlayer, which no registry here serves.
// A small replacement written from the app's calls: the listener interfaces CustomIjkPlayView
// implements and the info codes it switches on.
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {

    /** Info codes passed to OnInfoListener (same values as android.media.MediaPlayer). */
    int MEDIA_INFO_BUFFERING_START = 701;
    int MEDIA_INFO_BUFFERING_END = 702;

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}
