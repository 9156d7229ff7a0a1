/*
 * Bridges a Flutter method channel to Camera2 preview and MP4 recording. onAttachedToEngine
 * creates the channel, a Camera2Controller and that controller's background thread, and
 * onMethodCall then dispatches each method name. Most cases answer the Result directly, while
 * camera listing, recording start and recording stop pass it to a new thread. Preview frames go to
 * one lazily created registry SurfaceTexture whose id is returned to Dart. startRecording routes
 * camera frames through a compositor into a surface-input H.264 encoder and microphone PCM into an
 * AAC encoder, both feeding one shared muxer. stopRecording tears these down with the muxer last,
 * and onDetachedFromEngine releases what attach and preview created.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import callbacks.CameraCallback;

import events.EventMessage;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.view.TextureRegistry;

import java.io.IOException;
import java.util.Collections;
import java.util.Objects;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import tasks.GetCamerasTask;

/**
 * CameraPlugin — Flutter ↔ Android native bridge via a MethodChannel.
 *
 * - handles the MethodChannel calls
 * - owns the engine-scoped resources (preview texture, main handler)
 * - drives the camera session through Camera2Controller
 * - creates and owns MuxerWrapper + VideoEncoder + AudioEncoder + GlCompositor for recording
 */
public final class CameraPlugin implements FlutterPlugin, MethodCallHandler {

    private static final String TAG = "CameraPlugin";

    // ── Channel names ──────────────────────────────────────────────────────────
    static final String CHANNEL = "com.sportscamera/camera";

    // ── Engine-scoped resources (outlive individual camera sessions) ───────────
    public MethodChannel methodChannel;
    /**
     * Application context from the binding. It is null before attach and after detach, and
     * readSensorOrientation then returns 0.
     */
    public Context context;

    // ── Camera2 controller — owns CameraDevice/CameraCaptureSession lifecycle ──
    public Camera2Controller cameraSession;

    // ── Preview texture (created from the engine's texture registry) ───────────
    public TextureRegistry.SurfaceTextureEntry textureEntry;
    public SurfaceTexture previewTexture;
    public Surface previewSurface;
    /**
     * Stays -1 while no registry texture exists. ensurePreviewSurface sets it from the entry,
     * detach resets it to -1, and openCamera and getPreviewTextureId send it to Dart.
     */
    public long textureId = -1;
    /**
     * Non-null only while attached. ensurePreviewSurface reaches the texture registry through it
     * and returns null when it is null.
     */
    public FlutterPluginBinding flutterBinding;

    // ── OpenGL Compositor ──────────────────────────────────────────────────────
    public GlCompositor compositor;
    /**
     * Created for each recording and quit in stopRecording. Its looper receives the camera frame
     * callbacks for the compositor.
     */
    public HandlerThread compositorThread;
    public Handler compositorHandler;

    // ── Recording components ───────────────────────────────────────────────────
    public VideoEncoder videoEncoder;
    /**
     * Each of these is assigned in startRecording and set back to null by stopRecording once its
     * stop call returns without throwing.
     */
    public AudioEncoder audioEncoder;
    public MuxerWrapper muxer;
    /**
     * Written on the recording task thread and read by channel calls on another thread, so it is
     * volatile to make each change visible. It becomes true only as the last step of a successful
     * startRecording, and stopRecording clears it first.
     */
    public volatile boolean recording = false;
    public String outputPath;

