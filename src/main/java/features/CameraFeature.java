package features;

import android.hardware.camera2.CaptureRequest;

import androidx.annotation.NonNull;

import pairs.KeyValuePair;

/**
 * Base of the camera features. {@code properties.first} is the camera's CameraCharacteristics.
 */
public abstract class CameraFeature {

    public final KeyValuePair properties;

    protected CameraFeature(@NonNull KeyValuePair _properties) {
        properties = _properties;
    }

    /** Writes this feature's settings into a capture request. */
    public abstract void updateBuilder(@NonNull CaptureRequest.Builder requestBuilder);
}
