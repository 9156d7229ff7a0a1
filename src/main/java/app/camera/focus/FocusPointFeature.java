/*
 * Turns a focus point into an autofocus metering region and writes it into capture requests.
 * updateFocusPoint must run after previewSize is set; it converts focusPoint into meteringRegion
 * through RangeAppender.toRectangle, using the preview size and the device orientation.
 * updateBuilder then sets CONTROL_AF_REGIONS from that region when the camera supports at least
 * one AF region.
 */
package app.camera.focus;

import collections.RangeAppender;
import kotlin.Pair;
import features.CameraFeature;
import settings.CameraSettings;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Size;

import androidx.annotation.NonNull;

/**
 * Controls the focus point (normalized coordinates) and the autofocus region.
 */
public final class FocusPointFeature extends CameraFeature {

    public final CameraSettings settings;

    public MeteringRectangle meteringRegion;
    public Size previewSize;
    public Pair focusPoint;

    public FocusPointFeature(
            @NonNull Pair properties,
            @NonNull CameraSettings settings) {
        super(properties);
        this.settings = settings;
    }

    @Override
    public final void updateBuilder(@NonNull CaptureRequest.Builder requestBuilder) {
        Integer maxRegions = ((CameraCharacteristics) properties.getFirst()).get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        // When AF regions are unsupported (null or 0), the request is left as is; otherwise a null
        // region clears CONTROL_AF_REGIONS.
        if (maxRegions != null && maxRegions > 0) {
            MeteringRectangle region = meteringRegion;
            requestBuilder.set(
                    CaptureRequest.CONTROL_AF_REGIONS,
                    region == null ? null : new MeteringRectangle[]{region});
        }
    }

    public final void updateFocusPoint() {
        Size cameraBoundaries = previewSize;
        if (cameraBoundaries == null) {
            throw new AssertionError(
                    "The cameraBoundaries should be set (using `FocusPointFeature.setCameraBoundaries(Size)`) " +
                            "before updating the focus point.");
        }

        Pair focus = focusPoint;
        // A null focus point clears the region, so the next updateBuilder clears the AF regions.
        if (focus == null) {
            meteringRegion = null;
            return;
        }

        int rotation = settings.rotation;
        // A settings rotation of 0 falls back to the device's default rotation; any other value is
        // used as is.
        int deviceOrientation = rotation == 0
                ? settings.device.defaultRotation
                : rotation;
        // The pair's elements are cast to Double, so a pair holding other number types throws
        // ClassCastException.
        meteringRegion = RangeAppender.toRectangle(
                cameraBoundaries,
                (Double) focus.getFirst(),
                (Double) focusPoint.getSecond(),
                deviceOrientation);
    }
}
