/*
 * Keeps at most one instance of each camera-screen dialog in its own field, plus a hint popup tied
 * to the activity it was made for. Most show methods first check whether their dialog already
 * shows and then return, or for a few dialogs update the showing one; otherwise they build a new
 * dialog and keep it. Where a dismiss method exists it closes the dialog and clears the field so
 * the next show builds afresh. derecitonChange passes a new rotation to every dialog that shows,
 * hasDialogShow reports the first showing dialog in a fixed order, and status and result calls
 * reach a dialog only while it shows.
 */
package com.jason.atom2.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

import com.jason.atom2.R;
import com.jason.atom2.myinterface.GestureStartStopDialogLisener;
import com.jason.atom2.myinterface.NightExposureDialogLisener;
import com.jason.atom2.myinterface.TakingPictureInterface;
import com.jason.common.base.BaseDialog;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.atom2.Atom2FirmWareVersionInfo;

/**
 * Owns the dialogs of the camera screen: creates them, answers whether they show, and turns them
 * with the phone.
 */
public class DialogControl {
    private static final String TAG = "DialogControl";

    /** Values returned by hasDialogShow; -1 when none of these dialogs shows. */
    public static final int DIALOG_NONE = -1;
    public static final int DIALOG_PUSH_STATE = 0;
    public static final int DIALOG_HEAT_ALERT = 1;
    public static final int DIALOG_FIRMWARE_UPDATE = 2;
    public static final int DIALOG_TRACK_DELAY = 3;
    public static final int DIALOG_GESTURE = 4;
    public static final int DIALOG_TAKING_PICTURE = 5;
    public static final int DIALOG_NIGHT_EXPOSURE = 6;
    public static final int DIALOG_PANORAMIC = 7;

    /** updateState of atom2_query_server_firmaware_return: 1 offers the update, 2 forces it. */
    public static final int FIRMWARE_UPDATE_FORCED = 2;

    /** Night exposure lengths in seconds, by ShootingModelParameter.exposureTime. */
    private static final int[] EXPOSURE_SECONDS = {4, 8, 10, 15, 30};

    private CustomPopupWindow hintDialog;
    /**
     * Activity the hint popup was built for; a call with a different activity gets a new popup.
     */
    private Activity hintActivity;
    private YuntaiPushStateHintDialog yuntaiPushStateHintDialog;
    private YuntaiHeatAlertDialog yuntaiHeatAlertDialog;
    private FirmWareUpdateDialog firmWareUpdateDialog;
    private TrackDelayProcessingDialog trackDelayProcessingDialog;
    private GestureStartStopDialog gestureStartStopDialog;
    private TakingPictureDialog takingPictureDialog;
    private NightExposureDialog nightExposureDialog;
    private PanoramicDialog panoramicDialog;

    public DialogControl() {
    }

    /**
     * Null counts as not showing, so the helpers work before a dialog was ever made and after its
     * field is cleared.
     */
    private static boolean isShowing(Dialog dialog) {
        return dialog != null && dialog.isShowing();
    }

    private static void dismiss(Dialog dialog) {
        if (isShowing(dialog)) {
            dialog.dismiss();
        }
    }

    /**
     * Dialogs that are not showing are skipped; a newly built one takes the degrees passed to its
     * show method.
     */
    private static void turn(BaseDialog dialog, int degrees) {
        if (isShowing(dialog)) {
            dialog.derecitonChange(degrees);
        }
    }

    public void derecitonChange(int degrees) {
        if (hintDialog != null) {
            // The popup is not a Dialog, so it is turned whenever it exists, shown or not.
            hintDialog.degressPopupWindow(degrees);
        }
        turn(yuntaiPushStateHintDialog, degrees);
        turn(yuntaiHeatAlertDialog, degrees);
        turn(firmWareUpdateDialog, degrees);
        turn(trackDelayProcessingDialog, degrees);
        turn(gestureStartStopDialog, degrees);
        turn(takingPictureDialog, degrees);
        turn(nightExposureDialog, degrees);
        turn(panoramicDialog, degrees);
    }

