package app.camera;

import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Draws a frame with the compositor, then drains the video encoder if one is set. */
public final class FrameComposeTask implements Function0 {

    public final CameraPlugin recorder;

    public FrameComposeTask(CameraPlugin recorder) {
        this.recorder = recorder;
    }

    @Override
    public Object invoke() {
        // The encoder is drained only after this frame is drawn; a failure in either step is only
        // logged and the same result is still returned.
        try {
            recorder.compositor.drawFrame();
            VideoEncoder encoder = recorder.videoEncoder;
            if (encoder != null) {
                encoder.drainEncoder();
            }
        } catch (Exception e) {
            Log.e("CameraPlugin", "Error composing frame", e);
        }
        return Unit.INSTANCE;
    }
}
