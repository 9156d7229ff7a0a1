package callbacks;

import app.camera.Camera2Controller;
import app.camera.CameraPlugin;

import io.flutter.plugin.common.MethodChannel;

/**
 * The camera's listener for the plugin: each call reaches the Dart side as an event, sent on the
 * plugin's channel from its main handler.
 */
public final class CameraCallback {
    public final int kind;
    public final Camera2Controller camera;
    public final CameraPlugin plugin;

    public CameraCallback(int kind, Camera2Controller camera, CameraPlugin plugin) {
        this.kind = kind;
        this.camera = camera;
        this.plugin = plugin;
    }

    public void onPreviewStarted(String cameraId) {
        send(plugin, "onPreviewStarted", cameraId);
    }

    public void onError(String message) {
        send(plugin, "onError", message);
    }

    /** Posts an event to the plugin's main handler; it is dropped once the plugin is detached. */
    public static void send(CameraPlugin plugin, String event, Object arguments) {
        plugin.mainHandler.post(() -> {
            MethodChannel channel = plugin.methodChannel;
            if (channel != null) channel.invokeMethod(event, arguments);
        });
    }
}