    /**
     * Which dialog shows, as one of the DIALOG_ values; the short hint popup is not counted.
     */
    public int hasDialogShow() {
        // The order of checks decides the answer when several show at once: the push-state hint
        // wins over all others and the panoramic dialog loses to all.
        if (isShowing(yuntaiPushStateHintDialog)) {
            return DIALOG_PUSH_STATE;
        }
        if (isShowing(yuntaiHeatAlertDialog)) {
            return DIALOG_HEAT_ALERT;
        }
        if (isShowing(firmWareUpdateDialog)) {
            return DIALOG_FIRMWARE_UPDATE;
        }
        if (isShowing(trackDelayProcessingDialog)) {
            return DIALOG_TRACK_DELAY;
        }
        if (isShowing(gestureStartStopDialog)) {
            return DIALOG_GESTURE;
        }
        if (isShowing(takingPictureDialog)) {
            return DIALOG_TAKING_PICTURE;
        }
        if (isShowing(nightExposureDialog)) {
            return DIALOG_NIGHT_EXPOSURE;
        }
        if (isShowing(panoramicDialog)) {
            return DIALOG_PANORAMIC;
        }
        return DIALOG_NONE;
    }

    /**
     * Short hint that closes itself after two seconds.
     */
    public void showHintDialog(Activity activity, int degrees, int stringRes) {
        // The popup is reused only while calls come from the same activity.
        if (hintDialog == null || hintActivity != activity) {
            hintDialog = new CustomPopupWindow(activity);
            hintActivity = activity;
        }
        hintDialog.showPopupWindow(activity.getString(stringRes), degrees);
    }

    /**
     * pushType is one of the YuntaiPushStateHintDialog constants; a showing hint changes its type.
     */
    public void showYuntaiPushStateDialog(Activity activity, int degrees, int pushType) {
        // A showing hint is updated in place rather than stacked with a second one.
        if (isShowing(yuntaiPushStateHintDialog)) {
            yuntaiPushStateHintDialog.setPushType(pushType);
            yuntaiPushStateHintDialog.derecitonChange(degrees);
            return;
        }
        yuntaiPushStateHintDialog = new YuntaiPushStateHintDialog(activity, pushType, degrees);
    }

    /**
     * The gimbal works again: the hints that it stopped (protection, zero lost) are closed.
     */
    public void yuntaiPushWorkingOrder() {
        // The field is not cleared here, so a later show finds the dialog not showing and builds a
        // new one.
        if (isShowing(yuntaiPushStateHintDialog)
                && (yuntaiPushStateHintDialog.showProtect || yuntaiPushStateHintDialog.showZeroLose)) {
            yuntaiPushStateHintDialog.dismiss();
        }
    }

    public void yuntaiPushclose() {
        dismiss(yuntaiPushStateHintDialog);
        yuntaiPushStateHintDialog = null;
    }

    public void showYuntaiHeatAlertDialog(Activity activity, int degrees, int picture) {
        if (isShowing(yuntaiHeatAlertDialog)) {
            yuntaiHeatAlertDialog.derecitonChange(degrees);
            return;
        }
        yuntaiHeatAlertDialog = new YuntaiHeatAlertDialog(activity, degrees, picture);
    }

    /**
     * Null before the first show and after resetYuntaiHeatAlertDialog; otherwise it may be a
     * dialog that has already closed.
     */
    public YuntaiHeatAlertDialog getYuntaiHeatAlertDialog() {
        return yuntaiHeatAlertDialog;
    }

    public void resetYuntaiHeatAlertDialog() {
        dismiss(yuntaiHeatAlertDialog);
        yuntaiHeatAlertDialog = null;
    }

    /**
     * updateState 0 means no update and shows nothing; FIRMWARE_UPDATE_FORCED starts the update at
     * once with no cancel button.
     */
    public void showFirmWareUpdateDialog(Activity activity, int degrees, int updateState,
                                         Atom2FirmWareVersionInfo yuntaifirmWareVersionInfo,
                                         Atom2FirmWareVersionInfo latestFirmWareVersionInfo) {
        Log.d(TAG, "showFirmWareUpdateDialog: updateState =" + updateState);
        // Also returns while an update dialog shows, so repeated calls do not open a second one.
        if (updateState == 0 || isShowing(firmWareUpdateDialog)) {
            return;
        }
        // Any other non-zero state, such as 1, gives the optional update.
        boolean forced = updateState == FIRMWARE_UPDATE_FORCED;
        firmWareUpdateDialog = new FirmWareUpdateDialog(activity, R.style.NoDialogTitlAndTransparent, degrees,
                forced, forced, yuntaifirmWareVersionInfo, latestFirmWareVersionInfo);
    }

