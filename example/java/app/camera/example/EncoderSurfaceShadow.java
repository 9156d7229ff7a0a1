// Device stand-in: an encoder's input surface. Robolectric's MediaCodec gives none
// (createInputSurface returns null); this gives a Surface on a SurfaceTexture of its own, as a
// device's encoder does.
package app.camera.example;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class EncoderSurfaceShadow extends ShadowMediaCodec {

    @Implementation
    protected Surface createInputSurface() {
        return new Surface(new SurfaceTexture(false));
    }
}
