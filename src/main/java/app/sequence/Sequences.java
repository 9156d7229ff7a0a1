package app.sequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import androidx.annotation.NonNull;

import kotlin.collections.CollectionsKt;

public abstract class Sequences extends AbstractSequence {

    /**
     * Returns a list of all elements if sequence.
     */
    @NonNull
    public static List toList(Sequence sequence) {
        Iterator iterator = sequence.iterator();
        // Zero elements return the empty list and one returns a singleton list. Only two or more
        // produce a new ArrayList.
        if (!iterator.hasNext()) return CollectionsKt.emptyList();
        Object single = iterator.next();
        if (!iterator.hasNext()) return CollectionsKt.listOf(single);

        ArrayList destination = new ArrayList();
        destination.add(single);
        while (iterator.hasNext()) {
            destination.add(iterator.next());
        }
        return destination;
    }
}
