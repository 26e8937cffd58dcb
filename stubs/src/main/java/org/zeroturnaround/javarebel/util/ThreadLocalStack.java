// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.util;

import java.util.ArrayList;
import java.util.List;

/** A stack per thread. */
public class ThreadLocalStack<T> {
    private final ThreadLocal<List<T>> stacks = new ThreadLocal<List<T>>() {
        protected List<T> initialValue() {
            return new ArrayList<T>();
        }
    };

    public void push(T item) {
        stacks.get().add(item);
    }

    /** The top item, removed; null when empty. */
    public T pop() {
        List<T> s = stacks.get();
        return s.isEmpty() ? null : s.remove(s.size() - 1);
    }

    /** The top item; null when empty. */
    public T peek() {
        List<T> s = stacks.get();
        return s.isEmpty() ? null : s.get(s.size() - 1);
    }

    public boolean isEmpty() {
        return stacks.get().isEmpty();
    }
}