    /**
     * Bound to the main thread's looper at construction, so it exists even before the engine
     * attaches.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ─────────────────────────────────────────────────────────────────────────
    // FlutterPlugin lifecycle
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // Registering this instance as handler routes every Dart call on CHANNEL into
        // onMethodCall.
        methodChannel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        methodChannel.setMethodCallHandler(this);
        context = binding.getApplicationContext();
        this.flutterBinding = binding;
        // requireNonNull makes attach fail at once if the binding supplies no application context.
        cameraSession = new Camera2Controller(Objects.requireNonNull(context));

        // Start the background thread right away so it is ready before openCamera().
        HandlerThread bgThread = new HandlerThread("Camera2Manager-Thread");
        bgThread.start();
        // The controller's thread and handler are assigned from here rather than by the controller
        // itself. onDetachedFromEngine is the matching place that quits the thread and clears both
        // fields.
        cameraSession.backgroundThread = bgThread;
        cameraSession.backgroundHandler = new Handler(bgThread.getLooper());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Unregistering first means no further channel call can reach this instance while its
        // resources are being released.
        if (methodChannel != null) methodChannel.setMethodCallHandler(null);
        methodChannel = null;
        // Recording stops while cameraSession is still non-null, so stopRecording can remove the
        // compositor surface and rebuild the session before the camera closes.
        if (recording) stopRecording();


        textureId = -1;
        // Release order is inner to outer: the Surface wrapping the texture, then the
        // SurfaceTexture, then its registry entry.
        if (previewSurface != null) previewSurface.release();
        previewSurface = null;

        if (previewTexture != null) previewTexture.release();
        previewTexture = null;
        if (textureEntry != null) textureEntry.release();
        textureEntry = null;
        if (cameraSession != null) {
            cameraSession.close();
            if (cameraSession.backgroundThread != null) {
                // quitSafely lets messages already queued run before the looper ends. The join
                // below then waits at most 1000 ms, which bounds how long detach blocks on this
                // thread.
                cameraSession.backgroundThread.quitSafely();
            }
            try {
                if (cameraSession.backgroundThread != null)
                    cameraSession.backgroundThread.join(1000);
            } catch (InterruptedException e) {
                // An interrupt only ends the wait early; the thread and handler references are
                // still cleared below.
                Log.e("Camera2Manager", "Background thread interrupted", e);
            }

            cameraSession.backgroundThread = null;
            cameraSession.backgroundHandler = null;
        }
        cameraSession = null;
        context = null;
        this.flutterBinding = null;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Preview surface factory (texture registry)
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Lazily creates the single SurfaceTexture from the texture registry and returns
     * its Surface for Camera2Controller to bind as a capture target.
     *
     * @return the preview Surface, or null if no engine is attached.
     */
    @Nullable
    public Surface ensurePreviewSurface() {
        // After the first successful call, every later call returns the same Surface, so the
        // texture id stays stable across openCamera and getPreviewTextureId.
        if (previewSurface != null) return previewSurface;

        FlutterPluginBinding binding = flutterBinding;
        if (binding == null) return null;

        // The registry entry's id is what Dart passes to a Texture widget to show these frames.
        textureEntry = binding.getTextureRegistry().createSurfaceTexture();
        textureId = textureEntry.id();
        previewTexture = textureEntry.surfaceTexture();
        previewSurface = new Surface(previewTexture);
        Log.d(TAG, "Preview texture created: id=" + textureId);
        return previewSurface;
    }

