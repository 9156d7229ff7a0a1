/*
 * Drives one Camera2 device through its lifecycle: open() reads the sensor's zoom limit, active
 * array, orientation and a target FPS range, then asks the CameraManager to open the device with
 * the shared device callback. createSession() replaces any capture session with one built on the
 * preview surface followed by every recording surface, and close() tears down session and device.
 * The public fields hold state shared with the two callback objects, which are built with a
 * reference to this controller. The configuring flag, changed only under the controller's monitor,
 * keeps overlapping session builds from running at once.
 */
package app.camera;

import callbacks.CameraCallback;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import java.util.concurrent.CopyOnWriteArrayList;

// Manages the Camera2 API lifecycle: open, create session, close.
public final class Camera2Controller {
    private static final String TAG = "Camera2Manager";

    public final CameraManager cameraManager;
    public CameraDevice cameraDevice;
    /**
     * Volatile so the writes from createSession() and close() are seen by other threads at once;
     * it is null while a rebuild or close is in progress.
     */
    public volatile CameraCaptureSession captureSession;
    public CaptureRequest.Builder requestBuilder;
    public CameraCallback callback;
    public Surface previewSurface;
    public boolean torchEnabled;
    /**
     * Extra session outputs appended after the preview surface; copy-on-write so createSession()
     * can copy it while another thread changes it; open() and close() empty it.
     */
    public final CopyOnWriteArrayList<Surface> recordingSurfaces = new CopyOnWriteArrayList<>();

    public float zoom = 1.0f;
    /**
     * An empty Rect when the device reports no active array, which makes cropRegion() return
     * Rect(0, 0, 0, 0).
     */
    public Rect activeArea = new Rect();
    public float maxZoom = 1.0f;

    public int sensorOrientation;

    public String cameraId = "";
    public int width = 1920;
    public int height = 1080;

    public HandlerThread backgroundThread;
    public Handler backgroundHandler;
    /**
     * Set while a session is being built so a second createSession() call returns early instead of
     * starting another build.
     */
    public volatile boolean configuring;
    /**
     * Keeps its previous value, initially 30-30, when open() cannot read the camera
     * characteristics.
     */
    public Range<Integer> fpsRange = new Range<>(30, 30);

    // Callback instances reused across session creations and camera opens.
    public final CaptureSessionCallback sessionCallback = new CaptureSessionCallback(this);
    public final CameraDeviceCallback deviceCallback = new CameraDeviceCallback(this);

