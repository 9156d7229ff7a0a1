// Stand-in for the Flutter engine's method channel: a named channel over the binary messenger.
package channel;

import methodcall.CameraCallback;

import plugin.BinaryMessenger;

public final class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(CallHandler handler) {
        messenger.setHandler(name, handler);
    }

    /** Calls a method on the Dart side of this channel. */
    public void invokeMethod(String method, Object arguments) {
        messenger.sendToDart(name, new CameraCallback(method, arguments));
    }
}
