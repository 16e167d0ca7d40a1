/*
 * Feeds an album grid that groups items by date. Each Atom2AlbumItem becomes a cell with its
 * thumbnail, a blurred copy behind it, a duration or "DNG" label and, in select mode, a selection
 * mark. The header methods group cells by the local calendar day of each item's last-modified
 * time. setData replaces the list and appends one shared blank item at the end, which getView and
 * getHeaderView both render invisible, so real items occupy positions 0 to getCount()-2. Images
 * load through Glide. The duration label's tag records the path already loaded into a recycled
 * cell, which skips repeat requests, and a failed load clears the tag so that the next bind
 * retries.
 */
package com.jason.atom2.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jason.atom2.R;
import com.jason.atom2.customview.gridheaders.TrustyGridSimpleAdapter;
import com.jason.atom2.utils.BlurTransformation;
import com.jason.atom2.utils.DateUtils;
import com.jason.atom2.utils.RotateTransformation;
import com.jason.common.model.atom2.Atom2AlbumItem;

import java.util.ArrayList;
import java.util.Calendar;

public class AlbumAdapter extends BaseAdapter implements TrustyGridSimpleAdapter {
    /**
     * Empty until the first setData; after that it always ends with bottomAlbumItem.
     */
    private ArrayList<Atom2AlbumItem> fileInfo;
    private boolean selectIconVisible;
    private Context mContext;
    /**
     * One instance, created once and re-appended on every setData, so every list ends with the
     * same object.
     */
    private Atom2AlbumItem bottomAlbumItem;


    public AlbumAdapter(Context context) {
        fileInfo = new ArrayList<>();
        mContext = context;
        bottomAlbumItem = new Atom2AlbumItem();
    }

    /**
     * Switches the selection marks on or off without changing the data, then rebinds every cell.
     */
    public void setSelectIconVisible(boolean selectIconVisible) {
        this.selectIconVisible = selectIconVisible;
        notifyDataSetChanged();
    }

    public void setData(ArrayList<Atom2AlbumItem> items, boolean selectIconVisible) {
        // A null list leaves both the items and the select mode unchanged.
        if (items == null) {
            return;
        }
        if (fileInfo == null) {
            fileInfo = new ArrayList<>();
        }
        fileInfo.clear();
        fileInfo.addAll(items);
        // For example, 5 items give a count of 6, and position 5 is the blank cell.
        fileInfo.add(bottomAlbumItem);
        this.selectIconVisible = selectIconVisible;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        if (fileInfo != null && fileInfo.size() > 0) {
            return fileInfo.size();
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the Atom2AlbumItem.
        return position;
    }

    @Override
    public View getView(int p, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A position past the end gets no view.
        if (fileInfo == null || p > fileInfo.size() - 1) {
            return null;
        }
        final Atom2AlbumItem info = fileInfo.get(p);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.atom2_item_image, null);
            holder.ivImage = (ImageView) convertView.findViewById(R.id.iv_image);
            holder.iv_blur = (ImageView) convertView.findViewById(R.id.iv_blur);
            holder.videotime = (TextView) convertView.findViewById(R.id.videotime);
            holder.selectItme = (ImageView) convertView.findViewById(R.id.selectitem);
            holder.selectviewbg = (ImageView) convertView.findViewById(R.id.selectviewbg);
            holder.loadingView = convertView.findViewById(R.id.loadingView);
            holder.lottieAnimationView = convertView.findViewById(R.id.lottieAnimationView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // the last item is the invisible bottom placeholder
        if (p == fileInfo.size() - 1) {
            convertView.setVisibility(View.INVISIBLE);
            return convertView;
        }
        String imageUrl = info.getFilePath();
        final String str = info.getFilePath();
        if (fileInfo != null && fileInfo.size() > 0) {
            RequestOptions options = new RequestOptions();
            // ALL caches both the source and the transformed image on disk.
            options.diskCacheStrategy(DiskCacheStrategy.ALL);
            options.fitCenter();
            holder.ivImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            options.dontAnimate();
            // Only DNG items get a nonzero rotation, read from EXIF through DateUtils; for all
            // other items rotation stays 0 and no transform is added.
            int rotate = 0;
            String time = info.getVideoDuration();
            if (info.isVideo()) {
                // A missing or non-numeric duration shows "00:00"; otherwise it is parsed as an
                // int and formatted by DateUtils.formatetime.
                if (time == null) {
                    holder.videotime.setText("00:00");
                } else {
                    try {
                        int scends = Integer.parseInt(time);
                        holder.videotime.setText(DateUtils.formatetime(scends));
                    } catch (NumberFormatException e) {
                        holder.videotime.setText("00:00");
                    }
                }
                holder.videotime.setVisibility(View.VISIBLE);
            } else if (info.isDNG()) {
                holder.videotime.setVisibility(View.VISIBLE);
                holder.videotime.setText("DNG");
                rotate = DateUtils.getExifOrientation(imageUrl);
            } else {
                holder.videotime.setVisibility(View.GONE);
            }
            // the tag on videotime holds the path already loaded into this holder
            if (imageUrl == null || !imageUrl.equals(holder.videotime.getTag())) {
                // The rotation is applied only when a new load is about to start.
                if (rotate != 0) {
                    options.transform(new RotateTransformation(rotate));
                }
                ViewHolder finalHolder = holder;
                // The loading overlay and animation stay visible until one of the listener
                // callbacks hides them.
                holder.loadingView.setVisibility(View.VISIBLE);
                holder.lottieAnimationView.playAnimation();
                Glide.with(mContext)
                        .asBitmap()
                        .load(imageUrl)
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                Log.d("sadfasfdsaf", "onLoadFailed: ");
                                finalHolder.loadingView.setVisibility(View.GONE);
                                finalHolder.lottieAnimationView.cancelAnimation();
                                // The tag is cleared only while this cell still holds this path,
                                // so a newer path on a recycled cell survives; clearing it lets
                                // the next bind retry the load.
                                if (str != null && str.equals(finalHolder.videotime.getTag())) {
                                    finalHolder.videotime.setTag(null);
                                }
                                // False lets Glide continue its normal failure handling on the
                                // target.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                Log.d("sadfasfdsaf", "onResourceReady: ");
                                finalHolder.loadingView.setVisibility(View.GONE);
                                finalHolder.lottieAnimationView.cancelAnimation();
                                // False lets Glide put the bitmap into ivImage.
                                return false;
                            }
                        })
                        .apply(options)
                        .into(holder.ivImage);

                holder.iv_blur.setVisibility(View.VISIBLE);
                // A second, blurred load of the same path is set as the background of iv_blur, not
                // as its image.
                Glide.with(mContext)
                        .load(imageUrl)
                        .apply(RequestOptions.bitmapTransform(new BlurTransformation(mContext, 100, 10)))
                        .into(new ViewTarget<ImageView, Drawable>(holder.iv_blur) {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                finalHolder.iv_blur.setBackground(resource);
                            }
                        });

