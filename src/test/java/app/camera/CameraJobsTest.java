/*
 * Tests the camera method calls end to end through the CameraHost, which sends a method name with
 * alternating keys and values and returns a Reply whose kind, value and code the tests check. The
 * tests cover listing cameras, sensor orientation, opening, switching and closing a camera, zoom,
 * torch, error replies and error events, and the choice of frame-rate range. Work that finishes
 * after the reply, such as preview start and error events, is checked with awaitEvent.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;

import app.camera.example.CameraHost;
import app.camera.example.CameraHost.Reply;

import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.List;
import java.util.Map;

/** The camera jobs, driven through CameraPlugin as the host joins it. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {

    private CameraHost host;

    @Before
    public void attach() {
        host = new CameraHost();
    }

    @After
    public void detach() {
        // Some tests detach the host themselves, so detaching again is skipped once the plugin's
        // binding is gone.
        if (host.plugin.flutterBinding != null) host.detach();
    }

    private Reply call(String method, Object... keysAndValues) {
        return host.call(method, keysAndValues);
    }

    @Test
    public void getCamerasListsEachCameraAsAMap() {
        Reply reply = call("getCameras");
        List<?> cameras = (List<?>) reply.value;
        // The host provides two cameras; camera "0" faces back, is logical, zooms to 8.0, has an
        // active array whose right edge is 4000 and offers two sizes, while camera "1" is not
        // logical.
        assertEquals(2, cameras.size());
        Map<?, ?> back = (Map<?, ?>) cameras.get(0);
        assertEquals("0", back.get("cameraId"));
        assertEquals(CameraMetadata.LENS_FACING_BACK, back.get("facing"));
        assertEquals(8.0, back.get("maxZoom"));
        assertEquals(true, back.get("isLogical"));
        assertEquals(4000, ((Map<?, ?>) back.get("activeArraySize")).get("right"));
        assertEquals(2, ((List<?>) back.get("supportedSizes")).size());
        assertEquals(false, ((Map<?, ?>) cameras.get(1)).get("isLogical"));
    }

    @Test
    public void sensorOrientationOfACameraAndOfTheOpenOne() {
        // Orientation comes from the named camera when cameraId is given (270 for camera "1"),
        // from the open camera otherwise (90 for camera "0"), and is 0 with no camera open.
        assertEquals(270, call("getSensorOrientation", "cameraId", "1").value);
        assertEquals(0, call("getSensorOrientation").value);
        host.openCamera("0");
        assertEquals(90, call("getSensorOrientation").value);
        // setSensorOrientation only has to reply; no value is checked.
        assertEquals("reply", call("setSensorOrientation", "orientation", 90).kind);
    }

    @Test
    public void openCameraRepliesAtOnceThenPreviewStarts() {
        long textureId = (Long) call("getPreviewTextureId").value;
        // openCamera replies at once with the same texture id that getPreviewTextureId gave and
        // the camera's sensor orientation; preview start arrives later as an event, so it is
        // awaited.
        Map<?, ?> opened = (Map<?, ?>) call("openCamera", "cameraId", "0").value;
        assertEquals(textureId, opened.get("textureId"));
        assertEquals(90, opened.get("sensorOrientation"));
        assertTrue(host.awaitEvent("onPreviewStarted: 0"));
        assertEquals(textureId, call("getPreviewTextureId").value);
        assertEquals("reply", call("setPreviewSize", "width", 640, "height", 480).kind);
    }

    @Test
    public void switchCameraReopensOnTheOtherCamera() {
        host.openCamera("0");
        // The reply names the new camera, and once the preview event arrives the session's device
        // is camera "1".
        assertEquals(Map.of("cameraId", "1"), call("switchCamera", "cameraId", "1").value);
        assertTrue(host.awaitEvent("onPreviewStarted: 1"));
        assertEquals("1", host.plugin.cameraSession.cameraDevice.getId());
    }

    @Test
    public void closeCameraAndDetachReleaseTheCamera() {
        host.openCamera("0");
        // closeCamera drops the device, but the session stays, so the camera can be reopened.
        assertEquals("reply", call("closeCamera").kind);
        assertNull(host.plugin.cameraSession.cameraDevice);
        host.openCamera("0");
        Camera2Controller camera = host.plugin.cameraSession;
        // Detaching closes the device, stops the background thread and clears the plugin's
        // session, which is why the session is held in a local first.
        host.detach();
        assertNull(camera.cameraDevice);
        assertFalse(camera.backgroundThread != null && camera.backgroundThread.isAlive());
        assertNull(host.plugin.cameraSession);
    }

    @Test
    public void setZoomIsClampedAndAppliedAsTheCropRegion() {
        host.openCamera("0");
        // Worked example: a 2.5 ratio gives a 1600x1200 crop centred at (2000, 1500), so left is
        // 2000-800=1200 and top is 1500-600=900, matching a 4000x3000 active array.
        assertEquals(2.5, call("setZoom", "ratio", 2.5).value);
        assertEquals(new Rect(1200, 900, 2800, 2100),
                host.plugin.cameraSession.requestBuilder.get(CaptureRequest.SCALER_CROP_REGION));
        // Ratios outside the range are clamped: 100.0 becomes the 8.0 maximum, and 0.5, passed
        // under the "zoom" key, becomes the 1.0 minimum.
        assertEquals(8.0, call("setZoom", "ratio", 100.0).value);
        assertEquals(1.0, call("setZoom", "zoom", 0.5).value);
        assertEquals(Map.of("min", 1.0, "max", 8.0), call("getZoomRange").value);
    }

    @Test
    public void setTorchEnabledSetsTheFlashModeOfTheRunningRequest() {
        host.openCamera("0");
        // The reply echoes the requested state, and the running request builder's flash mode
        // switches between TORCH and OFF.
        assertEquals(true, call("setTorchEnabled", "enabled", true).value);
        assertEquals((Integer) CameraMetadata.FLASH_MODE_TORCH,
                host.plugin.cameraSession.requestBuilder.get(CaptureRequest.FLASH_MODE));
        call("setTorchEnabled", "enabled", false);
        assertEquals((Integer) CameraMetadata.FLASH_MODE_OFF,
                host.plugin.cameraSession.requestBuilder.get(CaptureRequest.FLASH_MODE));
    }

    @Test
    public void anUnknownMethodIsNotImplemented() {
        assertEquals("notImplemented", call("startZoomAnimation").kind);
    }

    @Test
    public void errorRepliesForMissingArgumentsAndAMissingPlugin() {
        // Each of these methods, called with no arguments, replies INVALID_ARGS.
        for (String method : new String[]{"openCamera", "switchCamera", "setZoom", "setTorchEnabled", "setPreviewSize"}) {
            assertEquals(method, "INVALID_ARGS", call(method).code);
        }
        // With maxZoom set to 0.5, below the 1.0 minimum, setZoom replies with the code "error"
        // instead of a clamped ratio.
        host.plugin.cameraSession.maxZoom = 0.5f;
        assertEquals("error", call("setZoom", "ratio", 2.0).code);

        host.detach();
        CameraHost.Reply reply = new CameraHost.Reply();
        for (String method : new String[]{"getCameras", "openCamera", "switchCamera", "setZoom", "getZoomRange",
                "setTorchEnabled", "startRecording", "getPreviewTextureId"}) {
            // The code is reset before each call, so a code left over from the previous method
            // cannot satisfy the assertion.
            reply.code = null;
            // After detach the calls go straight to onMethodCall, and each method replies
            // UNAVAILABLE even with a cameraId supplied.
            host.plugin.onMethodCall(new MethodCall(method, Map.of("cameraId", "0")), reply);
            assertEquals(method, "UNAVAILABLE", reply.code);
        }
    }

    @Test
    public void cameraErrorsReachDartAsOnErrorEvents() {
        // Camera "7" does not exist, so opening it fails; the failure reaches Dart as an onError
        // event rather than as an error reply.
        call("openCamera", "cameraId", "7");
        assertTrue(host.awaitEvent("onError: Failed to open camera: java.lang.IllegalArgumentException"));

        host.openCamera("0");
        Camera2Controller camera = host.plugin.cameraSession;
        CameraDevice device = camera.cameraDevice;
        // Device errors become onError events with readable text: ERROR_CAMERA_IN_USE gives
        // "Camera in use" and the unlisted code 99 gives "Unknown camera error: 99"; after such an
        // error the device is cleared.
        camera.deviceCallback.onError(device, CameraDevice.StateCallback.ERROR_CAMERA_IN_USE);
        assertTrue(host.awaitEvent("onError: Camera in use"));
        camera.deviceCallback.onError(device, 99);
        assertTrue(host.awaitEvent("onError: Unknown camera error: 99"));
        assertNull(camera.cameraDevice);
        // A failed session configuration is reported as its own onError event.
        camera.sessionCallback.onConfigureFailed(null);
        assertTrue(host.awaitEvent("onError: Session configuration failed"));
    }

    @Test
    public void fpsRangeSelectionPrefersSixtyThenThirtyToSixtyThenThirty() {
        // Selection order, as these cases show: a fixed 60 range first, then 30 to 60, then a
        // fixed 30. With none of these present the expected pick from this list is (7, 24), and
        // with no ranges at all the result falls back to (30, 30).
        assertEquals(new Range<>(60, 60), Camera2Controller.selectFpsRange(
                fpsRanges(new Range<>(15, 30), new Range<>(30, 30), new Range<>(60, 60))));
        assertEquals(new Range<>(30, 60), Camera2Controller.selectFpsRange(
                fpsRanges(new Range<>(30, 30), new Range<>(30, 60))));
        assertEquals(new Range<>(30, 30), Camera2Controller.selectFpsRange(
                fpsRanges(new Range<>(15, 30), new Range<>(30, 30))));
        assertEquals(new Range<>(7, 24), Camera2Controller.selectFpsRange(
                fpsRanges(new Range<>(7, 15), new Range<>(7, 24), new Range<>(10, 24))));
        assertEquals(new Range<>(30, 30), Camera2Controller.selectFpsRange(fpsRanges()));
    }

    @SafeVarargs
    private static CameraCharacteristics fpsRanges(Range<Integer>... ranges) {
        // Robolectric characteristics with only the frame-rate-range key set, so the selection
        // sees nothing else.
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        org.robolectric.Shadows.shadowOf(chars).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, ranges);
        return chars;
    }
}
