/*
 * Builds one ViewPager page per album item. Videos get a CustomIjkPlayView set to the file path
 * and duration. Pictures get a PhotoView loaded by Glide, with a Lottie loading overlay shown
 * until the load ends. Player and tap events from every page go to the single OnPlayViewListener
 * set by setOnItemClick, which each callback reads when it fires, so the listener may be set after
 * pages exist. setPrimaryItem records the page the pager shows, and because getItemPosition
 * returns POSITION_NONE, each setData rebuilds every live page.
 */
package com.jason.atom2.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;
import com.jason.atom2.R;
import com.jason.atom2.customview.CustomIjkPlayView;
import com.jason.atom2.utils.DateUtils;
import com.jason.atom2.utils.RotateTransformation;
import com.jason.common.model.atom2.Atom2AlbumItem;

import java.util.ArrayList;
import java.util.List;

public class MediaPagerAdapter extends PagerAdapter {

    /**
     * The adapter's own list: the constructor and setData copy the caller's items into it, so
     * later adds or removes on the caller's list do not reach the pager.
     */
    private List<Atom2AlbumItem> mPicList = new ArrayList<>();
    private Context context;
    private Activity activity;
    /**
     * The page the pager last made primary, replaced on every setPrimaryItem call; it stays null
     * until the first one.
     */
    private View mCurrentView;

    /**
     * A null picList leaves the pager empty. The Activity is used only to inflate pages, while
     * context is what Glide is bound to.
     */
    public MediaPagerAdapter(Context context, Activity activity , ArrayList<Atom2AlbumItem> picList) {
        this.context = context;
        this.activity = activity;
        mPicList.clear();
        if(picList!=null) {
            mPicList.addAll(picList);
        }
    }