                // The tag is set right after both requests start, so a rebind with the same path
                // skips both loads.
                holder.videotime.setTag(str);
            }
            if (selectIconVisible) {
                holder.selectItme.setVisibility(View.VISIBLE);
                final boolean selectItem = info.isSelect();
                if (selectItem) {
                    holder.selectItme.setBackgroundResource(R.mipmap.icon_album_selected_c);
                    holder.selectviewbg.setVisibility(View.VISIBLE);
                } else {
                    holder.selectviewbg.setVisibility(View.GONE);
                    holder.selectItme.setBackgroundResource(R.mipmap.icon_album_unselected_c);
                }
            } else {
                holder.selectItme.setVisibility(View.GONE);
                holder.selectviewbg.setVisibility(View.GONE);
            }
        }
        // A recycled view may have been the hidden blank cell, so visibility is restored here.
        convertView.setVisibility(View.VISIBLE);
        return convertView;
    }


    /**
     * 获取索引
     */
    @Override
    public long getHeaderId(int position) {
        // Items whose times fall on the same local calendar day get the same id.
        return getId(fileInfo.get(position).getLastModifiedTime());
    }

    /**
     * 获取id
     */
    public long getId(long time) {
        Calendar cl = Calendar.getInstance();
        cl.setTimeInMillis(time);
        int day = cl.get(Calendar.DATE);
        // Calendar.MONTH counts from 0, so 1 is added to give 1 to 12.
        int month = cl.get(Calendar.MONTH) + 1;
        int year = cl.get(Calendar.YEAR);
        // The month is multiplied by 100 and the day stays under 100, so the parts never overlap;
        // month 7 and day 4 add 704 to year times 10000.
        return year * 10000 + month * 100 + day;
    }

    /**
     * 获取viewHeader的数据并展示
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder views = null;
        if (convertView == null) {
            views = new HeaderViewHolder();
            convertView = View.inflate(mContext, R.layout.atom2_item_time_header,
                    null);
            views.tvTimeHeader = (TextView) convertView
                    .findViewById(R.id.tv_time_header);
            convertView.setTag(views);
        } else {
            views = (HeaderViewHolder) convertView.getTag();
        }
        // The blank cell's header is hidden, as its cell is.
        if (position == fileInfo.size() - 1) {
            convertView.setVisibility(View.INVISIBLE);
            return convertView;
        }
        // If formatting throws, the error is printed and the header keeps its earlier text.
        if (fileInfo.size() > position && position > -1) {
            try {
                String formatDate = DateUtils.getDateString(fileInfo.get(position).getLastModifiedTime());
                views.tvTimeHeader.setText(formatDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        convertView.setVisibility(View.VISIBLE);
        return convertView;
    }

    /**
     * Views cached per cell; the videotime tag also records the path loaded into it.
     */
    class ViewHolder {
        ImageView ivImage;
        ImageView iv_blur;
        TextView videotime;
        ImageView selectItme;
        ImageView selectviewbg;
        View loadingView;
        LottieAnimationView lottieAnimationView;

    }

    /**
     * 头部日期文字
     */
    class HeaderViewHolder {
        public TextView tvTimeHeader;
    }

}
