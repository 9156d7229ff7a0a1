/*
 * Tests FlashFeature and FocusPointFeature against camera "0" and camera "1" of the host, each
 * test starting with camera "0" open. Each feature is built from a Pair whose first element is the
 * camera's CameraCharacteristics, and it writes its settings into a fresh preview request through
 * updateBuilder. The tests also check the focus-point geometry directly through
 * RangeAppender.toRectangle, with worked coordinates for each orientation and for points at the
 * edges.
 */
package app.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Size;

import app.camera.example.CameraHost;
import app.camera.flash.FlashFeature;
import app.camera.focus.FocusPointFeature;

import collections.RangeAppender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kotlin.Pair;

import settings.CameraSettings;

/** FlashFeature and FocusPointFeature as a caller uses them, on the host's cameras. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    private CameraHost host;

    @Before
    public void openCamera() {
        host = new CameraHost();
        // Camera "0" is opened first because builder() creates requests from the open device.
        host.openCamera("0");
    }

    @After
    public void detach() {
        host.detach();
    }

    private Pair properties(String cameraId) throws Exception {
        CameraManager manager = (CameraManager) host.binding.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
        // Only the first element is set, which is the one the features read as
        // CameraCharacteristics; the second is left null.
        return new Pair(manager.getCameraCharacteristics(cameraId), null);
    }

    private CaptureRequest.Builder builder() throws Exception {
        // A new request for each case, so a setting written in one case cannot carry into the
        // next.
        return host.plugin.cameraSession.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
    }

    @Test
    public void flashFeatureSetsAeAndFlashModesOnACameraWithAFlash() throws Exception {
        // Rows are indexed by flash mode (off 0, auto 1, always 2, torch 3) as AE mode and flash
        // mode; torch keeps AE plainly on and sets flash to TORCH, while every other mode sets
        // flash OFF and puts the flash choice in the AE mode.
        int[][] expected = {
                {CameraMetadata.CONTROL_AE_MODE_ON, CameraMetadata.FLASH_MODE_OFF},
                {CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH, CameraMetadata.FLASH_MODE_OFF},
                {CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH, CameraMetadata.FLASH_MODE_OFF},
                {CameraMetadata.CONTROL_AE_MODE_ON, CameraMetadata.FLASH_MODE_TORCH},
        };
        FlashFeature flash = new FlashFeature(properties("0"));
        for (int mode = 0; mode < expected.length; mode++) {
            CaptureRequest.Builder builder = builder();
            flash.flashMode = mode;
            flash.updateBuilder(builder);
            assertEquals("mode " + mode, expected[mode][0], (int) builder.get(CaptureRequest.CONTROL_AE_MODE));
            assertEquals("mode " + mode, expected[mode][1], (int) builder.get(CaptureRequest.FLASH_MODE));
        }

        FlashFeature unknownMode = new FlashFeature(properties("0"));
        // Mode 4 is outside 0 to 3, so FlashModes.index gives -1, which matches no case.
        unknownMode.flashMode = 4;
        FlashFeature noFlash = new FlashFeature(properties("1"));
        noFlash.flashMode = 3;
        for (FlashFeature untouched : new FlashFeature[]{unknownMode, noFlash}) {
            CaptureRequest.Builder builder = builder();
            // FLASH_MODE_SINGLE is preset so the assertion can show that updateBuilder wrote
            // nothing, both for the unknown mode and for camera "1" with the torch mode.
            builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_SINGLE);
            untouched.updateBuilder(builder);
            assertEquals(CameraMetadata.FLASH_MODE_SINGLE, (int) builder.get(CaptureRequest.FLASH_MODE));
        }
    }

    @Test
    public void focusPointFeatureSetsTheAfRegionFromTheFocusPoint() throws Exception {
        CameraSettings settings = new CameraSettings();
        settings.device.defaultRotation = 90;
        FocusPointFeature focus = new FocusPointFeature(properties("0"), settings);
        focus.focusPoint = new Pair(0.2, 0.4);
        try {
            // Without a preview size, updateFocusPoint is expected to throw an AssertionError.
            focus.updateFocusPoint();
            fail("no preview size");
        } catch (AssertionError expected) {
        }

        // Worked example: settings.rotation stays 0, so the default rotation of 90 applies, and
        // point (0.2, 0.4) on a 1000x500 preview gives a 100x50 region at (350, 375), the same
        // rectangle toRectangle gives for orientation 90.
        focus.previewSize = new Size(1000, 500);
        focus.updateFocusPoint();
        CaptureRequest.Builder builder = builder();
        focus.updateBuilder(builder);
        MeteringRectangle region = new MeteringRectangle(350, 375, 100, 50, MeteringRectangle.METERING_WEIGHT_MAX);
        assertArrayEquals(new MeteringRectangle[]{region}, builder.get(CaptureRequest.CONTROL_AF_REGIONS));

        // Clearing the focus point and recomputing removes the AF regions from the request.
        focus.focusPoint = null;
        focus.updateFocusPoint();
        focus.updateBuilder(builder);
        assertNull(builder.get(CaptureRequest.CONTROL_AF_REGIONS));

        FocusPointFeature noRegions = new FocusPointFeature(properties("1"), settings);
        // Even with a region already set, the feature on camera "1" writes no AF regions.
        noRegions.meteringRegion = region;
        builder = builder();
        noRegions.updateBuilder(builder);
        assertNull(builder.get(CaptureRequest.CONTROL_AF_REGIONS));
    }

    @Test
    public void toRectanglePlacesThePointForEachOrientationAndKeepsItInside() {
        Size bounds = new Size(1000, 500);
        // Each region is a tenth of each side, 100x50, centred on the rotated point: at 0 the
        // centre is (0.2x1000, 0.4x500) = (200, 200), giving (150, 175); at 90 it is (0.4x1000,
        // 0.8x500) = (400, 400), giving (350, 375).
        int[][] leftTopByOrientation = {{0, 150, 175}, {90, 350, 375}, {180, 750, 275}, {270, 550, 75}};
        for (int[] expected : leftTopByOrientation) {
            MeteringRectangle region = RangeAppender.toRectangle(bounds, 0.2, 0.4, expected[0]);
            assertEquals("orientation " + expected[0], new MeteringRectangle(expected[1], expected[2], 100, 50,
                    MeteringRectangle.METERING_WEIGHT_MAX), region);
        }
        // A centre at (0, 0) would put the left top at (-50, -25), so the region is moved inside
        // to (0, 0).
        assertEquals(new MeteringRectangle(0, 0, 100, 50, MeteringRectangle.METERING_WEIGHT_MAX),
                RangeAppender.toRectangle(bounds, 0.0, 0.0, 0));
        // At (1, 1) the centre is (1000, 500), so the region is pulled back to (900, 450) to end
        // at the edge.
        assertEquals(new MeteringRectangle(900, 450, 100, 50, MeteringRectangle.METERING_WEIGHT_MAX),
                RangeAppender.toRectangle(bounds, 1.0, 1.0, 0));
    }
}
