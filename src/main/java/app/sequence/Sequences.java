package app.sequence;

import collections.Lists;
import common.Singletons;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import androidx.annotation.NonNull;

public abstract class Sequences extends AbstractSequence {

    /**
     * Returns a list of all elements if sequence.
     */
    @NonNull
    public static List toList(Sequence _sequence) {
        Iterator iterator = _sequence.iterator();
        // Zero elements return Lists.EMPTY and one returns a singleton list. Only two or more
        // produce a new ArrayList.
        if (!iterator.hasNext()) return Lists.EMPTY;
        Object single = iterator.next();
        if (!iterator.hasNext()) return Singletons.singletonList(single);

        ArrayList destination = new ArrayList();
        destination.add(single);
        while (iterator.hasNext()) {
            destination.add(iterator.next());
        }
        return destination;
    }
}
