// Stand-in for the Flutter engine's texture registry: hands out SurfaceTextures that the engine
// would show in a Texture widget, each under a new id.
package io.flutter.view;

import android.graphics.SurfaceTexture;

import java.util.concurrent.atomic.AtomicLong;

public final class TextureRegistry {
    private final AtomicLong nextId = new AtomicLong();

    public SurfaceTextureEntry createSurfaceTexture() {
        return new SurfaceTextureEntry(nextId.getAndIncrement(), new SurfaceTexture(false));
    }

    /** A registered texture: the id that Dart shows and the SurfaceTexture behind it. */
    public static final class SurfaceTextureEntry {
        private final long id;
        private final SurfaceTexture texture;

        SurfaceTextureEntry(long id, SurfaceTexture texture) {
            this.id = id;
            this.texture = texture;
        }

        public long id() {
            return id;
        }

        public SurfaceTexture surfaceTexture() {
            return texture;
        }

        /** Unregisters the texture: the engine releases its SurfaceTexture. */
        public void release() {
            texture.release();
        }
    }
}
