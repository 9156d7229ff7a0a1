/*
 * Applies the selected flash mode to a capture request, but only on cameras whose characteristics
 * report a flash unit. FlashModes.index turns the value stored in flashMode into a case index.
 * Each case then sets an auto-exposure mode together with a flash mode.
 */
package app.camera.flash;

import kotlin.Pair;
import enums.FlashModes;
import features.CameraFeature;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;

import androidx.annotation.NonNull;

/**
 * Controls flash mode.
 */
public final class FlashFeature extends CameraFeature {

    public int flashMode;

    public FlashFeature(@NonNull Pair properties) {
        super(properties);
    }

    @Override
    public final void updateBuilder(@NonNull CaptureRequest.Builder requestBuilder) {
        // A missing FLASH_INFO_AVAILABLE entry is treated like false and leaves the builder
        // untouched.
        Boolean hasFlash = ((CameraCharacteristics) properties.getFirst()).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        if (hasFlash == null || !hasFlash) {
            return;
        }

        // Cases 0 to 2 keep FLASH_MODE_OFF and let the AE mode decide firing: plain on, auto flash
        // or always flash. Case 3 keeps AE plain on and sets the torch. Any other index sets
        // nothing, so the builder keeps its previous values.
        switch (FlashModes.index(flashMode)) {
            case 0:
                requestBuilder.set(
                        CaptureRequest.CONTROL_AE_MODE,
                        CameraMetadata.CONTROL_AE_MODE_ON);
                requestBuilder.set(
                        CaptureRequest.FLASH_MODE,
                        CameraMetadata.FLASH_MODE_OFF);
                break;
            case 1:
                requestBuilder.set(
                        CaptureRequest.CONTROL_AE_MODE,
                        CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH);
                requestBuilder.set(
                        CaptureRequest.FLASH_MODE,
                        CameraMetadata.FLASH_MODE_OFF);
                break;
            case 2:
                requestBuilder.set(
                        CaptureRequest.CONTROL_AE_MODE,
                        CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                requestBuilder.set(
                        CaptureRequest.FLASH_MODE,
                        CameraMetadata.FLASH_MODE_OFF);
                break;
            case 3:
                requestBuilder.set(
                        CaptureRequest.CONTROL_AE_MODE,
                        CameraMetadata.CONTROL_AE_MODE_ON);
                requestBuilder.set(
                        CaptureRequest.FLASH_MODE,
                        CameraMetadata.FLASH_MODE_TORCH);
                break;
        }
    }
}
