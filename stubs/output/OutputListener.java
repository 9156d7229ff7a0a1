// Stand-in for the Flutter engine's method call reply.
package output;

public interface OutputListener {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
