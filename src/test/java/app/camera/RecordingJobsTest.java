/*
 * Tests recording through the plugin: starting feeds the camera into the compositor and both
 * encoders, stopping finishes the file and replies its path, overlays are set, replaced and
 * cleared, failed starts release what they created, and detaching finishes a running recording.
 * Lower-level tests check the rules the jobs rely on: the muxer starts only once both tracks are
 * added and stops only once, and an encoder drain binds its track once and writes only sample
 * data. Each test records into its own temporary folder with camera "0" open.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;

import app.camera.example.CameraHost;
import app.camera.example.CameraHost.Reply;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.ByteBuffer;

/** The recording jobs through CameraPlugin, and the muxer and encoder rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobsTest {

    /** A 2x2 PNG. */
    private static final byte[] PNG = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 2,
            0, 0, 0, 2, 8, 6, 0, 0, 0, 114, -74, 13, 36, 0, 0, 0, 17, 73, 68, 65, 84, 120, -100, 99, -8, -49, -64,
            -48, 0, -62, 12, 48, 6, 0, 56, -24, 5, -3, 17, 51, 48, -55, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

    /**
     * Gives each test its own folder, so output files never collide between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CameraHost host;
    private String path;

    @Before
    public void openCamera() {
        host = new CameraHost();
        host.openCamera("0");
        path = new File(folder.getRoot(), "clip.mp4").getPath();
    }

    @After
    public void detach() {
        // One test detaches while recording, so detaching again is skipped once the binding is
        // gone.
        if (host.plugin.flutterBinding != null) host.detach();
    }

    private void startRecording() {
        // The reply comes before the muxer starts, because the muxer waits for both encoders'
        // tracks, so the start is awaited.
        assertEquals("reply", host.call("startRecording", "outputPath", path, "width", 640, "height", 480).kind);
        MuxerWrapper muxer = host.plugin.muxer;
        assertTrue(host.await(() -> muxer.started.get()));
    }

    @Test
    public void startRecordingFeedsTheCompositorAndBothEncoders() {
        startRecording();
        CameraPlugin plugin = host.plugin;
        assertTrue(plugin.recording);
        // The compositor's input surface must be both a recording surface of the session and a
        // target of the running request.
        assertTrue(plugin.cameraSession.recordingSurfaces.contains(plugin.compositor.inputSurface));
        assertTrue(plugin.cameraSession.requestBuilder.build().containsTarget(plugin.compositor.inputSurface));
        // Each encoder holds a bound track index once the muxer has started.
        assertTrue(plugin.videoEncoder.trackIndex >= 0);
        assertTrue(plugin.audioEncoder.trackIndex >= 0);
        // A second start while recording is refused with ALREADY_RECORDING.
        assertEquals("ALREADY_RECORDING", host.call("startRecording", "outputPath", path).code);
    }

    @Test
    public void stopRecordingRepliesThePathOfTheFinishedFile() {
        startRecording();
        // Bytes are awaited before stopping so the file has content to finish.
        assertTrue(host.await(() -> new File(path).length() > 0));
        MuxerWrapper muxer = host.plugin.muxer;
        // Stopping replies the output path, stops the muxer and tears the pipeline down: recording
        // is off, the session has no recording surfaces and the compositor is gone.
        assertEquals(path, host.call("stopRecording").value);
        assertTrue(muxer.stopped.get());
        assertFalse(host.plugin.recording);
        assertTrue(host.plugin.cameraSession.recordingSurfaces.isEmpty());
        assertNull(host.plugin.compositor);
        // A second stop has nothing to stop and replies NOT_RECORDING.
        assertEquals("NOT_RECORDING", host.call("stopRecording").code);
    }

    @Test
    public void updateOverlaySetsReplacesAndClearsTheCompositorsOverlay() {
        // An overlay sent before any recording still gets a normal reply.
        assertEquals("reply", host.call("updateOverlay", "pngBytes", PNG).kind);
        startRecording();
        GlCompositor compositor = host.plugin.compositor;

        assertEquals("reply", host.call("updateOverlay", "pngBytes", PNG).kind);
        // The decoded bitmap is stored at once, 2 pixels wide for the 2x2 test image, while
        // hasOverlay is set later and has to be awaited.
        Bitmap first = compositor.overlay;
        assertEquals(2, first.getWidth());
        assertTrue(host.await(() -> compositor.hasOverlay));

        // The image may also come under the "imageBytes" key, and each update replaces the bitmap
        // with a new one.
        assertEquals("reply", host.call("updateOverlay", "imageBytes", PNG).kind);
        assertTrue(compositor.overlay != first);
        Bitmap second = compositor.overlay;
        // Bytes that do not decode reply DECODE_ERROR and keep the previous overlay.
        assertEquals("DECODE_ERROR", host.call("updateOverlay", "pngBytes", new byte[]{1, 2, 3}).code);
        assertSame(second, compositor.overlay);

        // An empty byte array clears the overlay.
        assertEquals("reply", host.call("updateOverlay", "pngBytes", new byte[0]).kind);
        assertNull(compositor.overlay);
        assertFalse(compositor.hasOverlay);
    }

    /** A microphone that another app holds: starting capture throws, as AudioRecord does on a device. */
    @Implements(AudioRecord.class)
    public static class MicrophoneInUseShadow {
        @Implementation
        protected void startRecording() {
            // The exception text matches the one AudioRecord throws, so the plugin sees the same
            // failure as on a device.
            throw new IllegalStateException("startRecording() called on an uninitialized AudioRecord.");
        }
    }

    @Test
    @Config(shadows = MicrophoneInUseShadow.class)
    public void startRecordingErrors() {
        // Without an outputPath the call replies INVALID_ARGS before anything is created.
        assertEquals("INVALID_ARGS", host.call("startRecording").code);
        // An output path inside a folder that does not exist makes the start fail with
        // RECORDING_ERROR and a message, and recording stays off.
        Reply failed = host.call("startRecording", "outputPath", folder.getRoot() + "/missing/clip.mp4");
        assertEquals("RECORDING_ERROR", failed.code);
        assertNotNull(failed.message);
        assertFalse(host.plugin.recording);

        // The microphone fails after the muxer, video codec and compositor started: all are released.
        assertEquals("RECORDING_ERROR", host.call("startRecording", "outputPath", path).code);
        assertFalse(host.plugin.recording);
        assertTrue(host.plugin.cameraSession.recordingSurfaces.isEmpty());
        assertNull(host.plugin.compositor);
        assertNull(host.plugin.compositorThread);
        assertNull(host.plugin.videoEncoder);
        assertNull(host.plugin.muxer);
    }

    @Test
    public void detachingWhileRecordingFinishesTheFile() {
        startRecording();
        MuxerWrapper muxer = host.plugin.muxer;
        Camera2Controller camera = host.plugin.cameraSession;
        // Detaching mid-recording stops the muxer, leaves the file on disk and closes the camera.
        host.detach();
        assertTrue(muxer.stopped.get());
        assertTrue(new File(path).exists());
        assertNull(camera.cameraDevice);
    }

    @Test
    public void muxerStartsOnceBothTracksAreAddedAndStopsOnce() throws Exception {
        MuxerWrapper muxer = new MuxerWrapper(path);
        // After only the video track the muxer has not started; the audio track makes two and
        // starts it.
        muxer.addTrack(MediaFormat.createVideoFormat("video/avc", 640, 480));
        assertFalse(muxer.started.get());
        muxer.addTrack(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2));
        assertTrue(muxer.started.get());
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // One 4-byte sample at time 0 with no flags.
        info.set(0, 4, 0, 0);
        muxer.writeSample(0, ByteBuffer.wrap(new byte[4]), info);
        muxer.stop();
        // The second stop does nothing, and the write after stop is dropped, so the file holds
        // only the 4 bytes written before it.
        muxer.stop();
        muxer.writeSample(0, ByteBuffer.wrap(new byte[4]), info);
        assertEquals(4, new File(path).length());
        try {
            // Adding a track after stop throws IllegalStateException.
            muxer.addTrack(MediaFormat.createVideoFormat("video/avc", 640, 480));
            fail("a track added after stop");
        } catch (IllegalStateException expected) {
        }
    }

    /** A started AAC codec holding a codec-config buffer, a 200-byte sample, then a 50-byte end of stream. */
    private static MediaCodec codecWithSamples() throws Exception {
        // Three input buffers are queued in order: a 100-byte codec-config buffer, a 200-byte
        // sample and a 50-byte end-of-stream buffer.
        MediaCodec codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
        codec.configure(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), null, null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        queue(codec, 100, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        queue(codec, 200, 0);
        queue(codec, 50, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        return codec;
    }

    private static void queue(MediaCodec codec, int size, int flags) {
        // Waits up to 10,000 microseconds for a free input buffer.
        int index = codec.dequeueInputBuffer(10_000);
        codec.getInputBuffer(index).put(new byte[size]);
        codec.queueInputBuffer(index, 0, size, 0, flags);
    }

    /** A muxer that already has the other track, so binding one more starts it. */
    private MuxerWrapper muxerAwaitingOneTrack(CameraPlugin plugin) throws Exception {
        plugin.muxer = new MuxerWrapper(path);
        // With the video track already added, binding the encoder's track starts the muxer.
        plugin.muxer.addTrack(MediaFormat.createVideoFormat("video/avc", 640, 480));
        return plugin.muxer;
    }

    @Test
    public void audioDrainBindsItsTrackOnceAndWritesOnlySamplesUntilTheEnd() throws Exception {
        AudioEncoder unbound = new AudioEncoder();
        // With no muxer set, the drain leaves the track unbound at -1.
        unbound.drainEncoder(codecWithSamples());
        assertEquals(-1, unbound.trackIndex);

        MuxerWrapper muxer = muxerAwaitingOneTrack(host.plugin);
        AudioEncoder audio = new AudioEncoder();
        audio.muxer = muxer;
        audio.trackBinder = new TrackRegisterCallback(host.plugin, 0);
        MediaCodec codec = codecWithSamples();
        // Draining twice binds the track only once: it gets index 1 and the muxer holds 2 tracks.
        audio.drainEncoder(codec);
        audio.drainEncoder(codec);
        assertEquals(1, audio.trackIndex);
        assertEquals(2, muxer.trackCount);
        muxer.stop();
        // Worked number: 200 + 50 = 250 bytes, the sample and the end-of-stream buffer, while the
        // 100-byte codec-config buffer is not written.
        assertEquals(250, new File(path).length());
    }

    @Test
    public void videoDrainBindsItsTrackAndStopReleasesTheCodecAndSurface() throws Exception {
        MuxerWrapper muxer = muxerAwaitingOneTrack(host.plugin);
        VideoEncoder video = new VideoEncoder(640, 480, 4_000_000, 30);
        video.muxer = muxer;
        video.trackCallback = new TrackRegisterCallback(host.plugin, 1);
        video.codec = codecWithSamples();
        video.inputSurface = video.codec.createInputSurface();
        android.view.Surface surface = video.inputSurface;
        // The drain binds the track as index 1, as in the audio case.
        video.drainEncoder();
        assertEquals(1, video.trackIndex);
        // stop clears the codec and releases its input surface, which is then no longer valid.
        video.stop();
        assertNull(video.codec);
        assertFalse(surface.isValid());
        muxer.stop();
        // The same 250 bytes as in the audio case reach the file.
        assertEquals(250, new File(path).length());
    }
}
