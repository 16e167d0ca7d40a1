package com.jason.host;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraConstrainedHighSpeedCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.ConditionVariable;
import android.os.Handler;
import android.util.Range;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the camera service's constrained high-speed (slow-motion) session. Robolectric's
 * camera device cannot create one (its remote device is missing); this one is a high-speed session
 * over an ordinary session of the camera stand-in ({@link ShadowCaptureSessionHost}): a request is
 * expanded to the batch the frame rate needs (fps / 30 copies), and bursts go to the inner session,
 * which answers and writes frames as for any session. Created by {@link Device}.
 */
@Implements(value = CameraConstrainedHighSpeedCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowHighSpeedSessionHost {
    @RealObject
    private CameraConstrainedHighSpeedCaptureSessionImpl session;

    @Implementation
    protected List<CaptureRequest> createHighSpeedRequestList(CaptureRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("Input capture request must not be null");
        }
        Range<Integer> fps = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
        int batch = fps == null ? 1 : Math.max(1, fps.getUpper() / 30);
        List<CaptureRequest> list = new ArrayList<>();
        for (int i = 0; i < batch; i++) {
            list.add(request);
        }
        return list;
    }

    @Implementation
    protected int setRepeatingBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback,
                                    Handler handler) throws Exception {
        return inner().setRepeatingBurst(requests, callback, handler);
    }

    @Implementation
    protected int captureBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback,
                               Handler handler) throws Exception {
        return inner().captureBurst(requests, callback, handler);
    }

    private CameraCaptureSessionImpl inner() {
        return ReflectionHelpers.getField(session, "mSessionImpl");
    }

    /**
     * The camera device's side: createConstrainedHighSpeedCaptureSession configures such a session
     * (on the given handler, as the device does) instead of failing; closing is done once.
     */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        @RealObject
        private CameraDeviceImpl device;
        private final AtomicBoolean closing = new AtomicBoolean();

        /** A second close does nothing, as on the device (Robolectric's check races with the onClosed it posts). */
        @Implementation
        @Override
        protected void close() {
            if (!closing.getAndSet(true)) {
                super.close();
            }
        }

        /** A null handler means the calling thread's looper, as on the device (Robolectric's NPEs). */
        @Implementation
        @Override
        protected void createCaptureSession(List<android.view.Surface> outputs,
                CameraCaptureSession.StateCallback callback, Handler handler)
                throws android.hardware.camera2.CameraAccessException {
            android.os.Looper looper = android.os.Looper.myLooper();
            super.createCaptureSession(outputs, callback, handler != null ? handler
                    : new Handler(looper != null ? looper : android.os.Looper.getMainLooper()));
        }

        @Implementation
        protected void createConstrainedHighSpeedCaptureSession(List<android.view.Surface> outputs,
                CameraCaptureSession.StateCallback callback, Handler handler) {
            CameraCaptureSessionImpl inner = Shadow.newInstanceOf(CameraCaptureSessionImpl.class);
            ReflectionHelpers.setField(CameraCaptureSessionImpl.class, inner, "mStateCallback", callback);
            ReflectionHelpers.setField(CameraCaptureSessionImpl.class, inner, "mDeviceImpl", device);
            final CameraConstrainedHighSpeedCaptureSessionImpl highSpeed =
                    Shadow.newInstanceOf(CameraConstrainedHighSpeedCaptureSessionImpl.class);
            ReflectionHelpers.setField(highSpeed, "mSessionImpl", inner);
            ReflectionHelpers.setField(highSpeed, "mInitialized", new ConditionVariable(true));
            final CameraCaptureSession.StateCallback cb = callback;
            Executor run = handler != null ? handler::post : Runnable::run;
            run.execute(() -> cb.onConfigured(highSpeed));
        }
    }
}
