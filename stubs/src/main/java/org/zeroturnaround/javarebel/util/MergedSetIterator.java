// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.util;

import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

/**
 * The elements of the first iterator, then those of the second, each element once: of elements
 * equal by the comparator the first met is returned. The second iterator is read lazily.
 */
public class MergedSetIterator<T> implements Iterator<T> {
    private final Iterator<? extends T> a;
    private final Iterator<? extends T> b;
    private final Set<T> seen;
    private T next;

    public MergedSetIterator(Iterator<? extends T> a, Iterator<? extends T> b, Comparator<? super T> comparator) {
        this.a = a;
        this.b = b;
        this.seen = new TreeSet<T>(comparator);
        advance();
    }

    private void advance() {
        next = null;
        while (next == null && (a.hasNext() || b.hasNext())) {
            T candidate = a.hasNext() ? a.next() : b.next();
            if (seen.add(candidate)) {
                next = candidate;
            }
        }
    }

    public boolean hasNext() {
        return next != null;
    }

    public T next() {
        if (next == null) {
            throw new NoSuchElementException();
        }
        T result = next;
        advance();
        return result;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
