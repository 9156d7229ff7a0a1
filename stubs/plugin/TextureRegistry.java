// Stand-in for the Flutter engine's texture registry: hands out SurfaceTextures that the engine
// would show in a Texture widget, each under a new id.
package plugin;

import android.graphics.SurfaceTexture;

import io.flutter.embedding.engine.renderer.g_2;

import java.util.concurrent.atomic.AtomicLong;

public final class TextureRegistry {
    private final AtomicLong nextId = new AtomicLong();

    public g_2 createSurfaceTexture() {
        return new g_2(nextId.getAndIncrement(), new SurfaceTexture(false));
    }
}
