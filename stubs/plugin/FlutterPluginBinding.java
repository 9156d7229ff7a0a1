// Stand-in for the Flutter engine's plugin binding: what the engine hands a plugin on attach.
package plugin;

import android.content.Context;

public final class FlutterPluginBinding {
    public final Context applicationContext;
    public final BinaryMessenger binaryMessenger;
    public final TextureRegistry textureRegistry;

    public FlutterPluginBinding(Context applicationContext, BinaryMessenger binaryMessenger,
                                TextureRegistry textureRegistry) {
        this.applicationContext = applicationContext;
        this.binaryMessenger = binaryMessenger;
        this.textureRegistry = textureRegistry;
    }
}
