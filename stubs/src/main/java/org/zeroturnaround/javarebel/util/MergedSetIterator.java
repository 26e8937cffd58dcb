// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.util;

import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** Merges two iterators sorted by the comparator; of equal elements the one from the first is returned once. */
public class MergedSetIterator<T> implements Iterator<T> {
    private final Iterator<? extends T> a;
    private final Iterator<? extends T> b;
    private final Comparator<? super T> comparator;
    private T nextA;
    private T nextB;

    public MergedSetIterator(Iterator<? extends T> a, Iterator<? extends T> b, Comparator<? super T> comparator) {
        this.a = a;
        this.b = b;
        this.comparator = comparator;
        nextA = a.hasNext() ? a.next() : null;
        nextB = b.hasNext() ? b.next() : null;
    }

    public boolean hasNext() {
        return nextA != null || nextB != null;
    }

    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        T result;
        int c = nextA == null ? 1 : nextB == null ? -1 : comparator.compare(nextA, nextB);
        if (c <= 0) {
            result = nextA;
            nextA = a.hasNext() ? a.next() : null;
            if (c == 0) {
                nextB = b.hasNext() ? b.next() : null;
            }
        } else {
            result = nextB;
            nextB = b.hasNext() ? b.next() : null;
        }
        return result;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
