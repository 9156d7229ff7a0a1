// Stand-in for the Kotlin coroutines' continuation that a value is handed on to.
package h3;

public interface c_2 {
    void e(Object value);
}