    public Camera2Controller(Context ctx) {
        this.cameraManager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Stores the arguments, refreshes sensor data, resets zoom, torch and recording surfaces, then
     * requests the device asynchronously; the opened device arrives through deviceCallback, and
     * this method never sets cameraDevice itself.
     */
    public void open(String cameraId, Surface surface, int width, int height, CameraCallback callback) {
        this.callback = callback;
        this.previewSurface = surface;
        this.width = width;
        this.height = height;
        this.cameraId = cameraId;

        // A failure here is only logged: maxZoom, activeArea, sensorOrientation and fpsRange keep
        // their earlier values and the open still goes ahead.
        try {
            CameraCharacteristics chars = cameraManager.getCameraCharacteristics(cameraId);

            Float maxZoomVal = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            maxZoom = maxZoomVal != null ? maxZoomVal : 1.0f;

            Rect activeRect = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            activeArea = activeRect != null ? activeRect : new Rect();

            Integer orientVal = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = orientVal != null ? orientVal : 0;

            fpsRange = selectFpsRange(chars);

            Log.d(TAG, "Sensor orientation: " + sensorOrientation + "°, FPS range: " + fpsRange);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Failed to read characteristics", e);
        }

        zoom = 1f;
        torchEnabled = false;
        recordingSurfaces.clear();

        try {
            // The outcome of the open is delivered to deviceCallback on backgroundHandler; errors
            // thrown synchronously, including a missing camera permission, are passed to the
            // callback as onError messages instead.
            cameraManager.openCamera(cameraId, deviceCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Failed to open camera " + cameraId, e);
            if (this.callback != null) {
                this.callback.onError("Failed to open camera: " + e.getMessage());
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Camera permission denied", e);
            if (this.callback != null) {
                this.callback.onError("Camera permission denied");
            }
        }
    }

    // Creates or recreates the capture session, adding any active recording surfaces.
    public void createSession() {
        // Fields are copied to locals so a concurrent close() that nulls them cannot cause a null
        // dereference partway through; without a device or a preview surface nothing happens.
        CameraDevice device = cameraDevice;
        Surface surface = previewSurface;
        if (device == null || surface == null) return;

        // Check and set happen under one lock, so only one caller proceeds to build a session.
        synchronized (this) {
            if (configuring) {
                Log.d(TAG, "Session already configuring, skipping");
                return;
            }
            configuring = true;
        }

        // The field and builder are nulled before the old session is closed, so nothing picks up a
        // closing session or a builder tied to it; an exception from close() is logged and the
        // rebuild continues.
        CameraCaptureSession oldSession = captureSession;
        captureSession = null;
        requestBuilder = null;
        if (oldSession != null) {
            try {
                oldSession.close();
            } catch (Exception e) {
                Log.w(TAG, "Error closing old session: " + e.getMessage());
            }
        }

        // Build surface list: preview always first, recording surface appended when active
        java.util.List<Surface> surfaces = new java.util.ArrayList<>(java.util.Collections.singletonList(surface));
        surfaces.addAll(recordingSurfaces);
        Log.d(TAG, "Creating session with " + surfaces.size() + " surfaces" +
                " (recording: " + recordingSurfaces.size() + ")");

        try {
            // Asynchronous: the configured session is reported to sessionCallback on
            // backgroundHandler, so captureSession is still null when this returns.
            device.createCaptureSession(surfaces, sessionCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Failed to create capture session", e);
            // configuring is cleared on each synchronous failure so the next createSession() is
            // not skipped; IllegalStateException covers a device that has already been closed.
            synchronized (this) { configuring = false; }
            if (callback != null) {
                callback.onError("Failed to create session: " + e.getMessage());
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "Camera device in bad state for session", e);
            synchronized (this) { configuring = false; }
            if (callback != null) {
                callback.onError("Camera unavailable: " + e.getMessage());
            }
        }
    }

    /**
     * Clears configuring first so a later createSession() is not skipped, then closes the session
     * before the device; each close is wrapped so a failure is logged and the fields are still
     * nulled.
     */
    public void close() {
        synchronized (this) {
            configuring = false;
        }
        try {
            CameraCaptureSession session = captureSession;
            if (session != null) session.close();
        } catch (Exception e) {
            Log.w(TAG, "Error closing session: " + e.getMessage());
        }
        captureSession = null;
        requestBuilder = null;
        try {
            CameraDevice device = cameraDevice;
            if (device != null) device.close();
        } catch (Exception e) {
            Log.w(TAG, "Error closing camera: " + e.getMessage());
        }
        cameraDevice = null;
        recordingSurfaces.clear();
        if (callback != null) {
            Log.d("CameraPlugin", "Camera closed");
        }
    }

    // Computes the crop region for the current zoom level, centered on the sensor active area.
    public Rect cropRegion(float z) {
        // Half-sizes shrink by the zoom factor around the centre: for a 4000x3000 area and z = 2,
        // cx=2000, cy=1500, dx=1000, dy=750, giving Rect(1000, 750, 3000, 2250); a z below 1 gives
        // a rect larger than the area, with negative left and top.
        int cx = activeArea.width() / 2;
        int cy = activeArea.height() / 2;
        int dx = (int) (activeArea.width() / (2 * z));
        int dy = (int) (activeArea.height() / (2 * z));
        return new Rect(cx - dx, cy - dy, cx + dx, cy + dy);
    }

    // Picks the first available FPS range that covers one of the preferred ranges, in order.
    public static Range<Integer> selectFpsRange(CameraCharacteristics chars) {
        Range<Integer>[] availableRanges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (availableRanges == null || availableRanges.length == 0) {
            Log.w(TAG, "No FPS ranges available, using default 30-30");
            return new Range<>(30, 30);
        }

        // Joins the ranges with ", " for the debug log only; the count puts the separator before
        // every element except the first.
        StringBuilder builder = new StringBuilder();
        int count = 0;
        for (Range<Integer> range : availableRanges) {
            if (++count > 1) {
                builder.append(", ");
            }
            builder.append(range);
        }
        Log.d(TAG, "Available FPS ranges: " + builder);

        // Try the preferred ranges in order
        for (Range<Integer> r : new Range[]{new Range<>(60, 60), new Range<>(30, 60), new Range<>(30, 30)}) {
            for (Range<Integer> available : availableRanges) {
                if (available.getLower() >= r.getLower() && available.getUpper() >= r.getUpper()) {
                    Log.d(TAG, "Selected FPS range: " + available);
                    return available;
                }
            }
        }

        // Fallback to the range with the highest upper bound
        Range<Integer> best = availableRanges.length != 0 ? availableRanges[0] : null;
        for (Range<Integer> r : availableRanges) {
            if (best.getUpper() < r.getUpper()) {
                best = r;
            }
        }
        if (best == null) best = new Range<>(30, 30);
        Log.d(TAG, "Fallback FPS range: " + best);
        return best;
    }
}
