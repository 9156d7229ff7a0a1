/*
 * Tests Sequences.toList on empty, one-element and many-element sequences, and OnceSequence, which
 * hands out its iterator once and throws IllegalStateException with a fixed message on any later
 * request.
 */
package app.sequence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

public class SequencesTest {

    private static Sequence of(Object... values) {
        // Each call builds a new iterator over the same values, so a plain Sequence can be
        // iterated any number of times.
        return () -> List.of(values).iterator();
    }

    @Test
    public void toListGivesEmptyOneAndManyElementLists() {
        assertTrue(Sequences.toList(of()).isEmpty());
        assertEquals(List.of("a"), Sequences.toList(of("a")));
        assertEquals(List.of("a", "b", "c"), Sequences.toList(of("a", "b", "c")));
    }

    @Test
    public void onceSequenceIteratesOnceAndFailsTheSecondTime() {
        Sequence source = of(1, 2);
        // Wraps a fresh-iterator source, so the failure on the second call comes from OnceSequence
        // itself.
        OnceSequence once = new OnceSequence(source::iterator);
        assertEquals(List.of(1, 2), Sequences.toList(once));
        try {
            once.iterator();
            fail("iterated twice");
        } catch (IllegalStateException expected) {
            // The message is checked exactly, so changing its wording breaks this test.
            assertEquals("This sequence can be consumed only once.", expected.getMessage());
        }
    }
}
