// The Flutter host's part, played for the example and the tests: builds the binding from the
// engine stand-in (Robolectric's application context, the messenger, the texture registry),
// registers two cameras with Robolectric's camera manager, attaches the real CameraPlugin, sends
// method calls as the Dart side does and waits for their replies, and keeps the events the plugin
// sends back. Runs under Robolectric's runner, on the main looper's thread.
package app.camera.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Range;
import android.util.Size;

import app.camera.CameraPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.view.TextureRegistry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class CameraHost {
    public static final String CHANNEL = "com.sportscamera/camera";

    public final BinaryMessenger messenger = new BinaryMessenger();
    public final FlutterPluginBinding binding;
    public final CameraPlugin plugin = new CameraPlugin();
    /** The events the plugin sent, as "name: arguments", in order. */
    public final List<String> events = new ArrayList<>();

    public CameraHost() {
        // As a device does, BitmapFactory gives null for bytes that are no image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Context context = RuntimeEnvironment.getApplication();
        registerCameras((CameraManager) context.getSystemService(Context.CAMERA_SERVICE));
        binding = new FlutterPluginBinding(context, messenger, new TextureRegistry());
        messenger.setListener(CHANNEL, (call, reply) -> events.add(call.method + ": " + call.arguments));
        plugin.onAttachedToEngine(binding);
    }

    /** Back camera "0" and front camera "1", with every characteristic the plugin reads. */
    private static void registerCameras(CameraManager manager) {
        shadowOf(manager).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 90, 8f,
                new Rect(0, 0, 4000, 3000), true, 1, new int[]{
                        CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                        CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA},
                new Size(1920, 1080), new Size(1280, 720)));
        shadowOf(manager).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 270, 4f,
                new Rect(0, 0, 3264, 2448), false, 0, new int[]{
                        CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE},
                new Size(1280, 720)));
    }

    @SuppressWarnings("unchecked")
    private static CameraCharacteristics camera(int facing, int orientation, float maxZoom, Rect activeArray,
                                                boolean flash, int afRegions, int[] capabilities, Size... sizes) {
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes) map.addOutputSize(size);
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(chars).set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadowOf(chars).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, maxZoom);
        shadowOf(chars).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, activeArray);
        shadowOf(chars).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(15, 30), new Range<>(30, 30), new Range<>(60, 60)});
        shadowOf(chars).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4.38f});
        shadowOf(chars).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf(chars).set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, afRegions);
        shadowOf(chars).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadowOf(chars).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, capabilities);
        return chars;
    }

    /** Sends a call as the Dart side does and waits up to 10 s for its reply. */
    public Reply call(String method, Map<String, Object> arguments) {
        Reply reply = new Reply();
        messenger.send(CHANNEL, new MethodCall(method, arguments), reply);
        await(() -> reply.kind != null);
        return reply;
    }

    /** Sends a call whose arguments are given as key, value, key, value... */
    public Reply call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return call(method, arguments);
    }

    /** Opens a camera and waits for its preview to start; earlier events are dropped first. */
    public void openCamera(String cameraId) {
        events.clear();
        call("openCamera", "cameraId", cameraId);
        if (!awaitEvent("onPreviewStarted: " + cameraId)) throw new IllegalStateException("No preview from " + cameraId);
    }

    /** Runs the main looper's work for about the given time, as the engine's thread would. */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper's work until the condition holds, for up to 10 s; says whether it held. */
    public boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            settle(5);
        }
        return true;
    }

    /** Waits up to 10 s for an event that starts with the given text. */
    public boolean awaitEvent(String prefix) {
        return await(() -> events.stream().anyMatch(event -> event.startsWith(prefix)));
    }

    public void detach() {
        plugin.onDetachedFromEngine(binding);
    }

    /**
     * Reads a call's arguments as the engine passes them: a JSON object's numbers, booleans and
     * strings as they are, a JSON array of numbers as a byte[].
     */
    public static Map<String, Object> parseArguments(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        Map<String, Object> arguments = new LinkedHashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.get(key);
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                byte[] bytes = new byte[array.length()];
                for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) array.getInt(i);
                value = bytes;
            }
            arguments.put(key, value);
        }
        return arguments;
    }

    /** A reply as the Dart side receives it. */
    public static final class Reply implements Result {
        /** "reply", "error" or "notImplemented"; null while none has come. */
        public String kind;
        public Object value;
        public String code;
        public String message;

        @Override
        public void success(Object result) {
            kind = "reply";
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object details) {
            kind = "error";
            code = errorCode;
            message = errorMessage;
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        public String line(String method) {
            if (kind == null) return "no reply " + method;
            switch (kind) {
                case "reply": return "reply " + method + ": " + value;
                case "error": return "error " + method + ": " + code + " " + message;
                default: return kind + " " + method;
            }
        }
    }
}
