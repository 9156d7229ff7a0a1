package app.camera;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * The H.264 encoder fed through its input surface. CameraPlugin configures and starts the codec;
 * this drains it into the muxer, binding the video track on the first format change.
 */
public final class VideoEncoder {

    private static final String TAG = "VideoEncoder";

    public final int width;
    public final int height;
    public final int bitrate;
    public final int fps;

    public MediaCodec codec;
    public Surface inputSurface;
    public volatile boolean running;
    public MuxerWrapper muxer;
    /** -1 until the track is bound. */
    public int trackIndex = -1;
    public TrackRegisterCallback trackCallback;
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public VideoEncoder(int width, int height, int bitrate, int fps) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.fps = fps;
    }

    /** Writes what the codec has encoded to the muxer, until it has no more or the stream ends. */
    public synchronized void drainEncoder() {
        MediaCodec encoder = codec;
        if (encoder == null) return;
        while (true) {
            int index = encoder.dequeueOutputBuffer(bufferInfo, 10000L);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) return;
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = encoder.getOutputFormat();
                if (trackIndex < 0 && trackCallback != null) {
                    trackIndex = ((Number) trackCallback.invoke(format)).intValue();
                    Log.d(TAG, "Deferred video track bound: index=" + trackIndex);
                }
                continue;
            }
            if (index < 0) continue;
            ByteBuffer data = encoder.getOutputBuffer(index);
            boolean config = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            if (data != null && !config && bufferInfo.size > 0 && trackIndex >= 0 && muxer != null) {
                data.position(bufferInfo.offset);
                data.limit(bufferInfo.offset + bufferInfo.size);
                muxer.writeSample(trackIndex, data, bufferInfo);
            }
            encoder.releaseOutputBuffer(index, false);
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
        }
    }

    /** Ends the stream, drains what is left, then releases the codec and its input surface. */
    public synchronized void stop() {
        running = false;
        try {
            if (codec != null) {
                codec.signalEndOfInputStream();
                drainEncoder();
                codec.stop();
                codec.release();
            }
        } catch (Exception e) {
            Log.w(TAG, "Error releasing video encoder: " + e.getMessage());
        }
        codec = null;
        if (inputSurface != null) inputSurface.release();
        inputSurface = null;
        muxer = null;
        trackIndex = -1;
        Log.i(TAG, "Video encoder stopped");
    }
}
