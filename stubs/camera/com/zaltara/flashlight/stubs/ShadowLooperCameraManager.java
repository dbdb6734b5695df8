package com.zaltara.flashlight.stubs;

import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCameraManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the camera device's torch reports (test scope only): like the platform, it delivers
 * each onTorchModeChanged later on the handler's looper (the registering thread's looper when the
 * handler is null), where Robolectric's ShadowCameraManager calls the callbacks at once inside
 * setTorchMode.
 */
@Implements(CameraManager.class)
public class ShadowLooperCameraManager extends ShadowCameraManager {
    private static final Map<CameraManager.TorchCallback, Handler> torchCallbacks = new LinkedHashMap<>();

    @Resetter
    public static void reset() {
        ShadowCameraManager.reset();
        torchCallbacks.clear();
    }

    @Override
    @Implementation
    protected void registerTorchCallback(CameraManager.TorchCallback callback, Handler handler) {
        // Unlike CameraManager, which reports each camera's current torch mode on registering,
        // this stub reports nothing then.
        torchCallbacks.put(callback, handler != null ? handler : new Handler(Looper.myLooper()));
    }

    @Override
    @Implementation
    protected void unregisterTorchCallback(CameraManager.TorchCallback callback) {
        torchCallbacks.remove(callback);
    }

    @Override
    @Implementation
    protected void setTorchMode(String cameraId, boolean enabled) {
        super.setTorchMode(cameraId, enabled);
        for (Map.Entry<CameraManager.TorchCallback, Handler> entry : torchCallbacks.entrySet()) {
            CameraManager.TorchCallback callback = entry.getKey();
            entry.getValue().post(() -> callback.onTorchModeChanged(cameraId, enabled));
        }
    }
}
