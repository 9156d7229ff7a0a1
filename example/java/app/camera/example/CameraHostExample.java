// The start: plays the Flutter host's part. It attaches the real CameraPlugin, sends the method
// calls read from the file named by -Dcalls (one a line: the method name, then its arguments as
// a JSON object), prints each reply and each event the plugin sends back, then detaches.
// It runs under Robolectric's runner but is not a test; the README gives its command.
package app.camera.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CameraHostExample {

    @Test
    public void run() throws Exception {
        CameraHost host = new CameraHost();
        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            Map<String, Object> arguments = space < 0 ? null : CameraHost.parseArguments(line.substring(space + 1));
            System.out.println(host.call(method, arguments).line(method));
            // Events that the call set off, such as onPreviewStarted, arrive from other threads.
            host.settle(300);
            for (; printed < host.events.size(); printed++) System.out.println("event " + host.events.get(printed));
        }
        host.detach();
        System.out.println("detached");
    }
}
