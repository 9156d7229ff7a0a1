/*
 * Runnable that starts a recording through CameraPlugin.startRecording() and answers the Flutter
 * Result on the main handler: an ActionRunnable on success, or, after undoing the partial start,
 * an EventMessage carrying the exception.
 */
package app.camera;

import android.os.Handler;
import android.util.Log;

import actions.ActionRunnable;
import events.EventMessage;
import io.flutter.plugin.common.MethodChannel.Result;

public final class RecordingStartTask implements Runnable {
    public final CameraPlugin plugin;
    public final Camera2Controller camera;
    public final String outputPath;
    public final int width;
    public final int height;
    public final int bitrate;
    public final int frameRate;
    public final Result callback;

    public RecordingStartTask(CameraPlugin plugin, Camera2Controller camera, String outputPath, int width, int height, int bitrate, int frameRate, Result callback) {
        this.plugin = plugin;
        this.camera = camera;
        this.outputPath = outputPath;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.frameRate = frameRate;
        this.callback = callback;
    }

    @Override
    public void run() {
        Handler handler = plugin.mainHandler;
        try {
            plugin.startRecording(camera, outputPath, width, height, bitrate, frameRate);
            // Posted rather than called directly because Flutter expects Result replies on the
            // platform's main thread.
            handler.post(new ActionRunnable(callback, 3));
        } catch (Exception e) {
            Log.e("CameraPlugin", "Failed to start recording", e);
            // Releases what started before the failure (muxer, video codec, compositor and its
            // thread, the session surface); stopRecording acts only while recording is set.
            plugin.recording = true;
            plugin.stopRecording();
            // Posted only after stopRecording() has run, so the caller hears of the failure once
            // cleanup is done.
            handler.post(new EventMessage(8, callback, e));
        }
    }
}
