/*
 * Adapts SurfaceTexture frame-available callbacks into FrameComposeTask calls, which run on the
 * handler thread the listener was registered with.
 */
package app.camera;

import android.graphics.SurfaceTexture;

/** Forwards SurfaceTexture frame callbacks to a FrameComposeTask. */
public final class FrameAvailableRelay implements SurfaceTexture.OnFrameAvailableListener {
    public final FrameComposeTask target;

    public FrameAvailableRelay(FrameComposeTask target) {
        this.target = target;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        target.invoke();
    }
}
