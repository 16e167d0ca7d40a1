/*
 * Offers a firmware update in a full-screen dialog that cannot be cancelled, downloads the image,
 * and streams it to the device reached through Communication in numbered packets. Control runs
 * from clickStartUpdate through a background download to sendStartOrder, which splits the file
 * into dataQueue, and then to startUpdate. After that, device replies arrive as EventBus events in
 * broadcastAction and drive sendFirmwareData, endFirmwareUpgrade and updateEnd. Reply timeouts are
 * delayed MyHandler messages, and failed sends are retried by RxTimer intervals. updateResult,
 * restDialogUI and the dismiss path clear both before changing screens.
 */
package com.jason.atom2.dialog;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.jason.atom2.R;
import com.jason.atom2.communication.Communication;
import com.jason.atom2.customview.UpdateProgress;
import com.jason.atom2.model.BroadcastActionEvent;
import com.jason.atom2.utils.FileUtil;
import com.jason.atom2.utils.RxTimer;
import com.jason.common.base.BaseDialog;
import com.jason.common.model.atom2.Atom2FirmWareVersionInfo;
import com.jason.common.utils.UrlUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FirmWareUpdateDialog extends BaseDialog implements DialogInterface.OnDismissListener {

    private static final String TAG = "FirmWareUpdateDialoglog";

    private Context context;

    private View view;

    /**
     * The dialog has four screens, shown one at a time: the update offer (hintupdateview), the
     * low-battery notice, the progress screen (updatingView) and the result text
     * (updateResultView).
     */
    private View hintupdateNoElectric;
    private TextView knowElectricCantUpdate;
    private View hintupdateview;
    private TextView currentVersion;
    private TextView latestVersion;
    private TextView updateSize;
    private TextView updateData;
    private TextView updateDescribe;
    private View cancelUpdate;
    private View updateNowView;

    private View updatingView;
    private TextView dowloadprogress;

    private UpdateProgress updateProgressSeekbar;

    private TextView updateResultView;

    /**
     * The device's version info, whose latestVersion field is shown as the current version;
     * latestFirmWareVersionInfo describes the firmware offered for download.
     */
    private Atom2FirmWareVersionInfo yuntaifirmWareVersionInfo;

    private Atom2FirmWareVersionInfo latestFirmWareVersionInfo;

    /**
     * Set to true once the battery check in clickStartUpdate passes, and set back to false at the
     * end of updateResult; read through isUpdating().
     */
    private boolean isUpdating;

    private MyHandler mHandler;


    /**
     * Message codes for MyHandler. RESEND_MESSAGE is the 5-second wait for a packet reply and
     * RESEND_MESSAGE_START is the 3-second wait for the start reply.
     */
    private static final int RESEND_MESSAGE = 0X01;

    private static final int RESEND_MESSAGE_START = 0X02;

    private static final int DISSMISS_DIALOG_MESSAGE = 0X03;

    private static final int REST_DIALOG_MESSAGE = 0X04;

    /**
     * DELAY_SEND_FIRST_PACKAGE is the 2-second pause between an accepted start reply and packet 1.
     */
    private static final int DELAY_SEND_FIRST_PACKAGE = 0X05;
    /**
     * Limit for both timeout counters. Because the check is count > 5, a timeout can trigger up to
     * six resends before the attempt fails.
     */
    private final int MaxReSendTime = 0X05;

    /**
     * sendPakegeCount counts timeout resends of the current packet and is reset by every packet
     * reply; sendStartCount counts timeout resends of the start command.
     */
    private int sendPakegeCount = 0;
    private int sendStartCount = 0;

    /**
     * One-based index of the packet being sent, so packet n is dataQueue.get(n - 1); packageSize
     * is the total packet count and the divisor for the progress value.
     */
    private int currentPackage = 1;

    private int packageSize = 1;

    private ArrayList<byte[]> dataQueue;

    /**
     * Set only when a download completes, just before onComplete; sendStartOrder reads it.
     */
    private String filePath;

    private FileInputStream fileInputStream;
    /**
     * Each timer keeps retrying a command whose send call returned false: the start command, the
     * end command and a data packet, respectively.
     */
    private RxTimer startUpdateTimer;
    private RxTimer sendUpdateEndDataTimer;
    private RxTimer sendDataQueueTimer;

    public FirmWareUpdateDialog(Context context, int themeResId,
                                int currentDegress,
                                boolean startUpdateNow,
                                boolean hideCancel,
                                Atom2FirmWareVersionInfo yuntaifirmWareVersionInfo,
                                Atom2FirmWareVersionInfo latestFirmWareVersionInfo) {
        super(context, themeResId);
        this.context = context;
        this.yuntaifirmWareVersionInfo = yuntaifirmWareVersionInfo;
        this.latestFirmWareVersionInfo = latestFirmWareVersionInfo;
        this.currentDegress=currentDegress;
        // The no-argument Handler constructor binds MyHandler to the looper of the thread that
        // runs this constructor.
        if (mHandler == null) {
            mHandler = new MyHandler(this);
        }
        view = LayoutInflater.from(context).inflate(R.layout.atom2_firmware_update_dialog, null);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setOnDismissListener(this);
        // show() must come before initView. Showing the dialog for the first time runs onCreate,
        // which sets the content view that the findViewById calls need.
        show();
        initView(hideCancel);
        // Registration lets broadcastAction receive device replies; dismiss unregisters it again.
        EventBus.getDefault().register(this);
        derecitonChange(this.currentDegress);
        // With startUpdateNow the battery check runs at once, so the low-battery notice may appear
        // instead of the offer.
        if (startUpdateNow) {
            clickStartUpdate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        Window window = this.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void dismiss() {
        // Because setOnDismissListener(this) was called, dismissing also runs onDismiss, which
        // cancels the RxTimers. This method clears the updating flag on Communication and
        // announces the close to other subscribers. It also drops queued handler messages, so no
        // timeout fires after the dialog is gone, and unregisters from EventBus.
        super.dismiss();
        Communication.getInstance().setFirmaWareUpdating(false);
        EventBus.getDefault().post(new BroadcastActionEvent("action_firmwareupdate_dialog_dissmiss"));
        mHandler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (startUpdateTimer != null) {
            startUpdateTimer.cancel();
        }
        if (sendUpdateEndDataTimer != null) {
            sendUpdateEndDataTimer.cancel();
        }
        if (sendDataQueueTimer != null) {
            sendDataQueueTimer.cancel();
        }
    }

    @Override
    public void derecitonChange(int changeToDegress) {
        // Rotates all three content screens by the negated angle with zero duration, so the change
        // appears at once; for example, 90 sets each view's rotation to -90.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(hintupdateview, "rotation", -changeToDegress)
        );
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(updatingView, "rotation", -changeToDegress)
        );
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(updateResultView, "rotation", -changeToDegress)
        );
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    private void initView(boolean hideCancel) {
        hintupdateNoElectric = findViewById(R.id.hintupdateNoElectric);
        knowElectricCantUpdate = findViewById(R.id.knowElectricCantUpdate);

        hintupdateview = findViewById(R.id.hintupdateview);
        currentVersion = findViewById(R.id.currentVersion);
        latestVersion = findViewById(R.id.latestVersion);
        updateSize = findViewById(R.id.updateSize);
        updateData = findViewById(R.id.updateData);
        updateDescribe = findViewById(R.id.updateDescribe);

        cancelUpdate = findViewById(R.id.cancelUpdate);
        updateNowView = findViewById(R.id.updateNowView);

        updatingView = findViewById(R.id.updatingView);
        dowloadprogress = findViewById(R.id.dowloadprogress);
        updateProgressSeekbar = findViewById(R.id.updateProgressSeekbar);

        updateResultView = findViewById(R.id.updateResultView);

        // The dialog always starts on the offer screen; clickStartUpdate or updateResult switches
        // screens later.
        hintupdateview.setVisibility(View.VISIBLE);
        hintupdateNoElectric.setVisibility(View.GONE);
        updatingView.setVisibility(View.GONE);
        updateResultView.setVisibility(View.GONE);
        if (hideCancel) {
            cancelUpdate.setVisibility(View.GONE);
        }

        knowElectricCantUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        cancelUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        updateNowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickStartUpdate();
            }
        });

        // Each info line is hidden when its field is null. Otherwise it shows a localized label, a
        // colon and the value; romSize also gets a "kb" suffix.
        if (yuntaifirmWareVersionInfo.latestVersion == null) {
            currentVersion.setVisibility(View.GONE);
        } else {
            currentVersion.setVisibility(View.VISIBLE);
            currentVersion.setText(context.getText(R.string.current_version).toString() + ":" + yuntaifirmWareVersionInfo.latestVersion);
        }

        if (latestFirmWareVersionInfo.latestVersion == null) {
            latestVersion.setVisibility(View.GONE);
        } else {
            latestVersion.setVisibility(View.VISIBLE);
            latestVersion.setText(context.getText(R.string.latest_version).toString() + ":" + latestFirmWareVersionInfo.latestVersion);
        }

        if (latestFirmWareVersionInfo.romSize == null) {
            updateSize.setVisibility(View.GONE);
        } else {
            updateSize.setVisibility(View.VISIBLE);
            updateSize.setText(context.getText(R.string.firmware_size).toString() + ":" + latestFirmWareVersionInfo.romSize + "kb");
        }

        if (latestFirmWareVersionInfo.releaseDate == null) {
            updateData.setVisibility(View.GONE);
        } else {
            updateData.setVisibility(View.VISIBLE);
            updateData.setText(context.getText(R.string.update_date).toString() + ":" + latestFirmWareVersionInfo.releaseDate);
        }

        if (latestFirmWareVersionInfo.releaseDescription == null) {
            updateDescribe.setVisibility(View.GONE);
        } else {
            updateDescribe.setVisibility(View.VISIBLE);
            updateDescribe.setText(context.getText(R.string.version_describe).toString() + ":" + latestFirmWareVersionInfo.releaseDescription);
        }
    }

    private void clickStartUpdate() {
        int yuntaiBatteryLevel = Communication.getInstance().getYuntaiBatteryLevel();
        Log.e(TAG, "clickStartUpdate: yuntaiBatteryLevel =" + yuntaiBatteryLevel);
        // A level below 50 switches to the low-battery screen and stops, but a reading of exactly
        // 0 is let through. So 30 blocks the update, while 0 and 50 both proceed.
        if (yuntaiBatteryLevel < 50 && yuntaiBatteryLevel != 0) {
            hintupdateview.setVisibility(View.GONE);
            hintupdateNoElectric.setVisibility(View.VISIBLE);
            updatingView.setVisibility(View.GONE);
            updateResultView.setVisibility(View.GONE);
            return;
        }
        isUpdating = true;
        hintupdateview.setVisibility(View.GONE);
        hintupdateNoElectric.setVisibility(View.GONE);
        updatingView.setVisibility(View.VISIBLE);
        updateResultView.setVisibility(View.GONE);
        downFirmWare();
    }

    private void downFirmWare() {
        Log.d(TAG, "down: FirmWareVersionInfo latestFirmWareVersionInfo =" + latestFirmWareVersionInfo);
        // The body runs on an io thread (subscribeOn) and its events arrive on the main thread
        // (observeOn), so onComplete and onError can touch views. The firmware directory is
        // emptied first, then the image is written to the fixed local address.
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> e) throws Exception {
                FileUtil.deleteAllFiles(new File(UrlUtils.Atom2_FirmWareDir));
                URL url = new URL(latestFirmWareVersionInfo.romUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                int code = connection.getResponseCode();
                File dir = new File(UrlUtils.Atom2_FirmWareDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                String filePath = UrlUtils.Atom2_FIRMWARELOCAL_ADDRESS;

                File file = new File(filePath);
                // 200 (OK) and 206 (Partial Content) are the only accepted HTTP codes; any other
                // code goes to onError without a file being written.
                if (code == 200 || code == 206) {
                    InputStream is = connection.getInputStream();//获取下载文件的流
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(file);
                        byte[] buffer = new byte[1024 * 16];
                        int len = 0;
                        long progress = 0;
                        long sum = connection.getContentLength();
                        while ((len = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                            progress += len;
                            // Percentage of bytes received out of the reported content length; for
                            // example, 8192 of 32768 bytes gives 25.
                            int result = (int) (progress * 100 / sum);
                            e.onNext(result);
                        }
                        fos.flush();
                    } finally {
                        try {
                            is.close();
                        } finally {
                            if (fos != null) {
                                fos.close();
                            }
                            connection.disconnect();
                        }
                    }
                    FirmWareUpdateDialog.this.filePath = filePath;
                    e.onComplete();
                } else {
                    e.onError(new Throwable("ResponseCode =" + code));
                }
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Integer integer) {
                        Log.e(TAG, "onNext: integer =" + integer);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        dowloadFileError();
                    }

                    @Override
                    public void onComplete() {
                        sendStartOrder();
                    }
                });
    }

    private void dowloadFileError() {
        Log.d(TAG, "dowloadFileError: ");
        // The partial download is removed before failure is reported, so a later attempt starts
        // from an empty directory.
        FileUtil.deleteAllFiles(new File(UrlUtils.Atom2_FirmWareDir));
        updateResult(false);
    }

    /**
     * Ends an attempt. It clears every queued timeout message and cancels all retry timers so
     * nothing reports again. On success, it copies the latest version into Communication's device
     * info, posts the success event and schedules dismissal in 3 seconds. On failure, it shows the
     * failure text and returns to the offer screen after 2 seconds.
     */
    private void updateResult(boolean updateSucceed) {
        Log.d(TAG, "updateResult: succeed =" + updateSucceed);
        mHandler.removeCallbacksAndMessages(null);
        if (startUpdateTimer != null) {
            startUpdateTimer.cancel();
        }
        if (sendUpdateEndDataTimer != null) {
            sendUpdateEndDataTimer.cancel();
        }
        if (sendDataQueueTimer != null) {
            sendDataQueueTimer.cancel();
        }
        if (updateSucceed) {
            updateResultView.setText(R.string.update_succeed);
            Atom2FirmWareVersionInfo yuntaifirmWareVersionInfo = Communication.getInstance().getYuntaifirmWareVersionInfo();
            Atom2FirmWareVersionInfo latestFirmWareVersionInfo = Communication.getInstance().getLatestFirmWareVersionInfo();
            if (yuntaifirmWareVersionInfo != null && latestFirmWareVersionInfo != null) {
                yuntaifirmWareVersionInfo.latestVersion = latestFirmWareVersionInfo.latestVersion;
            }
            mHandler.sendEmptyMessageDelayed(DISSMISS_DIALOG_MESSAGE, 3000);
            EventBus.getDefault().post(new BroadcastActionEvent("action_firmwareupdate_succeed"));
        } else {
            // A failure that arrives while the offer screen is showing returns here. The screens,
            // the heartbeat and isUpdating are then left as they are.
            if (hintupdateview.getVisibility() == View.VISIBLE) {
                return;
            }
            updateResultView.setText(R.string.update_failed);
            mHandler.sendEmptyMessageDelayed(REST_DIALOG_MESSAGE, 2000);
        }
        updateResultView.setVisibility(View.VISIBLE);
        updatingView.setVisibility(View.GONE);
        hintupdateview.setVisibility(View.GONE);
        // Undoes what startUpdate set: the updating flag goes off and the heartbeat resumes.
        Communication.getInstance().setFirmaWareUpdating(false);
        Communication.getInstance().startHeartbeat();
        isUpdating = false;
    }

    /**
     * Returns to the offer screen after a failure so the user can try again. The cancel button is
     * shown even if the constructor hid it, and queued messages and timers are cleared once more.
     */
    private void restDialogUI() {
        Log.d(TAG, "restDialogUI: ");
        updateResultView.setVisibility(View.GONE);
        updatingView.setVisibility(View.GONE);
        hintupdateNoElectric.setVisibility(View.GONE);
        hintupdateview.setVisibility(View.VISIBLE);
        cancelUpdate.setVisibility(View.VISIBLE);
        mHandler.removeCallbacksAndMessages(null);
        if (startUpdateTimer != null) {
            startUpdateTimer.cancel();
        }
        if (sendUpdateEndDataTimer != null) {
            sendUpdateEndDataTimer.cancel();
        }
        if (sendDataQueueTimer != null) {
            sendDataQueueTimer.cancel();
        }
    }

    //云台确认可以更新，发送开始升级指令
    private void sendStartOrder() {
        Log.d(TAG, "sendStartOrder: ");
        // Both timeout counters restart at zero for each new attempt.
        sendPakegeCount = 0;
        sendStartCount = 0;
        File file = new File(filePath);
        if (!file.exists()) {
            updateResult(false);
            Log.e(TAG, "sendStartOrder: 升级文件不存在");
            return;
        }
        fileInputStream = getInputStream(file);
        if (fileInputStream == null) {
            updateResult(false);
            Log.e(TAG, "sendStartOrder: 获取升级文件流失败");
            return;
        }
        // For a 100-byte file this yields packets of 48, 48 and 4 bytes, with packageSize set to
        // 3.
        dataQueue = getDataQueue(filePath, fileInputStream);
        if (dataQueue == null) {
            updateResult(false);
            Log.e(TAG, "sendStartOrder: 获取升级文件dataQueue失败");
        } else {
            startUpdate();
        }
        // The original stream is closed here whatever the outcome, after getDataQueue has read it.
        try {
            fileInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file is missing or cannot be opened; sendStartOrder treats null as
     * failure.
     */
    private FileInputStream getInputStream(File file) {
        Log.d(TAG, "getInputStream: ");
        FileInputStream inputStream = null;
        try {
            if (!file.exists()) {
                return null;
            }
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    // Splits the firmware file into 48-byte packages; the last one holds the remainder
    private synchronized ArrayList<byte[]> getDataQueue(String filePath, FileInputStream inputStream) {
        Log.d(TAG, "getDataQueue: filePath =" + filePath);
        ArrayList<byte[]> dataQueue = new ArrayList<>();
        if (inputStream == null) {
            return null;
        }
        final FileInputStream callerStream = inputStream;
        int releaseSize;
        try {
            if (inputStream.available() < 1) {
                return null;
            }
            releaseSize = inputStream.available() / 48;
            if (inputStream.available() % 48 != 0) {
                releaseSize += 1;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        for (int i = 0; i < releaseSize; i++) {
            byte[] data = new byte[48];
            try {
                int length = inputStream.read(data, 0, data.length);
                if (length == -1) {
                    break;
                } else if (length != 48) {
                    inputStream.close();
                    inputStream = new FileInputStream(filePath);
                    inputStream.skip(i * 48);
                    data = new byte[length];
                    if (inputStream.read(data, 0, data.length) == -1) {
                        break;
                    }
                }
                dataQueue.add(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Only a stream opened inside the loop is closed here; the caller's stream is closed by
        // sendStartOrder.
        if (inputStream != callerStream) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        packageSize = releaseSize;
        return dataQueue;
    }

    //收到回复后开始升级（切换云台状态）
    private synchronized void startUpdate() {
        Log.d(TAG, "startUpdate: ");
        // The heartbeat stays stopped for the whole transfer until updateResult restarts it.
        Communication.getInstance().stopHeartbeat();
        Communication.getInstance().setFirmaWareUpdating(true);
        // This call may be a resend triggered by RESEND_MESSAGE_START. Removing
        // DELAY_SEND_FIRST_PACKAGE drops a first-packet send still queued from an earlier start
        // reply.
        mHandler.removeMessages(DELAY_SEND_FIRST_PACKAGE);
        // If the start command cannot be sent, it is retried every 500 ms, and the attempt fails
        // once the timer's tick count exceeds 5.
        if (!Communication.getInstance().startFirmware_Upgrade()) {
            if (startUpdateTimer == null) {
                startUpdateTimer = new RxTimer();
            }
            startUpdateTimer.cancel();
            startUpdateTimer.interval(500, new RxTimer.RxTimerAction() {

                @Override
                public void action(long reSendTime, RxTimer timer) {
                    if (Communication.getInstance().startFirmware_Upgrade()) {
                        timer.cancel();
                    } else {
                        if (reSendTime > 5) {
                            startUpdateTimer.cancel();
                            updateResult(false);
                        }
                    }
                }
            });
        }
        // Reply timeout: unless a firmware_upgrade_start event removes it within 3 seconds,
        // MyHandler calls startUpdate again, up to the sendStartCount limit.
        mHandler.sendEmptyMessageDelayed(RESEND_MESSAGE_START, 3000);
    }


    /**
     * returnIndex is the packet index in the device's reply, and sendNextPakege says whether that
     * packet was accepted. If accepted, the transfer ends when currentPackage equals packageSize;
     * otherwise packet returnIndex + 1 is sent. If rejected, packet returnIndex is sent again.
     * With packageSize 3, an accepted reply for 2 sends packet 3, and the next accepted reply ends
     * the transfer.
     */
    private synchronized void sendFirmwareData(int returnIndex, boolean sendNextPakege) {
        Log.d(TAG, "sendFirmwareData: returnIndex =" + returnIndex + ",nextPakega =" + sendNextPakege);
        // A reply or a timeout resend has arrived, so the pending packet timeout is dropped;
        // sendDataQueue arms a fresh one.
        mHandler.removeMessages(RESEND_MESSAGE);
        if (sendNextPakege) {
            if (currentPackage == packageSize) {
                endFirmwareUpgrade();
            } else {
                currentPackage = returnIndex + 1;
                sendDataQueue(currentPackage, dataQueue);
            }
        } else {
            currentPackage = returnIndex;
            sendDataQueue(currentPackage, dataQueue);
        }
        // Progress is refreshed on every call, including the one that starts the end command.
        updateProgress();
    }

    /**
     * Packets are numbered from 1, hence index - 1. A failed send is retried every 100 ms; after
     * more than 30 ticks, the end command is sent and the attempt fails.
     */
    private synchronized void sendDataQueue(final int index, final ArrayList<byte[]> dataQueue) {
        boolean sendSucceed = Communication.getInstance().sendFirmwareUpdateData(index, dataQueue.get(index - 1));
        Log.d(TAG, "sendDataQueue: index =" + index + ",succeed =" + sendSucceed);
        if (!sendSucceed) {
            if (sendDataQueueTimer == null) {
                sendDataQueueTimer = new RxTimer();
            }
            sendDataQueueTimer.cancel();
            sendDataQueueTimer.interval(100, new RxTimer.RxTimerAction() {
                @Override
                public void action(long reSendTime, RxTimer timer) {
                    Log.e(TAG, "run: reSendTime =" + reSendTime);
                    if (Communication.getInstance().sendFirmwareUpdateData(index, dataQueue.get(index - 1))) {
                        timer.cancel();
                    } else {
                        if (reSendTime > 30) {
                            timer.cancel();
                            endFirmwareUpgrade();
                            updateResult(false);
                        }
                    }
                }
            });
        }
        mHandler.removeMessages(RESEND_MESSAGE);
        // Every send, whether the send call succeeded or not, arms a 5-second reply timeout.
        // MyHandler answers it by resending currentPackage.
        mHandler.sendEmptyMessageDelayed(RESEND_MESSAGE, 5000);
    }

    private synchronized void updateEnd(int returnData) {
        Log.d(TAG, "updateEnd: returndata =" + returnData);
        // Any reply timeout still queued is dropped, because the device has now reported the final
        // outcome.
        mHandler.removeCallbacksAndMessages(null);
        sendStartCount = 0;
        // A returnData of 0 in the device's end reply means failure; any other value counts as
        // success.
        if (returnData == 0) {
            updateResult(false);
        } else {
            updateResult(true);
        }
    }

    private void updateProgress() {
        // Integer percentage of packets sent; for example, packet 2 of 3 gives 200 / 3 = 66.
        int progress = currentPackage * 100 / packageSize;
        updateProgressSeekbar.setCurrentProgress(progress);
        dowloadprogress.setText(progress + "%");
    }

    private synchronized void endFirmwareUpgrade() {
        Log.d(TAG, "endFirmwareUpgrade: ");
        // The packet retry timer is nulled so that a later sendDataQueue creates a new one.
        if (sendDataQueueTimer != null) {
            sendDataQueueTimer.cancel();
            sendDataQueueTimer = null;
        }
        // If the end command cannot be sent, it is retried every 500 ms, and the attempt fails
        // once the tick count exceeds 5.
        if (!Communication.getInstance().endFirmwareUpgrade()) {
            if (sendUpdateEndDataTimer == null) {
                sendUpdateEndDataTimer = new RxTimer();
            }
            sendUpdateEndDataTimer.cancel();
            sendUpdateEndDataTimer.interval(500, new RxTimer.RxTimerAction() {
                @Override
                public void action(long reSendTime, RxTimer timer) {
                    if (Communication.getInstance().endFirmwareUpgrade()) {
                        sendUpdateEndDataTimer.cancel();
                    } else {
                        if (reSendTime > 5) {
                            sendUpdateEndDataTimer.cancel();
                            updateResult(false);
                        }
                    }
                }
            });
        }
        // Both reply timeouts are removed, because the outcome now comes from the
        // firmware_upgrade_end event handled by updateEnd.
        mHandler.removeMessages(RESEND_MESSAGE);
        mHandler.removeMessages(RESEND_MESSAGE_START);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void broadcastAction(BroadcastActionEvent event) {
        String action = event.getAction();
        if (action == null) {
            return;
        }
        Log.e(TAG, "broadcastAction:  " + action);
        switch (action) {
            case "firmware_upgrade_transport_package":     //云台返回升级包，发送下一包升级数据
                // Any packet reply resets the timeout counter, so the six-resend limit applies to
                // consecutive timeouts, not to the whole transfer.
                sendPakegeCount = 0;
                // getAnInt1 carries the packet index; getAnInt2 equal to 1 marks the packet as
                // accepted.
                boolean sendNextPakega = event.getAnInt2() == 1;
                sendFirmwareData(event.getAnInt1(), sendNextPakega);
                break;
            case "firmware_upgrade_start":   //云台返回已经开始升级，发送第一包升级数据
                // An accepted start cancels the start timeout, rewinds to packet 1 and sends it
                // after 2 seconds. A repeated start reply replaces the queued send rather than
                // adding a second one.
                if (event.isaBoolean()) {
                    mHandler.removeMessages(RESEND_MESSAGE_START);
                    mHandler.removeMessages(RESEND_MESSAGE);
                    currentPackage = 1;
                    mHandler.removeMessages(DELAY_SEND_FIRST_PACKAGE);
                    mHandler.sendEmptyMessageDelayed(DELAY_SEND_FIRST_PACKAGE, 2000);
                } else {
                    updateResult(false);
                }
                break;
            case "firmware_upgrade_failed":
                mHandler.removeMessages(RESEND_MESSAGE);
                updateResult(false);
                break;
            case "firmware_upgrade_end":
                updateEnd(event.getAnInt1());
                break;

            case "action_bleconnect_state_change":
                // A connection change while the offer is showing just closes the dialog. During a
                // transfer it fails the attempt, and on other screens it is ignored.
                if (hintupdateview.getVisibility() == View.VISIBLE) {
                    dismiss();
                } else if (updatingView.getVisibility() == View.VISIBLE) {
                    updateResult(false);
                }
                break;
            default:
                break;
        }
    }

    public boolean isUpdating() {
        return isUpdating;
    }

    /**
     * Holds the dialog through a WeakReference so queued delayed messages do not keep it strongly
     * reachable; messages arriving after it is collected are dropped.
     */
    private static class MyHandler extends Handler {

        private WeakReference<FirmWareUpdateDialog> weakReference;

        MyHandler(FirmWareUpdateDialog firmWareUpdateDialog) {
            weakReference = new WeakReference<>(firmWareUpdateDialog);
        }

        @Override
        public void handleMessage(Message msg) {
            FirmWareUpdateDialog firmWareUpdateDialog = weakReference.get();
            if (firmWareUpdateDialog == null || firmWareUpdateDialog.mHandler == null) {
                return;
            }
            Log.d(TAG, "handleMessage: msg.what =" + msg.what);
            switch (msg.what) {
                case RESEND_MESSAGE:
                    // The counter goes 0 to 5 while resending, so the same packet can be resent
                    // six times before the end command is sent and the attempt fails.
                    if (firmWareUpdateDialog.sendPakegeCount > firmWareUpdateDialog.MaxReSendTime) {
                        firmWareUpdateDialog.endFirmwareUpgrade();
                        firmWareUpdateDialog.updateResult(false);
                    } else {
                        // Resends currentPackage as a rejected packet, which also re-arms the
                        // 5-second timeout.
                        firmWareUpdateDialog.sendFirmwareData(firmWareUpdateDialog.currentPackage, false);
                        firmWareUpdateDialog.sendPakegeCount++;
                    }
                    break;
                case RESEND_MESSAGE_START:
                    if (firmWareUpdateDialog.sendStartCount > firmWareUpdateDialog.MaxReSendTime) {
                        firmWareUpdateDialog.updateResult(false);
                    } else {
                        // The counter is incremented before startUpdate, so the start command can
                        // also be resent six times before failure.
                        firmWareUpdateDialog.sendStartCount++;
                        firmWareUpdateDialog.mHandler.removeMessages(RESEND_MESSAGE_START);
                        firmWareUpdateDialog.startUpdate();
                    }
                    break;
                case DISSMISS_DIALOG_MESSAGE:
                    firmWareUpdateDialog.dismiss();
                    break;
                case REST_DIALOG_MESSAGE:
                    firmWareUpdateDialog.restDialogUI();
                    break;
                case DELAY_SEND_FIRST_PACKAGE:
                    // Sending index 1 as a resend sets currentPackage to 1, sends the first packet
                    // and arms its reply timeout.
                    firmWareUpdateDialog.sendFirmwareData(1, false);
                    break;
                default:
                    break;
            }
        }
    }
}
