// Stand-in for the Kotlin runtime's function of no arguments.
package u2;

public interface a_2 {
    Object e();
}
