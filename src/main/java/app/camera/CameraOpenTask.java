/*
 * Runnable that opens a camera through Camera2Controller.open() with a new CameraCallback tied to
 * the controller and plugin, posting an EventMessage to the plugin's main handler if the open
 * throws.
 */
package app.camera;

import callbacks.CameraCallback;
import events.EventMessage;

import android.util.Log;
import android.view.Surface;

public final class CameraOpenTask implements Runnable {
    public final Camera2Controller camera;
    public final String cameraId;
    public final Surface surface;
    public final int width;
    public final int height;
    public final CameraPlugin plugin;

    public CameraOpenTask(Camera2Controller camera, String cameraId, Surface surface, int width, int height, CameraPlugin plugin) {
        this.camera = camera;
        this.cameraId = cameraId;
        this.surface = surface;
        this.width = width;
        this.height = height;
        this.plugin = plugin;
    }

    @Override
    public void run() {
        try {
            camera.open(cameraId, surface, width, height, new CameraCallback(27, camera, plugin));
        } catch (Exception e) {
            Log.e("CameraPlugin", "Failed to open camera", e);
            // open() handles camera access and permission errors itself, so this path carries
            // other exceptions, such as an unknown camera id, to the main thread.
            plugin.mainHandler.post(new EventMessage(7, plugin, e));
        }
    }
}
