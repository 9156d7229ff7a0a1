package features;

import android.hardware.camera2.CaptureRequest;

import androidx.annotation.NonNull;

import kotlin.Pair;

/**
 * Base of the camera features. {@code properties.getFirst()} is the camera's CameraCharacteristics.
 */
public abstract class CameraFeature {

    public final Pair properties;

    protected CameraFeature(@NonNull Pair properties) {
        this.properties = properties;
    }

    /** Writes this feature's settings into a capture request. */
    public abstract void updateBuilder(@NonNull CaptureRequest.Builder requestBuilder);
}