    /**
     * Replaces the whole list and notifies. With getItemPosition returning POSITION_NONE, the
     * pager removes every old page view and calls instantiateItem again for the new data.
     */
    public void setData(ArrayList<Atom2AlbumItem> picList) {
        mPicList.clear();
        mPicList.addAll(picList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mPicList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The position is within 0..getCount()-1, so the modulo leaves it unchanged. The inflated
        // page itself is returned as the key that isViewFromObject compares.
        View view = getMediaView(mPicList.get(position % mPicList.size()));
        container.addView(view);
        return view;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        mCurrentView = (View) object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key object is the page view, so removing it from the container is the only cleanup
        // done here.
        container.removeView((View) object);
    }

    /**
     * Inflates a fresh page for one item and shows either the player or the PhotoView with its
     * loading overlay. Calls are serialised on the adapter instance.
     */
    private synchronized View getMediaView(Atom2AlbumItem item) {
        View mediaView = activity.getLayoutInflater().inflate(R.layout.atom2_controlplayvideolayout, null);
        PhotoView thumbnailImage = mediaView.findViewById(R.id.thumbnailImage);
        CustomIjkPlayView playerView = mediaView.findViewById(R.id.playerview);
        View loadingView = mediaView.findViewById(R.id.loadingView);
        LottieAnimationView lottieAnimationView = mediaView.findViewById(R.id.lottieAnimationView);
        if (item.isVideo()) {
            thumbnailImage.setVisibility(View.GONE);
            playerView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            // A missing or non-numeric duration string falls back to 0 instead of failing the
            // page: null or "abc" both give 0.
            int videoDuration = 0;
            try {
                videoDuration = Integer.parseInt(item.getVideoDuration());
            } catch (Exception e) {
            }
            playerView.setPlayUrl(item.getFilePath(), videoDuration);
            // Each player event is forwarded to onPlayViewListener only if one is set at that
            // moment. Only the pause event passes the player instance on.
            playerView.setPlayLisener(new CustomIjkPlayView.PlayLisener() {
                @Override
                public void videoViewClick(boolean b, boolean b1, boolean b2) {
                    if(onPlayViewListener != null) {
                        onPlayViewListener.videoViewClick(b, b1, b2);
                    }
                }

                @Override
                public void clickThumail() {
                    if(onPlayViewListener != null) {
                        onPlayViewListener.videoThumbnailClick();
                    }
                }

                @Override
                public void videoPlayError(CustomIjkPlayView customIjkPlayView) {

                }

                @Override
                public void onPrepared(CustomIjkPlayView customIjkPlayView) {
                    if(onPlayViewListener != null) {
                        onPlayViewListener.videoStartPlay();
                    }
                }

                @Override
                public void videoPausePlay(CustomIjkPlayView customIjkPlayView, boolean b) {
                    if(onPlayViewListener != null) {
                        onPlayViewListener.videoPausePlay(customIjkPlayView, b);
                    }
                }

                @Override
                public void videoResumePlay(CustomIjkPlayView customIjkPlayView) {
                    if(onPlayViewListener != null) {
                        onPlayViewListener.videoResumePlay();
                    }
                }

                @Override
                public void videoPlayComplete(CustomIjkPlayView customIjkPlayView) {
                    if(onPlayViewListener != null) {
                        onPlayViewListener.videoPlayComplete();
                    }
                }
            });
        } else {
            // The overlay shows first and is hidden again by both branches of the Glide listener
            // below.
            loadingView.setVisibility(View.VISIBLE);
            thumbnailImage.setVisibility(View.VISIBLE);
            playerView.setVisibility(View.GONE);
            thumbnailImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(onPlayViewListener != null) {
                        onPlayViewListener.pictureThumbnailClick();
                    }
                }
            });
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.fitCenter();
            requestOptions.dontAnimate();
            //加载图片
            String filePath = item.getFilePath();
            int exifOrientation = 0;
            // Only paths ending in "dng" after lowercasing have their EXIF orientation read. For
            // example, "IMG.DNG" is read, while "IMG.jpg" keeps 0 and gets no rotation.
            if( filePath.toLowerCase().endsWith("dng")){
                exifOrientation = DateUtils.getExifOrientation(filePath);
            }
            // A non-zero orientation adds a RotateTransformation to the same options, on top of
            // fitCenter.
            if (exifOrientation != 0) {
                requestOptions.transform(new RotateTransformation(exifOrientation));
            }
            // The loading animation runs until Glide delivers the image or the load fails.
            lottieAnimationView.playAnimation();
            Glide.with(context).load(filePath)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Hides the overlay on failure too, so a file that cannot load does
                            // not keep the animation running. Returning false leaves failure
                            // handling on the target to Glide.
                            loadingView.setVisibility(View.GONE);
                            lottieAnimationView.cancelAnimation();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets Glide put the drawable into thumbnailImage
                            // itself.
                            loadingView.setVisibility(View.GONE);
                            lottieAnimationView.cancelAnimation();
                            return false;
                        }
                    }).apply(requestOptions).into(thumbnailImage);
        }
        return mediaView;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Gives the host the currently shown page. It is null before the first page is made primary.
     */
    public View getmCurrentView() {
        return mCurrentView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity works because instantiateItem returns the page view itself as the key.
        return view == object;
    }

    private OnPlayViewListener onPlayViewListener;

    /**
     * Sets the single receiver for events from all pages. Passing null silences them, since each
     * callback checks for null.
     */
    public void setOnItemClick (OnPlayViewListener onPlayViewListener) {
        this.onPlayViewListener = onPlayViewListener;
    }

    /**
     * The video callbacks come from the player, videoThumbnailClick from the player's thumbnail
     * tap, and pictureThumbnailClick from a tap on a picture page.
     */
    public interface OnPlayViewListener {
        void videoViewClick(boolean isVideoThumbnailView,boolean readyError,boolean readyPlay);
        void videoStartPlay();
        void videoPausePlay(CustomIjkPlayView customIjkPlayView,boolean click);
        void videoResumePlay();
        void videoPlayComplete();
        void videoThumbnailClick();
        void pictureThumbnailClick();
    }

}
