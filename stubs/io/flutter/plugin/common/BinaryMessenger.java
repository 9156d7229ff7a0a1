// Stand-in for the Flutter engine's binary messenger: carries a method call from the Dart side to
// the handler set on a channel's name, and a method the platform side invokes back to whoever
// listens on that channel's name (the Dart side, here the example).
package io.flutter.plugin.common;

import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BinaryMessenger {
    private final Map<String, MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, MethodCallHandler> listeners = new ConcurrentHashMap<>();

    /** Sets (or with null removes) the platform side's handler of a channel. */
    public void setHandler(String channel, MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /** Sets the Dart side's listener of a channel, which receives the platform's invokeMethod. */
    public void setListener(String channel, MethodCallHandler listener) {
        listeners.put(channel, listener);
    }

    /**
     * Delivers a Dart call to the channel's handler. With no handler the call is not implemented;
     * an exception thrown out of the handler becomes an error reply, as the engine does.
     */
    public void send(String channel, MethodCall call, Result reply) {
        MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, reply);
        } catch (Exception e) {
            reply.error("error", e.getMessage(), e.toString());
        }
    }

    /** Delivers a platform call to the channel's Dart listener, if one listens; no reply comes. */
    public void sendToDart(String channel, MethodCall call) {
        MethodCallHandler listener = listeners.get(channel);
        if (listener == null) return;
        try {
            listener.onMethodCall(call, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
