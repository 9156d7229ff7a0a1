// Stand-in for the Kotlin coroutines' type that TrackRegisterCallback's kind 2 is built with.
package h3;

public interface b_2 {
}
