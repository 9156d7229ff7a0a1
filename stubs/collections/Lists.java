// Stand-in for the Kotlin runtime's empty list.
package collections;

import java.util.Collections;
import java.util.List;

public final class Lists {
    public static final List EMPTY = Collections.emptyList();

    private Lists() {
    }
}
