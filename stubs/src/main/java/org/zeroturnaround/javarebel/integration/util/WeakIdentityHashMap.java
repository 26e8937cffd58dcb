// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A map with weakly held keys compared by identity. */
public class WeakIdentityHashMap<K, V> extends AbstractMap<K, V> {
    private final Map<Key, V> map = new HashMap<Key, V>();
    private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

    public V get(Object key) {
        expunge();
        return map.get(new Key(key, null));
    }

    public V put(K key, V value) {
        expunge();
        return map.put(new Key(key, queue), value);
    }

    public V remove(Object key) {
        expunge();
        return map.remove(new Key(key, null));
    }

    public boolean containsKey(Object key) {
        expunge();
        return map.containsKey(new Key(key, null));
    }

    public int size() {
        expunge();
        return map.size();
    }

    public void clear() {
        map.clear();
    }

    /** A view over the live entries at the time of the call; its iterator's remove removes from the map. */
    public Set<Map.Entry<K, V>> entrySet() {
        expunge();
        final List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>();
        for (Map.Entry<Key, V> e : map.entrySet()) {
            @SuppressWarnings("unchecked")
            K k = (K) e.getKey().get();
            if (k != null) {
                entries.add(new SimpleEntry<K, V>(k, e.getValue()));
            }
        }
        return new AbstractSet<Map.Entry<K, V>>() {
            public Iterator<Map.Entry<K, V>> iterator() {
                final Iterator<Map.Entry<K, V>> it = entries.iterator();
                return new Iterator<Map.Entry<K, V>>() {
                    private Map.Entry<K, V> last;

                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    public Map.Entry<K, V> next() {
                        last = it.next();
                        return last;
                    }

                    public void remove() {
                        it.remove();
                        WeakIdentityHashMap.this.remove(last.getKey());
                    }
                };
            }

            public int size() {
                return entries.size();
            }
        };
    }

    private void expunge() {
        Object ref;
        while ((ref = queue.poll()) != null) {
            map.remove(ref);
        }
    }

    private static final class Key extends WeakReference<Object> {
        private final int hash;

        Key(Object referent, ReferenceQueue<Object> queue) {
            super(referent, queue);
            hash = System.identityHashCode(referent);
        }

        public int hashCode() {
            return hash;
        }

        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Key)) {
                return false;
            }
            Object mine = get();
            return mine != null && mine == ((Key) o).get();
        }
    }
}
