// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.util;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Iterates the entries of a zip stream, reading each one only when asked. */
public class ZipStreamIterator implements Iterator<ZipEntry> {
    private final ZipInputStream in;
    private ZipEntry next;
    private boolean done;

    public ZipStreamIterator(ZipInputStream in) {
        this.in = in;
    }

    public boolean hasNext() {
        if (next == null && !done) {
            try {
                next = in.getNextEntry();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            done = next == null;
        }
        return next != null;
    }

    public ZipEntry next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        ZipEntry e = next;
        next = null;
        return e;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
