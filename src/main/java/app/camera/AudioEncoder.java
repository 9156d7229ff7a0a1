/*
 * Takes encoded audio out of a MediaCodec and writes it to a muxer, and on stop tears down the
 * recorder, the codec and the muxer link. drainEncoder loops on dequeueOutputBuffer. It binds the
 * audio track through trackBinder the first time the output format is reported, then forwards
 * non-config buffers once a track index exists. stop() clears running, waits for recordThread,
 * releases AudioRecord and then the codec, and resets the track state so a later session binds a
 * new track.
 */
package app.camera;

import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

import androidx.annotation.NonNull;

public final class AudioEncoder {

    private static final String TAG = "AudioEncoder";

    public MediaCodec mediaCodec;
    public AudioRecord audioRecord;
    public Thread recordThread;
    /**
     * Volatile so a change made by stop() on one thread is seen by other threads without locking.
     */
    public volatile boolean running;
    public MuxerWrapper muxer;
    /**
     * Stays -1 until trackBinder returns an index; buffers drained before then are released
     * without being written.
     */
    public int trackIndex = -1;
    public TrackRegisterCallback trackBinder;
    public MediaFormat outputFormat;
    /**
     * Reused by every {@link MediaCodec#dequeueOutputBuffer} call in {@link #drainEncoder}.
     */
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * Drains pending output buffers from the encoder. Handles three
     * outcomes: empty queue (-1 from {@code dequeueOutputBuffer}), format
     * change ({@code INFO_OUTPUT_FORMAT_CHANGED}), or a regular buffer that
     * is forwarded to the muxer. Stops at the end of stream.
     */
    public final void drainEncoder(@NonNull MediaCodec encoder) {
        while (true) {
            // Waits up to 10000 microseconds (10 ms) for a buffer, and INFO_TRY_AGAIN_LATER ends
            // this drain pass.
            int index = encoder.dequeueOutputBuffer(bufferInfo, 10000L);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) break;

            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                outputFormat = encoder.getOutputFormat();
                Log.d(TAG, "Audio encoder format changed: " + outputFormat);
                // Binds only once, so a second format change keeps the existing index. The
                // binder's result is cast to Number, so any other return type throws
                // ClassCastException.
                if (trackIndex < 0 && trackBinder != null && outputFormat != null) {
                    trackIndex = ((Number) trackBinder.invoke(outputFormat)).intValue();
                    Log.d(TAG, "Deferred audio track bound: index=" + trackIndex);
                }
                continue;
            }

            // Other negative info codes carry no buffer to release, so the loop just polls again.
            if (index < 0) continue;

            ByteBuffer encodedData = encoder.getOutputBuffer(index);
            if (encodedData == null) break;

            // Codec-config buffers are not written as samples; size 0 skips the write below.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) bufferInfo.size = 0;

            if (bufferInfo.size > 0 && trackIndex >= 0) {
                // Bounds the buffer to offset..offset+size so the muxer reads only this sample's
                // bytes; for example, offset 0 and size 512 give position 0 and limit 512.
                encodedData.position(bufferInfo.offset);
                encodedData.limit(bufferInfo.offset + bufferInfo.size);
                if (muxer != null) muxer.writeSample(trackIndex, encodedData, bufferInfo);
            }

            // Every dequeued buffer is returned to the codec, written or not, or the codec would
            // run out of output buffers.
            encoder.releaseOutputBuffer(index, false);

            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.d(TAG, "EOS received from audio encoder");
                break;
            }
        }
    }

    public final void stop() {
        running = false;
        try {
            // Waits at most 2000 ms, and if the wait is interrupted, teardown continues anyway.
            if (recordThread != null) recordThread.join(2000L);
        } catch (InterruptedException ignored) {
        }
        recordThread = null;

        try {
            // The recorder and the codec each have their own try, so a failure stopping the
            // recorder still lets the codec be released.
            if (audioRecord != null) audioRecord.stop();
            if (audioRecord != null) audioRecord.release();
        } catch (Exception err) {
            Log.w(TAG, "Error stopping AudioRecord: " + err.getMessage());
        }
        audioRecord = null;

        try {
            if (mediaCodec != null) mediaCodec.stop();
            if (mediaCodec != null) mediaCodec.release();
        } catch (Exception err) {
            Log.w(TAG, "Error releasing audio encoder: " + err.getMessage());
        }
        mediaCodec = null;
        muxer = null;
        // Reset to -1 so the next format change binds a fresh track.
        trackIndex = -1;
        trackBinder = null;
        Log.i(TAG, "Audio encoder stopped");
    }
}
