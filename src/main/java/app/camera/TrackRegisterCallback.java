/*
 * Function1 adapter whose behaviour depends on kind: kinds 0 and 1 add the given MediaFormat to
 * the plugin's muxer and return the track index, differing only in the log line, while kind 2
 * resumes a stored Continuation with null and returns Unit.
 */
package app.camera;

import android.media.MediaFormat;
import android.util.Log;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

public final class TrackRegisterCallback implements Function1 {

    public final int kind;
    public final Object target;

    // kind 0 (audio), kind 1 (video)
    public TrackRegisterCallback(CameraPlugin plugin, int kind) {
        this.kind = kind;
        this.target = plugin;
    }

    // kind 2
    public TrackRegisterCallback(Continuation handler, h3.b_2 sink) {
        this.kind = 2;
        this.target = handler;
    }

    @Override
    public Object invoke(Object format) {
        // kind is fixed by the constructor used, so an instance always takes the same branch, and
        // target is cast to the type that constructor stored.
        switch (kind) {
            case 0: {
                // Audio track registration callback.
                CameraPlugin plugin = (CameraPlugin) target;
                // The index the muxer assigned to this format is returned boxed as an Integer,
                // since Function1.invoke returns Object.
                int track = plugin.muxer.addTrack((MediaFormat) format);
                Log.d("CameraPlugin", "Audio track registered: index=" + track);
                return track;
            }

            case 1: {
                // Video track registration callback.
                CameraPlugin plugin = (CameraPlugin) target;
                int track = plugin.muxer.addTrack((MediaFormat) format);
                Log.d("CameraPlugin", "Video track registered: index=" + track);
                return track;
            }

            default: {
                // Ignores the throwable and passes null to the handler.
                Continuation handler = (Continuation) target;
                handler.resumeWith(null);
                return Unit.INSTANCE;
            }
        }
    }

}
