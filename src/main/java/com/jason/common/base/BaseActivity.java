/*
 * Base for full-screen activities. It removes the title and sets the fullscreen flag before the
 * framework onCreate, and keeps the navigation bar hidden on create and after every focus change.
 * It also tracks whether the activity is started. Helpers check foreground and top-activity state,
 * convert dp to pixels, and forward a response-mode request to the Communication singleton.
 */
package com.jason.common.base;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.jason.atom2.communication.Communication;

import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BasiActivity";
    /**
     * True between onStart and onStop; subclasses gate user actions on it.
     */
    protected boolean isStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature can only be requested before content is added; calling it ahead of
        // super.onCreate guarantees it precedes any setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        super.onCreate(savedInstanceState);
        autoHideVirtualButtons();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStart = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStart = false;
    }

    /**
     * Tells the gimbal whether the app wants responses to its messages.
     */
    public boolean sendMessageToBtNeedResponse(boolean withResponse) {
        // Returns whatever the Communication singleton reports for the request.
        return Communication.getInstance().sendMessageToBtNeedResponse(withResponse);
    }

    /**
     * True when this app's process is the foreground process.
     */
    public boolean isApplicationForeground() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        // Matches on the exact process name equal to the package name, so processes with a
        // ":suffix" name are not counted.
        for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
            if (processInfo.processName.equals(getPackageName())
                    && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Subclasses may override this; it runs once from onCreate. The first call hides only the
     * navigation bar, and the listener restores the full flag set whenever the bars reappear.
     */
    protected void autoHideVirtualButtons() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
            }
        });
    }


    /**
     * Only the first task that getRunningTasks returns is checked, and className must be the fully
     * qualified name to match. An empty or null list gives false. className must not be null.
     */
    public boolean activityIsTopActivity(String className) {
        boolean isTopActivity = false;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfoList = manager.getRunningTasks(1);
        if (runningTaskInfoList != null && runningTaskInfoList.size() > 0) {
            if (className.equals(runningTaskInfoList.get(0).topActivity.getClassName())) {
                isTopActivity = true;
                Log.e(TAG, "activityIsTopActivity: return true className =" + className);
                return isTopActivity;
            }
        }
        Log.e(TAG, "activityIsTopActivity: return false className =" + className);
        return isTopActivity;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on each focus change, for example when focus returns after a dialog closes, so
        // the bars hide again.
        hideBottomUIMenu();
    }

    /**
     * setSystemUiVisibility replaces the whole flag set, and this set leaves out the LAYOUT_*
     * flags that the autoHideVirtualButtons listener applies. Whichever runs last decides those
     * layout flags.
     */
    public void hideBottomUIMenu() {
        // hide navigation and status bars in sticky immersive mode
        View view = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        view.setSystemUiVisibility(uiOptions);
    }
    /**
     * Uses the display density, e.g. 10dp at density 3.0 gives 30px.
     */
    public float dp2px(float dpValue) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, displayMetrics);
    }

}
