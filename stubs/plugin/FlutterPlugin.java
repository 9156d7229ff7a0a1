// Stand-in for the Flutter engine's plugin interface: the engine (here the example) calls these
// when it attaches the plugin and when it detaches it.
package plugin;

public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);
}
