// Stand-in for the Flutter engine's texture entry: `a` is the texture id that Dart shows, `b`
// hands out the SurfaceTexture behind it.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;

public final class g_2 {
    public final long a;
    public final Texture b;

    public g_2(long id, SurfaceTexture texture) {
        a = id;
        b = new Texture(texture);
    }

    /** Unregisters the texture: the engine releases its SurfaceTexture. */
    public void release() {
        b.texture.release();
    }

    public static final class Texture {
        private final SurfaceTexture texture;

        Texture(SurfaceTexture texture) {
            this.texture = texture;
        }

        public SurfaceTexture surfaceTexture() {
            return texture;
        }
    }
}
