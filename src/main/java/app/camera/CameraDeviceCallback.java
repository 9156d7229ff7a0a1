/*
 * Reacts to camera device state changes for a Camera2Controller by writing the device into the
 * controller's shared fields. On open it stores the device and asks it for a capture session over
 * the preview surface plus every recording surface, passing manager.sessionCallback and the
 * background handler. On disconnect or error it closes the device and clears cameraDevice and
 * captureSession. Only device errors and session-creation failures reach callback.onError.
 */
package app.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.annotation.NonNull;

public final class CameraDeviceCallback extends CameraDevice.StateCallback {

    public final Camera2Controller manager;

    public CameraDeviceCallback(Camera2Controller manager) {
        this.manager = manager;
    }

    @Override
    public void onOpened(@NonNull CameraDevice camera) {
        Log.d("Camera2Manager", "Camera opened: " + camera.getId());
        // Stored before the surface check, so the device is kept on the controller even when no
        // session is started.
        manager.cameraDevice = camera;
        Surface previewSurface = manager.previewSurface;
        // Without a preview surface no session is requested, and the device stays open but idle.
        if (previewSurface == null) return;

        // Preview surface first, then any recording surfaces.
        Surface[] targets = new Surface[] { previewSurface };
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and addAll on
        // it would throw.
        List<Surface> output = new ArrayList<Surface>(Arrays.asList(targets));
        output.addAll(manager.recordingSurfaces);

        try {
            camera.createCaptureSession(output, manager.sessionCallback, manager.backgroundHandler);
        } catch (CameraAccessException err) {
            Log.e("Camera2Manager", "Failed to create capture session", err);
            if (manager.callback != null) {
                manager.callback.onError("Failed to create session: " + err.getMessage());
            }
        } catch (IllegalStateException err) {
            // Thrown when the camera device has already been closed.
            Log.e("Camera2Manager", "Camera device in bad state for session", err);
            if (manager.callback != null) {
                manager.callback.onError("Camera unavailable: " + err.getMessage());
            }
        }
    }

    @Override
    public void onDisconnected(@NonNull CameraDevice camera) {
        Log.w("Camera2Manager", "Camera disconnected: " + camera.getId());
        try {
            camera.close();
        } catch (Exception ignored) {
        }
        manager.cameraDevice = null;
        manager.captureSession = null;
        // A disconnect only logs here; callback.onError is not called, unlike in onError below.
        if (manager.callback != null) Log.d("CameraPlugin", "Camera closed");
    }

    @Override
    public void onError(@NonNull CameraDevice camera, int errorCode) {
        Log.e("Camera2Manager", "Camera error " + errorCode + " on " + camera.getId());
        try {
            camera.close();
        } catch (Exception ignored) {
        }
        manager.cameraDevice = null;
        manager.captureSession = null;

        String errorText;
        // Maps each listed StateCallback error code to text; any other code, for example 7, yields
        // "Unknown camera error: 7".
        switch (errorCode) {
            case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE: errorText = "Camera in use"; break;
            case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE: errorText = "Max cameras in use"; break;
            case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED: errorText = "Camera disabled by policy"; break;
            case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE: errorText = "Fatal camera device error"; break;
            case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE: errorText = "Fatal camera service error"; break;
            default: errorText = "Unknown camera error: " + errorCode;
        }
        if (manager.callback != null) manager.callback.onError(errorText);
    }

}
