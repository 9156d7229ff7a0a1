// Stand-in for the Kotlin runtime's mapOf: a map of the pairs, in their order.
package maps;

import java.util.LinkedHashMap;
import java.util.Map;

import pairs.KeyValuePair;

public final class MapUtils {
    private MapUtils() {
    }

    public static Map<Object, Object> mapOf(KeyValuePair... pairs) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (KeyValuePair pair : pairs) map.put(pair.first, pair.second);
        return map;
    }
}
