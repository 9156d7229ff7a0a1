// Stand-in for the Kotlin runtime's error(message): throws IllegalStateException with the message.
package failure;

public final class Failures {
    private Failures() {
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }
}
