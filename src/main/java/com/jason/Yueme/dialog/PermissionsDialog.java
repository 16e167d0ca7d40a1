/*
 * Shows, in a grid, the permissions about to be requested, with one icon, name and description for
 * each permission group, and lets the user go on or back out. initPerimissionData turns the
 * permission strings into rows for a SimpleAdapter, merges related permissions into one row, and
 * reads a SharedPreferences counter to add the network row on the first run. The panel slides in
 * 100 ms after show(). Either button first calls the listener, then slides the panel out and
 * dismisses the dialog when that animation ends.
 */
package com.jason.Yueme.dialog;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.jason.Yueme.R;
import com.jason.common.base.FullScreenBaseDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * 申请权限的dialog
 */
public class PermissionsDialog extends FullScreenBaseDialog {

    /**
     * May be null; both buttons check it before calling it.
     */
    private PermissionDialogLisener permissionDialogLisener;

    public interface PermissionDialogLisener {
        void getPermission();

        void cancle();
    }


    public PermissionsDialog(Context context, String[] permissions, PermissionDialogLisener permissionDialogLisener) {
        super(context, R.style.NoDialogTitlAndTransparent);
        this.permissionDialogLisener = permissionDialogLisener;
        myHandler = new DialogHandler(this);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        show();

        animationView = rootView.findViewById(R.id.animationView);
        // Stays invisible until the delayed runnable, so the panel first appears by sliding in
        // rather than showing in place.
        animationView.setVisibility(View.INVISIBLE);

        List<Map<String, Object>> data = null;
        data = initPerimissionData(permissions);
        SimpleAdapter adapter = null;
        // The keys in from must match those initPerimissionData puts in each map, and they pair by
        // index with the view ids in to, so "img" fills R.id.image, "name" fills R.id.name and
        // "description" fills R.id.description.
        String[] from = {"img", "name", "description"};
        int[] to = {R.id.image, R.id.name, R.id.description};
        adapter = new SimpleAdapter(getContext(), data, R.layout.permission_item, from, to);
        TextView agree = rootView.findViewById(R.id.agree);
        TextView exit = rootView.findViewById(R.id.exit);
        GridView gridView = rootView.findViewById(R.id.gridview);
        gridView.setAdapter(adapter);

        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before the exit animation starts, so it acts while the dialog
                // is still showing.
                if (permissionDialogLisener != null) {
                    permissionDialogLisener.getPermission();
                }
                dissmissDialog();
            }
        });


        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permissionDialogLisener != null) {
                    permissionDialogLisener.cancle();
                }
                dissmissDialog();
            }
        });
        // After 100 ms the panel slides in. A repeat count of 0 plays the 150 ms animation once.
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animationView.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.bottom_in);
                animation.setDuration(150);
                animation.setRepeatCount(0);
                animationView.startAnimation(animation);
            }
        }, 100);
    }

    private void dissmissDialog() {
        // dismiss() is called only from onAnimationEnd, so the dialog stays up for the 150 ms
        // slide-out. Setting the panel to GONE first keeps it from being drawn again at its start
        // position.
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.bottom_out);
        animation.setDuration(150);
        animation.setRepeatCount(0);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationView.setVisibility(View.GONE);
                dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animationView.startAnimation(animation);
    }

    /**
     * Builds three parallel lists, one entry per row, then joins them into maps. Each boolean lets
     * a group add its row only once, so duplicate or paired permissions still give one row. For
     * example, {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, CAMERA} yields two rows, location
     * then camera, in order of first appearance. Permissions the switch does not name add nothing,
     * and an empty array gives no rows apart from the first-run network row.
     */
    private List<Map<String, Object>> initPerimissionData(String[] permissions) {
        List<Integer> imgs = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<String> descriptions = new ArrayList<>();
        boolean available_camera = false;
        boolean available_mic = false;
        boolean available_gps = false;
        boolean available_network = false;
        boolean available_bluetooth = false;
        boolean available_storage = false;
        for (int permissionPosition = 0; permissionPosition < permissions.length; permissionPosition++) {


            switch (permissions[permissionPosition]) {
                case Manifest.permission.CAMERA:

                    if (!available_camera) {
                        imgs.add(R.mipmap.icon_promiss_cam);
                        names.add(getContext().getString(R.string.sp_permission_camera));
                        descriptions.add(getContext().getString(R.string.sp_permission_camera_desc));
                        available_camera = true;

                    }
                    break;
                case Manifest.permission.RECORD_AUDIO:

                    if (!available_mic) {
                        imgs.add(R.mipmap.icon_promiss_mic);
                        names.add(getContext().getString(R.string.sp_permission_mic));
                        descriptions.add(getContext().getString(R.string.sp_permission_mic_desc));
                        available_mic = true;

                    }
                    break;

                // Coarse and fine location fall through to one shared row; the Bluetooth and
                // storage pairs below work the same way.
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                case Manifest.permission.ACCESS_FINE_LOCATION:

                    if (!available_gps) {
                        imgs.add(R.mipmap.icon_promiss_gps);
                        names.add(getContext().getString(R.string.sp_permission_gps));
                        descriptions.add(getContext().getString(R.string.sp_permission_gps_desc));
                        available_gps = true;

                    }
                    break;
                case Manifest.permission.ACCESS_NETWORK_STATE:

                    if (!available_network) {
                        imgs.add(R.mipmap.icon_promiss_net);
                        names.add(getContext().getString(R.string.sp_permission_network));
                        descriptions.add(getContext().getString(R.string.sp_permission_network_desc));
                        available_network = true;

                    }
                    break;
                case Manifest.permission.BLUETOOTH_ADMIN:
                case Manifest.permission.BLUETOOTH:

                    if (!available_bluetooth) {
                        imgs.add(R.mipmap.icon_promiss_blue);
                        names.add(getContext().getString(R.string.sp_permission_ble));
                        descriptions.add(getContext().getString(R.string.sp_permission_ble_desc));
                        available_bluetooth = true;

                    }
                    break;
                case Manifest.permission.READ_EXTERNAL_STORAGE:

                case Manifest.permission.WRITE_EXTERNAL_STORAGE:

                    if (!available_storage) {
                        imgs.add(R.mipmap.icon_promiss_save);
                        names.add(getContext().getString(R.string.sp_permission_storage));
                        descriptions.add(getContext().getString(R.string.sp_permission_storage_desc));
                        available_storage = true;

                    }
                    break;
            }


        }
        // When the stored count is 0 (the default), a network row is appended unless already listed,
        // and the count is set to 1. Later dialogs then skip this row.
        if (getVideo_picture_Mode(getContext()) == 0) {
            if (!available_network) {
                imgs.add(R.mipmap.icon_promiss_net);
                names.add(getContext().getString(R.string.sp_permission_network));
                descriptions.add(getContext().getString(R.string.sp_permission_network_desc));
            }
            savePermission(getContext(), 1);
        }
        List<Map<String, Object>> data = new ArrayList<>();
        // The three lists always grow together, so one index reads a matching icon, name and
        // description.
        for (int dataPosition = 0; dataPosition < imgs.size(); dataPosition++) {
            Map<String, Object> map = new HashMap<>();
            map.put("img", imgs.get(dataPosition));
            map.put("name", names.get(dataPosition));
            map.put("description", descriptions.get(dataPosition));
            data.add(map);
        }
        return data;
    }

    private View animationView;

    /**
     * Returns permission_count from the private "Permission" preferences, or 0 when no value was
     * saved.
     */
    private int getVideo_picture_Mode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("Permission", Context.MODE_PRIVATE);
        return preferences.getInt("permission_count", 0);
    }

    /**
     * apply() updates the in-memory value at once and writes it to disk in the background, so a
     * read that follows already sees the new count.
     */
    private void savePermission(Context context, int count) {
        SharedPreferences preferences = context.getSharedPreferences("Permission", Context.MODE_PRIVATE);
        preferences.edit().putInt("permission_count", count).apply();
    }


    @Override
    public int getLayoutID() {
        return R.layout.apply_for_permission_dialog;
    }

    @Override
    public void handleMessage(Message msg) {

    }
}
