/*
 * Reacts to capture session state for a Camera2Controller and starts the repeating request once a
 * session is ready. onConfigured publishes the session and clears configuring under the
 * controller's lock. It then builds a request targeting the preview surface and every recording
 * surface, with continuous-video autofocus, auto exposure, the controller's FPS range, a crop
 * region from its zoom, and the torch state. The builder is kept in manager.requestBuilder;
 * success is reported through onPreviewStarted and failures through onError.
 */
package app.camera;

import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;

public final class CaptureSessionCallback extends CameraCaptureSession.StateCallback {

    public final Camera2Controller manager;

    public CaptureSessionCallback(Camera2Controller manager) {
        this.manager = manager;
    }

    @Override
    public void onClosed(@NonNull CameraCaptureSession session) {
        Log.d("Camera2Manager", "Capture session closed");
        synchronized (manager) {
            // Clears the field only when it still points at this session, so closing an old
            // session cannot wipe a newer one set by onConfigured.
            if (manager.captureSession == session) manager.captureSession = null;
        }
    }

    @Override
    public void onConfigureFailed(@NonNull CameraCaptureSession session) {
        Log.e("Camera2Manager", "Capture session configuration failed");
        synchronized (manager) {
            // configuring is cleared on failure as well as on success, so it never stays set once
            // this session's outcome is known.
            manager.configuring = false;
        }
        if (manager.callback != null) {
            manager.callback.onError("Session configuration failed");
        }
    }

    @Override
    public void onConfigured(@NonNull CameraCaptureSession configuredSession) {
        Log.d("Camera2Manager", "Capture session configured");
        synchronized (manager) {
            manager.captureSession = configuredSession;
            manager.configuring = false;
        }

        // Start the repeating request: TEMPLATE_RECORD when recording surfaces are attached,
        // TEMPLATE_PREVIEW otherwise.
        CameraDevice device = manager.cameraDevice;
        Surface previewSurface = manager.previewSurface;
        // If the device was closed or the preview surface removed meanwhile, the session stays
        // configured with no repeating request.
        if (device == null || previewSurface == null) return;
        try {
            // With no recording surfaces the request uses TEMPLATE_PREVIEW and has one target;
            // with one recording surface it uses TEMPLATE_RECORD and has two targets.
            int template = manager.recordingSurfaces.isEmpty()
                    ? CameraDevice.TEMPLATE_PREVIEW
                    : CameraDevice.TEMPLATE_RECORD;
            CaptureRequest.Builder requestBuilder = device.createCaptureRequest(template);
            requestBuilder.addTarget(previewSurface);
            for (Surface recordingSurface : manager.recordingSurfaces) {
                requestBuilder.addTarget(recordingSurface);
            }

            // Continuous video autofocus and auto exposure.
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);

            // Set FPS range.
            requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, manager.fpsRange);

            // Set crop region from current zoom.
            Rect cropRegion = manager.cropRegion(manager.zoom);
            requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);

            // Torch while enabled, otherwise flash off.
            requestBuilder.set(CaptureRequest.FLASH_MODE, manager.torchEnabled ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);

            manager.requestBuilder = requestBuilder;
            // Read back from the controller instead of using configuredSession, so a session
            // cleared by onClosed in the meantime gets no request.
            CameraCaptureSession session = manager.captureSession;
            if (session != null) {
                session.setRepeatingRequest(
                        manager.requestBuilder.build(), null, manager.backgroundHandler);
            }

            if (manager.callback != null) {
                manager.callback.onPreviewStarted(manager.cameraId);
            }
        } catch (Exception err) {
            Log.e("Camera2Manager", "Failed to start preview: " + err.getClass().getSimpleName() + ": " + err.getMessage());
            if (manager.callback != null) {
                manager.callback.onError("Failed to start preview: " + err.getMessage());
            }
        }
    }
}
