/*
 * Shows the media list of LoadMedia in a three-column grid with a full-screen ViewPager viewer
 * over the same items. A grid tap either toggles selection or opens the viewer, depending on
 * selectMode. Deletions remove the files on an io thread, then update LoadMedia on the main
 * thread. Load-complete and media-change broadcasts over EventBus trigger refresh, which copies
 * the list again and keeps the grid, the empty text and an open viewer in step. Video is stopped
 * when the page changes, the viewer closes, the activity stops or the current item is deleted.
 */
package com.jason.atom2.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jason.atom2.R;
import com.jason.atom2.adapter.AlbumAdapter;
import com.jason.atom2.adapter.MediaPagerAdapter;
import com.jason.atom2.communication.LoadMedia;
import com.jason.atom2.customview.CustomIjkPlayView;
import com.jason.atom2.customview.gridheaders.TrustyGridHeadersGridView;
import com.jason.atom2.dialog.DelectExecutingDialog;
import com.jason.atom2.model.BroadcastActionEvent;
import com.jason.common.base.BaseActivity;
import com.jason.common.model.atom2.Atom2AlbumItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Album: the media of LoadMedia grouped by date; a tap opens a photo or video full screen, a long
 * press or "select" picks items to delete.
 */
public class PhotoAlbumActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "PhotoAlbumActivity";
    private static final int NUM_COLUMNS = 3;

    private TrustyGridHeadersGridView gridView;
    private TextView emptyView;
    private TextView selectView;
    private TextView deleteView;
    private View viewerView;
    private View viewerBar;
    private ViewPager viewPager;

    private AlbumAdapter albumAdapter;
    private MediaPagerAdapter mediaPagerAdapter;
    /**
     * Refilled in place by refresh. Grid and pager positions both index into this list, so one
     * position means the same item in both.
     */
    private final ArrayList<Atom2AlbumItem> items = new ArrayList<>();
    /**
     * While true, a tap toggles selection instead of opening the viewer, and the delete button is
     * shown.
     */
    private boolean selectMode;
    private DelectExecutingDialog delectExecutingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.atom2_photo_album_activity);
        gridView = findViewById(R.id.gv_album);
        emptyView = findViewById(R.id.tv_album_empty);
        selectView = findViewById(R.id.tv_album_select);
        deleteView = findViewById(R.id.tv_album_delete);
        viewerView = findViewById(R.id.rl_album_viewer);
        viewerBar = findViewById(R.id.rl_album_viewer_bar);
        viewPager = findViewById(R.id.vp_album_viewer);
        findViewById(R.id.tv_album_back).setOnClickListener(this);
        findViewById(R.id.tv_album_viewer_back).setOnClickListener(this);
        findViewById(R.id.tv_album_viewer_delete).setOnClickListener(this);
        selectView.setOnClickListener(this);
        deleteView.setOnClickListener(this);

        albumAdapter = new AlbumAdapter(this);
        gridView.setNumColumns(NUM_COLUMNS);
        gridView.setGridAdapter(albumAdapter);
        gridView.setOnGridItemClickListener(new TrustyGridHeadersGridView.OnGridItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The adapter's last cell is its hidden bottom placeholder.
                if (position >= items.size()) {
                    return;
                }
                if (selectMode) {
                    Atom2AlbumItem item = items.get(position);
                    item.setSelect(!item.isSelect());
                    albumAdapter.notifyDataSetChanged();
                } else {
                    openViewer(position);
                }
            }
        });
        gridView.setOnGridItemLongClickListener(new TrustyGridHeadersGridView.OnGridItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                // A long press on the trailing placeholder cell selects nothing and reports false.
                if (position >= items.size()) {
                    return false;
                }
                // One long press both enters select mode and selects the pressed item.
                setSelectMode(true);
                items.get(position).setSelect(true);
                albumAdapter.notifyDataSetChanged();
                return true;
            }
        });

        // The pager reads the same items list the grid shows.
        mediaPagerAdapter = new MediaPagerAdapter(this, this, items);
        mediaPagerAdapter.setOnItemClick(new MediaPagerAdapter.OnPlayViewListener() {
            @Override
            public void videoViewClick(boolean isVideoThumbnailView, boolean readyError, boolean readyPlay) {
            }

            @Override
            public void videoStartPlay() {
            }

            @Override
            public void videoPausePlay(CustomIjkPlayView customIjkPlayView, boolean click) {
            }

            @Override
            public void videoResumePlay() {
            }

            @Override
            public void videoPlayComplete() {
            }

            @Override
            public void videoThumbnailClick() {
                // Starts playback on the page now shown, if that page has a visible player.
                CustomIjkPlayView playView = currentPlayView();
                if (playView != null) {
                    playView.startPlay(true);
                }
            }

            @Override
            public void pictureThumbnailClick() {
                // A tap on a picture shows or hides the viewer's bar.
                viewerBar.setVisibility(viewerBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The page being left is still the adapter's current view here.
                stopCurrentVideo();
            }
        });

        // Registered before the first refresh; unregistered in onDestroy.
        EventBus.getDefault().register(this);
        refresh();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops any video playing in the viewer when the activity leaves the screen.
        stopCurrentVideo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Dismisses the progress dialog if a deletion is still running when the activity is
        // destroyed.
        if (delectExecutingDialog != null) {
            delectExecutingDialog.dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void broadcastAction(BroadcastActionEvent event) {
        String action = event.getAction();
        // Only these two actions change what the album shows; other actions are ignored.
        if ("action_media_load_complete".equals(action) || "action_media_change".equals(action)) {
            refresh();
        }
    }

    /**
     * Takes the current list of LoadMedia, newest first.
     */
    private void refresh() {
        items.clear();
        // The copy is taken while holding the LoadMedia instance's monitor, so it does not
        // interleave with other code that locks the same instance.
        synchronized (LoadMedia.getInstance()) {
            items.addAll(LoadMedia.getInstance().getLocalfileInfolocation());
        }
        // Passes selectMode along so the grid keeps its select icons shown or hidden after a
        // reload.
        albumAdapter.setData(items, selectMode);
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        if (viewerView.getVisibility() == View.VISIBLE) {
            // An open viewer is closed when nothing remains; otherwise the pager is given the new
            // list so removed items disappear.
            if (items.isEmpty()) {
                closeViewer();
            } else {
                mediaPagerAdapter.setData(items);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_album_back) {
            finish();
        } else if (id == R.id.tv_album_select) {
            setSelectMode(!selectMode);
        } else if (id == R.id.tv_album_delete) {
            // Gathers the checked items; deleteItems returns at once on an empty selection.
            List<Atom2AlbumItem> selected = new ArrayList<>();
            for (Atom2AlbumItem item : items) {
                if (item.isSelect()) {
                    selected.add(item);
                }
            }
            deleteItems(selected);
        } else if (id == R.id.tv_album_viewer_back) {
            closeViewer();
        } else if (id == R.id.tv_album_viewer_delete) {
            int position = viewPager.getCurrentItem();
            // Guards against a stale page index after the list shrank. The video is stopped before
            // its file is deleted.
            if (position < items.size()) {
                stopCurrentVideo();
                List<Atom2AlbumItem> current = new ArrayList<>();
                current.add(items.get(position));
                deleteItems(current);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the viewer, then leaves select mode, and only then finishes the
        // activity.
        if (viewerView.getVisibility() == View.VISIBLE) {
            closeViewer();
        } else if (selectMode) {
            setSelectMode(false);
        } else {
            super.onBackPressed();
        }
    }

    private void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        // Leaving select mode clears every selection, so the next select mode starts empty.
        if (!selectMode) {
            for (Atom2AlbumItem item : items) {
                item.setSelect(false);
            }
        }
        selectView.setText(selectMode ? R.string.ui_album_cancel : R.string.ui_album_select);
        deleteView.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        albumAdapter.setSelectIconVisible(selectMode);
    }

    private void openViewer(int position) {
        viewerView.setVisibility(View.VISIBLE);
        viewerBar.setVisibility(View.VISIBLE);
        // The data is set before the adapter is attached. setCurrentItem with false jumps straight
        // to the tapped item without scrolling through the others.
        mediaPagerAdapter.setData(items);
        viewPager.setAdapter(mediaPagerAdapter);
        viewPager.setCurrentItem(position, false);
    }

    private void closeViewer() {
        stopCurrentVideo();
        // Without an adapter the pages leave the window, which releases their players.
        viewPager.setAdapter(null);
        viewerView.setVisibility(View.GONE);
    }

    private CustomIjkPlayView currentPlayView() {
        View page = mediaPagerAdapter.getmCurrentView();
        if (page == null) {
            return null;
        }
        CustomIjkPlayView playView = page.findViewById(R.id.playerview);
        // Null when the current page has no player view or the player is not visible; callers then
        // have nothing to play or stop.
        return playView != null && playView.getVisibility() == View.VISIBLE ? playView : null;
    }

    private void stopCurrentVideo() {
        CustomIjkPlayView playView = currentPlayView();
        if (playView != null) {
            playView.stoptPlay();
        }
    }

    /**
     * Deletes the files off the main thread behind DelectExecutingDialog, then drops the items
     * from LoadMedia, which reports the change.
     */
    private void deleteItems(final List<Atom2AlbumItem> toDelete) {
        if (toDelete.isEmpty()) {
            return;
        }
        // Kept in a field so finishDelete and onDestroy can dismiss it.
        delectExecutingDialog = new DelectExecutingDialog(this, R.style.NoDialogTitlAndTransparent);
        Observable.fromCallable(new Callable<List<Atom2AlbumItem>>() {
            @Override
            public List<Atom2AlbumItem> call() {
                // Only the file-system work runs here, on the io scheduler. A missing file is
                // skipped, and a failed delete is only logged.
                for (Atom2AlbumItem item : toDelete) {
                    File file = new File(item.getFilePath());
                    if (file.exists() && !file.delete()) {
                        Log.e(TAG, "deleteItems: cannot delete " + file);
                    }
                }
                return toDelete;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<Atom2AlbumItem>>() {
                    @Override
                    public void accept(List<Atom2AlbumItem> deleted) {
                        // Runs on the main thread. Every requested item is dropped from LoadMedia,
                        // including items whose file could not be deleted.
                        for (Atom2AlbumItem item : deleted) {
                            LoadMedia.getInstance().delectAlbumItem(item);
                        }
                        finishDelete();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // On an error nothing is removed from LoadMedia, but the dialog and select
                        // mode are still reset.
                        Log.e(TAG, "deleteItems: " + throwable);
                        finishDelete();
                    }
                });
    }

    private void finishDelete() {
        if (delectExecutingDialog != null) {
            delectExecutingDialog.dismiss();
            delectExecutingDialog = null;
        }
        // Select mode ends after any deletion, whether it succeeded or failed, and refresh
        // rebuilds the grid from LoadMedia.
        if (selectMode) {
            setSelectMode(false);
        }
        refresh();
    }
}
