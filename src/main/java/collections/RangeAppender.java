package collections;

import android.hardware.camera2.params.MeteringRectangle;
import android.util.Size;

/** Base class of the sequences; holds the focus point placement. */
public abstract class RangeAppender {

    /**
     * Turns a normalised point (0..1 on each axis, as the preview shows it) into a metering
     * rectangle of a tenth of each side of the boundaries, centred on the point in the sensor's
     * frame for the device orientation (degrees), and moved inside the boundaries at the edges.
     */
    public static MeteringRectangle toRectangle(Size boundaries, Double x, Double y, int orientation) {
        double sensorX;
        double sensorY;
        switch (orientation) {
            case 90:
                sensorX = y;
                sensorY = 1 - x;
                break;
            case 180:
                sensorX = 1 - x;
                sensorY = 1 - y;
                break;
            case 270:
                sensorX = 1 - y;
                sensorY = x;
                break;
            default:
                sensorX = x;
                sensorY = y;
        }
        int width = Math.max(1, boundaries.getWidth() / 10);
        int height = Math.max(1, boundaries.getHeight() / 10);
        int left = (int) Math.round(sensorX * boundaries.getWidth()) - width / 2;
        int top = (int) Math.round(sensorY * boundaries.getHeight()) - height / 2;
        left = Math.max(0, Math.min(left, boundaries.getWidth() - width));
        top = Math.max(0, Math.min(top, boundaries.getHeight() - height));
        return new MeteringRectangle(left, top, width, height, MeteringRectangle.METERING_WEIGHT_MAX);
    }
}
