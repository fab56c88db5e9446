// A small stand-in for the Cliche library class of that name, written for this project.
package asg.cliche.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A {@link MultiMap} keeping the values of each key in a list.
 */
public class ArrayHashMultiMap<K, V> implements MultiMap<K, V> {
    private final Map<K, List<V>> map = new LinkedHashMap<K, List<V>>();

    public void put(K key, V value) {
        map.computeIfAbsent(key, k -> new ArrayList<V>()).add(value);
    }

    public Collection<V> get(K key) {
        List<V> values = map.get(key);
        return values != null ? Collections.unmodifiableList(values) : Collections.<V>emptyList();
    }

    public Set<K> keySet() {
        return Collections.unmodifiableSet(map.keySet());
    }
}
