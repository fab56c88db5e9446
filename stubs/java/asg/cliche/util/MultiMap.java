// A small stand-in for the Cliche library class of that name, written for this project.
package asg.cliche.util;

import java.util.Collection;
import java.util.Set;

/**
 * A map that holds any number of values per key.
 */
public interface MultiMap<K, V> {
    void put(K key, V value);

    /** The values of the key in the order they were put; empty if none. */
    Collection<V> get(K key);

    Set<K> keySet();
}
