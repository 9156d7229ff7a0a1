// Stand-in for the Kotlin runtime's function of one argument.
package u2;

public interface l_2 {
    Object h(Object value);
}
