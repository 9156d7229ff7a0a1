/*
 * Collects one map per camera that the CameraManager reports and replies to a Flutter method call
 * with the list, posting the reply through the plugin's main handler. run calls readInfo for each
 * camera id, which reads selected CameraCharacteristics keys into a CameraInfo and fills defaults
 * for absent keys. It then calls toMap, which flattens that CameraInfo into nested maps and lists
 * keyed by plain strings. An exception while listing replaces the whole reply with an UNAVAILABLE
 * error, so a partial list is not sent.
 */
package tasks;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Log;
import android.util.Size;

import app.camera.Camera2Controller;
import app.camera.CameraInfo;
import app.camera.CameraPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import io.flutter.plugin.common.MethodChannel.Result;

/**
 * Lists the cameras (kind 1) off the calling thread and replies once, on the plugin's main
 * handler, with a map a camera keyed by CameraInfo's field names.
 */
public final class GetCamerasTask implements Runnable {
    public final Camera2Controller camera;
    public final CameraPlugin plugin;
    public final Result result;
    public final int kind;

    public GetCamerasTask(Camera2Controller camera, CameraPlugin plugin, Result result, int kind) {
        this.camera = camera;
        this.plugin = plugin;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            List<Object> cameras = new ArrayList<>();
            CameraManager manager = camera.cameraManager;
            // Cameras are added in getCameraIdList order, which is why the test finds camera "0"
            // first.
            for (String id : manager.getCameraIdList()) {
                cameras.add(toMap(readInfo(id, manager.getCameraCharacteristics(id))));
            }
            // The list is built on this thread; only the reply is posted to the main handler.
            plugin.mainHandler.post(() -> result.success(cameras));
        } catch (Exception e) {
            Log.e("CameraPlugin", "Failed to list cameras", e);
            // The error reply carries the exception message after the fixed prefix, and the full
            // stack trace goes to the log.
            plugin.mainHandler.post(() -> result.error("UNAVAILABLE", "Failed to list cameras: " + e.getMessage(), null));
        }
    }

    /**
     * Absent keys get defaults: facing -1, no focal lengths, max zoom 1.0, an empty Rect for the
     * active array, and an empty size list when there is no stream configuration map or it offers
     * no sizes.
     */
    static CameraInfo readInfo(String id, CameraCharacteristics chars) {
        Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
        float[] focalLengths = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        Float maxZoom = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        Rect activeArray = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // The sizes listed are those offered for SurfaceTexture outputs.
        Size[] sizes = map != null ? map.getOutputSizes(SurfaceTexture.class) : null;
        List<Size> supportedSizes = new ArrayList<>();
        if (sizes != null) supportedSizes.addAll(List.of(sizes));
        boolean logical = false;
        int[] capabilities = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        if (capabilities != null) {
            for (int capability : capabilities) {
                // The |= keeps the flag true once any capability matches, so a later entry that
                // does not match cannot clear it.
                logical |= capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA;
            }
        }
        return new CameraInfo(id, facing != null ? facing : -1, focalLengths != null ? focalLengths : new float[0],
                maxZoom != null ? maxZoom : 1.0f, activeArray != null ? activeArray : new Rect(), supportedSizes, logical);
    }

    static Map<Object, Object> toMap(CameraInfo info) {
        List<Double> focalLengths = new ArrayList<>();
        // Float values are widened to double, which is why the test reads maxZoom back as the
        // Double 8.0.
        for (float focalLength : info.focalLengths) focalLengths.add((double) focalLength);
        List<Map<Object, Object>> sizes = new ArrayList<>();
        // supportedSizes is walked as Object and each element is cast to Size, so it must hold
        // only Size values, as readInfo supplies.
        for (Object size : info.supportedSizes) {
            sizes.add(MapsKt.mapOf(new Pair("width", ((Size) size).getWidth()),
                    new Pair("height", ((Size) size).getHeight())));
        }
        Rect area = info.activeArraySize;
        // The active array becomes a nested map of its four edges, and each size becomes a map of
        // width and height.
        return MapsKt.mapOf(
                new Pair("cameraId", info.cameraId),
                new Pair("facing", info.facing),
                new Pair("focalLengths", focalLengths),
                new Pair("maxZoom", (double) info.maxZoom),
                new Pair("activeArraySize", MapsKt.mapOf(new Pair("left", area.left),
                        new Pair("top", area.top), new Pair("right", area.right),
                        new Pair("bottom", area.bottom))),
                new Pair("supportedSizes", sizes),
                new Pair("isLogical", info.isLogical));
    }
}
