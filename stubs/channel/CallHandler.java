// Stand-in for the Flutter engine's method call handler: receives a call and answers through the
// reply.
package channel;

import java.io.IOException;

import methodcall.CameraCallback;
import output.OutputListener;

public interface CallHandler {
    void onMethodCall(CameraCallback call, OutputListener result) throws IOException;
}
