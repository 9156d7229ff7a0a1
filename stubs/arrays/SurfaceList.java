// Stand-in for the Kotlin runtime's array seen as a collection (what listOf(vararg) wraps). The
// first argument says whether the array came from a vararg call; it changes nothing here.
package arrays;

import android.view.Surface;

import java.util.AbstractList;

public final class SurfaceList extends AbstractList<Surface> {
    private final Surface[] values;

    public SurfaceList(int isVarargs, Surface[] values) {
        this.values = values;
    }

    @Override
    public Surface get(int index) {
        return values[index];
    }

    @Override
    public int size() {
        return values.length;
    }
}
