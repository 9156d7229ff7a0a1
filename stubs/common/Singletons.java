// Stand-in for the Kotlin runtime's listOf(element): a list of one element.
package common;

import java.util.Collections;
import java.util.List;

public final class Singletons {
    private Singletons() {
    }

    public static List singletonList(Object element) {
        return Collections.singletonList(element);
    }
}
