// Stand-in for the Kotlin runtime's Pair: two values, `first` and `second`.
package pairs;

public class KeyValuePair {
    public final Object first;
    public final Object second;

    public KeyValuePair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
