package events;

import app.camera.CameraPlugin;

import callbacks.CameraCallback;

import io.flutter.plugin.common.MethodChannel.Result;

/**
 * Work handed to another thread or to the main handler:
 * kind 6 stops the recording and replies its path on the main handler;
 * kind 7 sends an onError event for a camera that failed to open;
 * kind 8 replies the error of a recording that failed to start.
 */
public final class EventMessage implements Runnable {
    public final int kind;
    public final CameraPlugin plugin;
    public final Result result;
    public final Exception error;

    // kind 6
    public EventMessage(int kind, CameraPlugin plugin, Result result) {
        this(kind, plugin, result, null);
    }

    // kind 7
    public EventMessage(int kind, CameraPlugin plugin, Exception error) {
        this(kind, plugin, null, error);
    }

    // kind 8
    public EventMessage(int kind, Result result, Exception error) {
        this(kind, null, result, error);
    }

    private EventMessage(int kind, CameraPlugin plugin, Result result, Exception error) {
        this.kind = kind;
        this.plugin = plugin;
        this.result = result;
        this.error = error;
    }

    @Override
    public void run() {
        switch (kind) {
            case 6: {
                String path = plugin.stopRecording();
                plugin.mainHandler.post(() -> result.success(path));
                break;
            }
            case 7:
                CameraCallback.send(plugin, "onError", "Failed to open camera: " + error);
                break;
            case 8:
                result.error("RECORDING_ERROR", error.getMessage(), null);
                break;
        }
    }
}
