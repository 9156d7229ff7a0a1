// Device stand-in: a camera that sends frames. Robolectric's capture session sends none; this one,
// while a repeating request runs, draws a frame on each of the request's target surfaces about 30
// times a second, which fires each target SurfaceTexture's onFrameAvailable, as a camera does.
package app.camera.example;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class FrameSessionShadow extends ShadowCameraCaptureSessionImpl {

    private volatile CaptureRequest repeating;
    private Thread frames;

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                      Handler handler) throws CameraAccessException {
        repeating = request;
        synchronized (this) {
            if (frames == null) {
                frames = new Thread(this::sendFrames, "Camera-Frames");
                frames.setDaemon(true);
                frames.start();
            }
        }
        return super.setRepeatingRequest(request, callback, handler);
    }

    @Implementation
    @Override
    protected void close() {
        repeating = null;
        super.close();
    }

    private void sendFrames() {
        CaptureRequest request;
        while ((request = repeating) != null) {
            for (Surface target : request.getTargets()) {
                try {
                    target.unlockCanvasAndPost(target.lockCanvas(null));
                } catch (RuntimeException released) {
                    // A target released or drawn on elsewhere skips this frame.
                }
            }
            try {
                Thread.sleep(33);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
