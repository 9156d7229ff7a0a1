// Stand-in for the Kotlin runtime's Unit: the one value `a` that a function with no result gives.
package k2;

public final class g_2 {
    public static final g_2 a = new g_2();

    private g_2() {
    }
}
