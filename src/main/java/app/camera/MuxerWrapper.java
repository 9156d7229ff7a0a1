package app.camera;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * MuxerWrapper — wraps MediaMuxer with a CountDownLatch so sample writes
 * wait until both encoders have added their tracks and the muxer has started.
 *
 * Lifecycle:
 *  1. Create muxer
 *  2. Each encoder calls addTrack(format) when its output format is ready
 *  3. {@link #stop()} finalises the file
 */
public final class MuxerWrapper {

    private static final String TAG = "MediaMuxerWrapper";

    public final MediaMuxer   mediaMuxer;
    public final AtomicBoolean started    = new AtomicBoolean(false);

    public final AtomicBoolean stopped    = new AtomicBoolean(false);

    public final String outputPath;

    /**
     * Counted down once, when the muxer starts; writeSample blocks on it until then.
     */
    public final java.util.concurrent.CountDownLatch startLatch = new java.util.concurrent.CountDownLatch(1);
    public volatile int trackCount = 0;
    /**
     * One video and one audio track. The muxer does not start until both are added, so if one
     * encoder never reports a format, no samples are written.
     */
    private static final int EXPECTED_TRACKS = 2;

    /**
     * @param outputPath absolute path for the output .mp4 file
     * @throws IOException if the muxer cannot be created
     */
    public MuxerWrapper(@NonNull String outputPath) throws IOException {
        this.outputPath  = outputPath;
        this.mediaMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /** Called by each encoder when its MediaFormat is available; starts the muxer once both tracks are added. */
    public synchronized int addTrack(@NonNull MediaFormat format) {
        if (stopped.get()) {
            throw new IllegalStateException("Muxer already stopped");
        }

        // MediaMuxer accepts tracks only before start().
        int trackIndex = mediaMuxer.addTrack(format);
        trackCount++;
        Log.d(TAG, "Track " + trackCount + "/" + EXPECTED_TRACKS + " added (index=" + trackIndex + ")");

        // compareAndSet makes start() and countDown run at most once.
        if (trackCount >= EXPECTED_TRACKS && started.compareAndSet(false, true)) {
            mediaMuxer.start();
            startLatch.countDown();
            Log.i(TAG, "Muxer started — " + trackCount + " tracks registered");
        }
        return trackIndex;
    }

    /** Stops and releases the muxer; later calls do nothing. */
    public synchronized void stop() {
        // Only the first call does any work.
        if (!stopped.compareAndSet(false, true)) return;
        try {
            // A muxer that never started is not stopped, since MediaMuxer.stop throws on an
            // unstarted muxer.
            if (started.get()) {
                mediaMuxer.stop();
                Log.i(TAG, "Muxer stopped — file finalised: " + outputPath);
            }
        } catch (Exception e) {
            Log.w(TAG, "Error stopping muxer: " + e.getMessage());
        }
        try {
            // Release always runs; its failures are ignored.
            mediaMuxer.release();
        } catch (Exception ignored) {}
    }

    /** Writes sample data, waiting for the muxer to start first. */
    public void writeSample(int trackIndex, @NonNull ByteBuffer buffer, @NonNull MediaCodec.BufferInfo info) {
        // Samples arriving after stop are dropped silently.
        if (stopped.get()) return;

        // Wait for muxer to start (up to 5 seconds)
        if (!started.get()) {
            try {
                // After 5 s the sample is dropped; each waiting call waits its own 5 s.
                if (!startLatch.await(5, java.util.concurrent.TimeUnit.SECONDS)) {
                    Log.w(TAG, "Timed out waiting for muxer to start");
                    return;
                }
            } catch (InterruptedException e) {
                // When interrupted, the sample is dropped.
                return;
            }
        }

        try {
            mediaMuxer.writeSampleData(trackIndex, buffer, info);
        } catch (IllegalStateException e) {
            // Write failures after stop are swallowed, since stop can run while a write is in
            // progress; earlier failures are rethrown to the encoder.
            if (!stopped.get()) {
                Log.e(TAG, "writeSampleData failed: " + e.getMessage());
                throw e;
            }
        }
    }

}