    /**
     * No rocker hint is shown on this screen, so there is nothing to close.
     */
    public void dissMissRockerFirstHintDialog() {
    }

    public void showTrackDelayProcessingDialog(Activity activity, int degrees) {
        if (isShowing(trackDelayProcessingDialog)) {
            return;
        }
        trackDelayProcessingDialog = new TrackDelayProcessingDialog(activity, degrees);
    }

    public void dismissTrackDelayProcessingDialog() {
        dismiss(trackDelayProcessingDialog);
        trackDelayProcessingDialog = null;
    }

    public void showGestureStartStopDialog(Activity activity, int degrees, GestureStartStopDialogLisener lisener) {
        if (isShowing(gestureStartStopDialog)) {
            return;
        }
        gestureStartStopDialog = new GestureStartStopDialog(activity, degrees, lisener);
    }

    public boolean gestureStartStopDialogIsShow() {
        return isShowing(gestureStartStopDialog);
    }

    /**
     * Countdown of seconds before the photo; cancelable lets a tap stop the countdown.
     */
    public void showTakingPictureDialog(Activity activity, int degrees, int seconds, boolean cancelable,
                                        TakingPictureInterface takingPictureInterface) {
        if (isShowing(takingPictureDialog)) {
            return;
        }
        takingPictureDialog = new TakingPictureDialog(activity, degrees, seconds, cancelable, takingPictureInterface);
    }

    public boolean takingPictureDialogIsShowing() {
        return isShowing(takingPictureDialog);
    }

    public void dissmissTakingPictureDialog() {
        dismiss(takingPictureDialog);
        takingPictureDialog = null;
    }

    public void showNightExposureDialog(Activity activity, int degrees, NightExposureDialogLisener lisener) {
        if (isShowing(nightExposureDialog)) {
            return;
        }
        // Example: exposureTime 2 gives 10 seconds; an index below 0 or above 4 is clamped to the
        // first or last length, so 7 gives 30 and -1 gives 4.
        int index = Atom2Account.getInstance().userInfo.shootingModelParameter.exposureTime;
        int seconds = EXPOSURE_SECONDS[Math.max(0, Math.min(EXPOSURE_SECONDS.length - 1, index))];
        nightExposureDialog = new NightExposureDialog(activity, degrees, seconds, lisener);
    }

    public boolean nightExposureDialogIsShow() {
        return isShowing(nightExposureDialog);
    }

    public boolean nightExposureDialogisRecodering() {
        // False when the dialog is closed, so the recording state is only asked of a showing
        // dialog.
        return isShowing(nightExposureDialog) && nightExposureDialog.isRecodering();
    }

    public void nightExposureDialogShowResultView(boolean succeed) {
        if (isShowing(nightExposureDialog)) {
            nightExposureDialog.showResultView(succeed);
        }
    }

    public void showPanoramicDialog(Activity activity, int degrees) {
        if (isShowing(panoramicDialog)) {
            return;
        }
        panoramicDialog = new PanoramicDialog(activity, degrees);
    }

    public boolean panoramicDialogIsShow() {
        return isShowing(panoramicDialog);
    }

    public boolean panoramicDialogisRecodering() {
        return isShowing(panoramicDialog) && panoramicDialog.isRecodering();
    }

    public void panoramicDialogUpdateRemainPictureUI(int index) {
        if (isShowing(panoramicDialog)) {
            panoramicDialog.updateRemainPictureUI(index);
        }
    }

    public void panoramicDialogShowCompoundView() {
        if (isShowing(panoramicDialog)) {
            panoramicDialog.showCompoundView();
        }
    }

    public void panoramicDialogShowCompoundResult(boolean succeed) {
        if (isShowing(panoramicDialog)) {
            panoramicDialog.showCompoundResult(succeed);
        }
    }
}
