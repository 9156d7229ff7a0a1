// Stand-in for the Kotlin runtime's string template of a text and a number.
package core;

public final class Strings {
    private Strings() {
    }

    public static String format(String text, int value) {
        return text + value;
    }
}
