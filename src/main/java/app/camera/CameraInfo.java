/*
 * Holds one camera's id, lens facing, focal lengths, maximum zoom, active pixel array bounds,
 * supported sizes and logical-camera flag, all set once in the constructor. Two instances are
 * equal whenever their ids match, even if every other field differs. As a result, sets and map
 * keys hold one entry per camera id.
 */
package app.camera;

import android.graphics.Rect;

import java.util.Arrays;
import java.util.List;

import androidx.annotation.NonNull;

/**
 * Immutable data carrier describing a single camera. Equality and hash code
 * are based on {@code cameraId} only.
 */
public final class CameraInfo {

    public final String cameraId;

    public final int facing;

    public final float[] focalLengths;

    public final float maxZoom;

    @NonNull
    public final Rect activeArraySize;

    @NonNull
    public final List supportedSizes;

    public final boolean isLogical;

    public CameraInfo(@NonNull String cameraId, int facing, @NonNull float[] focalLengths, float maxZoom, @NonNull Rect activeArraySize, @NonNull List supportedSizes, boolean isLogical) {
        this.cameraId = cameraId;
        this.facing = facing;
        this.focalLengths = focalLengths;
        this.maxZoom = maxZoom;
        this.activeArraySize = activeArraySize;
        this.supportedSizes = supportedSizes;
        this.isLogical = isLogical;
    }

    @Override
    public boolean equals(Object o) {
        // cameraId is the unique key
        if (this == o) return true;
        if (!(o instanceof CameraInfo)) return false;
        return cameraId.equals(((CameraInfo) o).cameraId);
    }

    @Override
    public int hashCode() {
        return cameraId.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        // Arrays.toString prints the focal length values; concatenating the array directly would
        // print only its type and identity hash.
        return "CameraInfo(cameraId=" + cameraId + ", facing=" + facing + ", "
                + "focalLengths=" + Arrays.toString(focalLengths) + ", maxZoom=" + maxZoom + ", activeArraySize=" + activeArraySize + ", "
                + "supportedSizes=" + supportedSizes + ", isLogical=" + isLogical
                + ")";
    }
}
