// Stand-in for the Kotlin runtime's check failure: throws IllegalStateException with the message,
// as Failures.fail does.
package runtime;

import failure.Failures;

public final class Checks {
    private Checks() {
    }

    public static void fail(String message) {
        Failures.fail(message);
    }
}
