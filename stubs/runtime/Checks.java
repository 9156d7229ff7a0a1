// Stand-in for the Kotlin runtime's check failure: throws IllegalStateException with the message.
package runtime;

public final class Checks {
    private Checks() {
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }
}