    /**
     * Reads SENSOR_ORIENTATION in degrees from CameraManager characteristics. It returns 0 when
     * there is no context, no camera service or no value for the key, or when the lookup throws,
     * for example on an unknown id.
     */
    public int readSensorOrientation(@NonNull String cameraId) {
        Context context = this.context;
        Object service = context != null ? context.getSystemService(Context.CAMERA_SERVICE) : null;
        CameraManager cameraManager = service instanceof CameraManager ? (CameraManager) service : null;
        if (cameraManager == null) return 0;
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Integer value = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            return value != null ? value : 0;
        } catch (Exception e) {
            Log.w(TAG, "Failed to read sensor orientation: " + e.getMessage());
            return 0;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // MethodChannel dispatch
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // Nothing follows the switch, so early exits use return and break alike. getCameras,
        // startRecording and stopRecording hand result to a new thread, which answers it. Every
        // other case answers on this thread, except when setZoom throws.
        switch (call.method) {
            case "getCameras": {
                if (cameraSession == null) {
                    result.error("UNAVAILABLE", "CameraPlugin not initialized", null);
                    return;
                }
                // Camera enumeration runs on its own thread and receives result, so the reply
                // comes from there.
                new Thread(new GetCamerasTask(cameraSession, this, result, 1)).start();
                break;
            }

            // A missing or empty cameraId returns the controller's stored sensorOrientation, or 0
            // with no controller. Any other id is looked up in the characteristics.
            case "getSensorOrientation": {
                String id = (String) call.argument("cameraId");
                if (id == null || id.isEmpty()) {
                    // Get orientation from currently open camera if no ID provided
                    int orientation = (cameraSession != null) ? cameraSession.sensorOrientation : 0;
                    result.success(orientation);
                    break;
                }
                result.success(readSensorOrientation(id));
                break;
            }


            case "setSensorOrientation":
                result.success(null);
                break;

            case "openCamera": {
                if (cameraSession == null) {
                    result.error("UNAVAILABLE", "CameraPlugin not initialized", null);
                    return;
                }
                String id = (String) call.argument("cameraId");
                if (id == null || id.isEmpty()) {
                    result.error("INVALID_ARGS", "cameraId is required", null);
                    break;
                }

                Integer width = (Integer) call.argument("width");
                Integer height = (Integer) call.argument("height");
                // Each missing dimension takes its default on its own; for example, passing only
                // width 1280 gives 1280x1080.
                int w = width != null ? width : 1920;
                int h = height != null ? height : 1080;

                // Orientation is read synchronously so it can go into the immediate reply, even
                // though the camera opens later.
                int rotation = readSensorOrientation(id);

                // ensurePreviewSurface lazily initialises the SurfaceTexture from the
                // texture registry on first call.
                Surface previewSurface = ensurePreviewSurface();
                if (previewSurface == null) {
                    result.error("UNAVAILABLE", "Plugin not attached", null);
                    break;
                }

                // Pre-size the SurfaceTexture buffer to the requested resolution so
                // Camera2's createCaptureSession target matches the texture exactly.
                if (previewTexture != null) {
                    previewTexture.setDefaultBufferSize(w, h);
                }

                // ── Open the camera on a separate thread ───────────────────────
                if (cameraSession != null) {
                    Log.d(TAG, "Opening camera " + id + " on surface " + w + "x" + h);
                    // The open runs on a new thread that does not get result. This case does not
                    // wait for it, so a failure there cannot change the reply below.
                    new Thread(new CameraOpenTask(cameraSession, id, previewSurface, w, h, this)).start();
                }

                // Respond with the texture id right away; the camera opens asynchronously.
                result.success(MapsKt.mapOf(
                        new Pair("pending", false),
                        new Pair("sensorOrientation", rotation),
                        new Pair("textureId", textureId),
                        new Pair("usesPlatformView", false)
                ));
                break;
            }

            case "setPreviewSize": {
                Integer w = (Integer) call.argument("width");
                Integer h = (Integer) call.argument("height");
                // Both sizes are required. With no texture yet, the call still succeeds but has no
                // effect, and the size is not stored, so openCamera later applies its own size.
                if (w != null && h != null) {
                    if (previewTexture != null) {
                        previewTexture.setDefaultBufferSize(w, h);
                    }
                    result.success(null);
                    break;
                }
                result.error("INVALID_ARGS", "width and height are required", null);
                break;
            }

            case "getPreviewTextureId": {
                // Creates the texture when needed, so Dart can get an id before any camera is
                // opened.
                if (ensurePreviewSurface() == null) {
                    result.error("UNAVAILABLE", "Plugin not attached", null);
                    break;
                }
                result.success(textureId);
                break;
            }

            case "closeCamera": {
                // stopRecording runs synchronously here, so the compositor surface leaves the
                // session before the camera is closed.
                if (recording) stopRecording();
                if (cameraSession != null) cameraSession.close();
                result.success(null);
                break;
            }

            case "switchCamera": {
                Camera2Controller camera = cameraSession;
                if (camera == null) {
                    result.error("UNAVAILABLE", "CameraPlugin not initialized", null);
                    return;
                }

                String id = (String) call.argument("cameraId");
                if (id == null || id.isEmpty()) {
                    result.error("INVALID_ARGS", "cameraId is required", null);
                    break;
                }
                // Any recording is stopped on this thread before the old camera is closed.
                if (recording) stopRecording();

                // Safely get the surface needed to switch.
                Surface surface = camera.previewSurface;
                // With no preview surface, the switch is skipped and only logged, and the reply
                // below still reports success with the requested id.
                if (surface == null) {
                    Log.e("Camera2Manager", "Cannot switch camera: no preview surface set");
                } else {
                    camera.close();
                    // The reopen reuses the width, height and callback the controller held, so the
                    // new camera gets the same preview size. Without a stored callback, the camera
                    // stays closed.
                    int w = camera.width;
                    int h = camera.height;
                    CameraCallback callback = camera.callback;

                    if (callback != null) {
                        camera.open(id, surface, w, h, callback);
                    }
                }
                result.success(Collections.singletonMap("cameraId", id));
                break;
            }

            case "startRecording": {
                Camera2Controller camera = cameraSession;
                if (camera == null) {
                    result.error("UNAVAILABLE", "CameraPlugin not initialized", null);
                    return;
                }
                // A second start is rejected while the flag is set.
                if (recording) {
                    result.error("ALREADY_RECORDING", "Already recording", null);
                    return;
                }
                String path = (String) call.argument("outputPath");
                if (path == null || path.isEmpty()) {
                    result.error("INVALID_ARGS", "outputPath is required", null);
                    break;
                }

                Integer widthValue = (Integer) call.argument("width");
                Integer heightValue = (Integer) call.argument("height");
                Integer bitrateValue = (Integer) call.argument("bitrate");
                Integer fpsValue = (Integer) call.argument("fps");

                // Each missing value takes its own default; for example, passing only fps 30
                // records 1920x1080 at 12 Mbps and 30 fps.
                int width = widthValue != null ? widthValue : 1920;
                int height = heightValue != null ? heightValue : 1080;
                int bitrate = bitrateValue != null ? bitrateValue : 12_000_000;
                int fps = fpsValue != null ? fpsValue : 60;

                // ── Start video encoder + compositor + audio on a background thread ──
                // Encoder setup runs off the calling thread; this case sends no reply, the result
                // goes to the task.
                new Thread(new RecordingStartTask(this, camera, path, width, height, bitrate, fps, result)).start();
                break;
            }

            case "stopRecording":
                // The flag is checked on the channel thread before the stop work is handed off.
                if (!recording) { result.error("NOT_RECORDING", "Not currently recording", null); break; }
                // Run stopRecording() on a separate thread.
                new Thread(new EventMessage(6, this, result)).start();
                break;

            case "setZoom": {
                Camera2Controller camera = cameraSession;
                if (camera == null) {
                    result.error("UNAVAILABLE", "CameraPlugin not initialized", null);
                    return;
                }
                // The factor is read from ratio, falling back to zoom. Either must arrive as a
                // Double, which is how Dart doubles come through the channel.
                Double ratio = (Double) call.argument("ratio");
                if (ratio == null) ratio = (Double) call.argument("zoom");
                Float zoom = (ratio != null) ? ratio.floatValue() : null;
                if (zoom == null) {
                    result.error("INVALID_ARGS", "ratio is required", null);
                    break;
                }
                // Clamp the requested zoom to [1.0, maxZoom]
                float value = zoom.floatValue();
                float maxZoom = camera.maxZoom;
                // A maxZoom below 1.0 leaves no valid range, so the call throws instead of
                // replying.
                if (1.0f > maxZoom) {
                    throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maxZoom
                            + " is less than minimum 1.0.");
                }
                // With maxZoom 8.0, a request of 0.5 becomes 1.0, 3.2 stays 3.2, and 10.0 becomes
                // 8.0.
                if (value < 1.0f) {
                    value = 1.0f;
                } else if (value > maxZoom) {
                    value = maxZoom;
                }
                // The clamped value is kept on the controller even when no session exists to apply
                // it yet.
                camera.zoom = value;

                CaptureRequest.Builder builder = camera.requestBuilder;
                CameraCaptureSession session = camera.captureSession;
                if (builder != null && session != null) {
                    try {
                        // cropRegion turns the factor into a SCALER_CROP_REGION rectangle. The
                        // rebuilt request then replaces the running repeating request, using the
                        // controller's background handler.
                        Rect cropRegion = camera.cropRegion(camera.zoom);
                        builder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
                        session.setRepeatingRequest(builder.build(), null, camera.backgroundHandler);
                    } catch (Exception e) {
                        // Apply failures are only logged, and the reply still carries the clamped
                        // zoom.
                        Log.w("Camera2Manager",
                                "Failed to apply zoom: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                    }
                }
                // The reply is the clamped value, which can differ from the value requested.
                result.success((double) camera.zoom);
                break;
            }

            // The minimum of 1.0 matches the lower bound of the setZoom clamp, and the maximum is
            // the controller's current maxZoom.
            case "getZoomRange": {
                if (cameraSession == null) {
                    result.error("UNAVAILABLE", "CameraPlugin not initialized", null);
                    return;
                }
                result.success(MapsKt.mapOf(
                        new Pair("min", 1.0),
                        new Pair("max", (double) cameraSession.maxZoom)
                ));
                break;
            }

            case "setTorchEnabled": {
                Camera2Controller camera = cameraSession;
                if (camera == null) {
                    result.error("UNAVAILABLE", "CameraPlugin not initialized", null);
                    return;
                }
                Boolean enabled = (Boolean) call.argument("enabled");
                if (enabled == null) {
                    result.error("INVALID_ARGS", "enabled is required", null);
                    break;
                }
                // Stored even when it cannot be applied yet.
                camera.torchEnabled = enabled;

                CaptureRequest.Builder builder = camera.requestBuilder;
                CameraCaptureSession session = camera.captureSession;
                if (builder != null && session != null) {
                    try {
                        // The flag selects TORCH or OFF, and the whole request is resubmitted as
                        // the repeating request so the change takes effect on the following
                        // frames.
                        builder.set(CaptureRequest.FLASH_MODE, camera.torchEnabled ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);
                        session.setRepeatingRequest(builder.build(), null, camera.backgroundHandler);
                    } catch (Exception e) {
                        Log.w("Camera2Manager",
                                "Failed to apply torch: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                    }
                }
                // The reply echoes the stored flag, even if applying it failed or no session
                // existed.
                result.success(camera.torchEnabled);
                break;
            }

            case "updateOverlay": {
                GlCompositor comp = this.compositor;
                if (comp == null) {
                    // Nothing to update while not recording.
                    result.success(null);
                    return;
                }
                // Dart sends a Uint8List, which arrives as byte[]; pngBytes is tried first, then
                // imageBytes.
                byte[] pngBytes = (byte[]) call.argument("pngBytes");
                if (pngBytes == null) {
                    // Fall back to the imageBytes argument
                    pngBytes = (byte[]) call.argument("imageBytes");
                }

                // Null or empty bytes clear the overlay, which gives Dart a way to remove it by
                // sending an empty list.
                if (pngBytes == null || pngBytes.length == 0) {
                    comp.hasOverlay = false;
                    comp.overlay = null;
                    result.success(null);
                    return;
                }

                // Decode PNG to Bitmap
                Bitmap bitmap = BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.length);
                // BitmapFactory decodes any format it supports, not only PNG. On failure, the
                // current overlay stays in place and the reply is DECODE_ERROR.
                if (bitmap == null) {
                    result.error("DECODE_ERROR", "Failed to decode overlay image", null);
                    return;
                }
                comp.overlay = bitmap;
                result.success(null);
                break;
            }

            default:
                result.notImplemented();
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Recording lifecycle (VideoEncoder + AudioEncoder + MuxerWrapper)
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Creates the muxer, video encoder, compositor and audio encoder, then registers
     * the compositor's input Surface as a recording-only capture target so
     * Camera2Controller rebuilds its session to include it.
     *
     * @param camera    the active Camera2Controller of this plugin instance
     * @param path      absolute output file path
     * @param width     video width  (e.g. 1920)
     * @param height    video height (e.g. 1080)
     * @param bitrate   video bitrate in bps (e.g. 12_000_000)
     * @param fps       target frame rate
     */
    public void startRecording(
            @NonNull Camera2Controller camera,
            @NonNull String path,
            int width, int height, int bitrate, int fps
    ) throws IOException {

        // Stored so stopRecording can return the path, which it then clears.
        outputPath = path;

        // ── 1. Video Encoder (deferred track) ────────────────────────────────
        // Registered with muxer but no track index yet
        muxer = new MuxerWrapper(path);
        VideoEncoder video = new VideoEncoder(width, height, bitrate, fps);
        videoEncoder = video;
        video.muxer = muxer;
        // -1 marks that no muxer track exists yet. The muxer starts only after two tracks are
        // added, so sample writes wait until both audio and video have registered.
        video.trackIndex = -1;
        video.trackCallback = new TrackRegisterCallback(this, 1);
        MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc", width, height);
        videoFormat.setInteger("bitrate", bitrate);
        videoFormat.setInteger("frame-rate", fps);
        // An i-frame-interval of 1 requests a key frame every second.
        videoFormat.setInteger("i-frame-interval", 1);
        // COLOR_FormatSurface: frames arrive through the encoder's input surface
        videoFormat.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        MediaCodec videoCodec = MediaCodec.createEncoderByType("video/avc");
        videoCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires createInputSurface after configure and before start. Anything drawn
        // to this surface becomes encoder input.
        video.inputSurface = videoCodec.createInputSurface();
        videoCodec.start();
        video.codec = videoCodec;
        video.running = true;
        // Integer division, used only for the logs: 12_000_000 gives 12, while 2_500_000 logs as
        // 2.
        int bitrateMbps = bitrate / 1_000_000;
        Log.i("VideoEncoder", "Video encoder started (deferred track): " + width + "x" + height
                + " @ " + bitrateMbps + "Mbps, " + fps + "fps");
        Surface compSurface = videoEncoder.inputSurface;

        // ── 2. Compositor + GL Thread ────────────────────────────────────────
        if (compSurface != null) {
            // The compositor renders onto the encoder's input surface at the recording size and
            // exposes its own inputTexture and inputSurface to receive camera frames.
            compositor = new GlCompositor(compSurface, width, height);
            compositorThread = new HandlerThread("Compositor-Thread");
            compositorThread.start();
            compositorHandler = new Handler(compositorThread.getLooper());

            // Compose a frame on the compositor thread whenever the camera delivers one
            FrameComposeTask composeTask = new FrameComposeTask(this);
            SurfaceTexture inputTexture = compositor.inputTexture;
            if (inputTexture != null) {
                // Passing compositorHandler delivers each onFrameAvailable on the compositor
                // thread, and the relay then runs the compose task there.
                inputTexture.setOnFrameAvailableListener(new FrameAvailableRelay(composeTask), compositorHandler);
            }
            Surface outSurface = compositor.inputSurface;

            if (outSurface != null) {
                // Adding the surface and calling createSession rebuilds the camera session with
                // the compositor as an extra capture target.
                camera.recordingSurfaces.add(outSurface);
                camera.createSession();
            }

            // ── 3. Audio Encoder ──────────────────────────────────────────────
            AudioEncoder audio = new AudioEncoder();
            audioEncoder = audio;
            audio.muxer = muxer;
            audio.trackIndex = -1;
            audio.trackBinder = new TrackRegisterCallback(this, 0);
            audio.running = true;
            // 44.1 kHz, stereo, 16-bit PCM
            int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT) * 2;
            audio.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // AAC-LC at 128 kbps, with the same sample rate and channel count as the recorder.
            MediaFormat audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
            audioFormat.setInteger("bitrate", 128000);
            audioFormat.setInteger("aac-profile", MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audioFormat.setInteger("max-input-size", bufferSize);
            MediaCodec audioCodec = MediaCodec.createEncoderByType("audio/mp4a-latm");
            audioCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audioCodec.start();
            audio.mediaCodec = audioCodec;
            if (audio.audioRecord != null) {
                audio.audioRecord.startRecording();
            }
            // PCM reading runs on its own named thread, and the thread is stored on the encoder.
            Thread audioThread = new Thread(new AudioRecordTask(11, audio), "AudioEncoder-Thread");
            audioThread.start();
            audio.recordThread = audioThread;
            Log.i("AudioEncoder", "Audio encoder started: 44100Hz, 2ch, 128kbps");

            // ── 4. Enable recording flag ──────────────────────────────────────
            recording = true;
            Log.i(TAG, "Recording started → " + path
                    + " (" + width + "x" + height + " @ " + bitrateMbps + "Mbps)");
            return;
        }
        // Reached only when the codec gave no input surface. recording stays false, and the caller
        // sees the exception instead of a started recording.
        throw new IllegalStateException("Failed to create video encoder input surface");
    }

    /**
     * Stops recording, removes the compositor surface from camera targets,
     * finalises the MP4, and returns the output path.
     *
     * @return the output file path, or null if not currently recording.
     */
    @Nullable
    public String stopRecording() {
        // Checking the flag and clearing it first makes a second call, such as detach after
        // closeCamera has stopped recording, return null without repeating the teardown.
        if (!recording) return null;
        recording = false;
        String path = outputPath;

        // ── 1. Remove Compositor Surface from Camera Session ──────────────────
        if (compositor != null) {
            // The compositor surface is removed from the camera targets, and the session rebuilt,
            // before the compositor is released below, so the session no longer includes it when
            // it goes away.
            Surface outSurface = compositor.inputSurface;
            if (outSurface != null && cameraSession != null) {
                cameraSession.recordingSurfaces.remove(outSurface);
                cameraSession.createSession();
            }
        }

        // ── 2. Stop Encoders ──────────────────────────────────────────────────
        try {
            // Each stage has its own try, so a failure is logged and the remaining stages still
            // run. The field keeps its value when its stop throws.
            if (audioEncoder != null) audioEncoder.stop();
            audioEncoder = null;
        } catch (Exception e) {
            Log.w(TAG, "Error stopping audio: " + e.getMessage());
        }

        try {
            if (videoEncoder != null) videoEncoder.stop();
            videoEncoder = null;
        } catch (Exception e) {
            Log.w(TAG, "Error stopping video: " + e.getMessage());
        }


        try {
            if (compositor != null) compositor.release();
            compositor = null;
        } catch (Exception e) {
            Log.w(TAG, "Error releasing compositor: " + e.getMessage());
        }

        try {
            // quitSafely does not wait for the thread to end, unlike the join used for the camera
            // thread on detach.
            if (compositorThread != null) compositorThread.quitSafely();
            compositorThread = null;
            compositorHandler = null;
        } catch (Exception e) {
            Log.w(TAG, "Error stopping compositor thread: " + e.getMessage());
        }

        try {
            // The muxer stops last, after both encoders. MuxerWrapper.stop calls MediaMuxer.stop
            // only if both tracks were added and the muxer started, and it releases the muxer in
            // every case.
            if (muxer != null) muxer.stop();
            muxer = null;
        } catch (Exception e) {
            Log.w(TAG, "Error stopping muxer: " + e.getMessage());
        }

        // Cleared only after the path was copied into the local value that is returned.
        outputPath = null;
        Log.i(TAG, "Recording stopped → " + path);
        return path;
    }
}
