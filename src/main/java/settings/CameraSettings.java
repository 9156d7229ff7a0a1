package settings;

/** The orientation settings a feature reads. */
public final class CameraSettings {

    /** The device orientation in degrees; 0 means the device's default rotation applies. */
    public int rotation;

    public final Device device = new Device();

    public static final class Device {
        /** The device's natural orientation in degrees. */
        public int defaultRotation;
    }
}
