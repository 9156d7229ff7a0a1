package app.sequence;

import java.util.Iterator;

/** Values that are produced as they are iterated. */
public interface Sequence {
    Iterator iterator();
}
