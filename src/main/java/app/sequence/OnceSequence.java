package app.sequence;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

public final class OnceSequence implements Sequence {

    public final AtomicReference<Sequence> pending;

    public OnceSequence(SequenceSource source) {
        pending = new AtomicReference<>(source);
    }

    @Override
    public final Iterator iterator() {
        // getAndSet(null) hands the source to exactly one caller, even across threads. Every later
        // call throws IllegalStateException.
        Sequence source = pending.getAndSet(null);
        if (source != null) {
            return source.iterator();
        }
        throw new IllegalStateException("This sequence can be consumed only once.");
    }
}
