// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.stub;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ResourceIntegration;

/** Watches directories by comparing snapshots of their files at each check. */
public class HostFiles implements ResourceIntegration {
    public static final HostFiles INSTANCE = new HostFiles();

    private static class Watch {
        final File dir;
        final FileEventListener listener;
        Map<File, String> snapshot;

        Watch(File dir, FileEventListener listener) {
            this.dir = dir;
            this.listener = listener;
            this.snapshot = snapshot(dir, listener.isRecursive());
        }
    }

    private final List<Watch> watches = new ArrayList<Watch>();

    public boolean isEnabled() {
        return true;
    }

    public synchronized boolean addFileListener(File dir, FileEventListener listener) {
        if (dir == null || listener == null) {
            return false;
        }
        watches.add(new Watch(dir, listener));
        return true;
    }

    public synchronized void removeFileListener(FileEventListener listener) {
        for (int i = watches.size() - 1; i >= 0; i--) {
            if (watches.get(i).listener == listener) {
                watches.remove(i);
            }
        }
    }

    /** Calls onFileAdd, onFileChange and onFileRemove for what changed since the last check. */
    public synchronized void check() {
        for (Watch w : new ArrayList<Watch>(watches)) {
            Map<File, String> before = w.snapshot;
            Map<File, String> now = snapshot(w.dir, w.listener.isRecursive());
            w.snapshot = now;
            try {
                for (Map.Entry<File, String> e : now.entrySet()) {
                    String old = before.get(e.getKey());
                    if (old == null) {
                        w.listener.onFileAdd(e.getKey());
                    } else if (!old.equals(e.getValue()) && !e.getKey().isDirectory()) {
                        w.listener.onFileChange(e.getKey());
                    }
                }
                for (File f : before.keySet()) {
                    if (!now.containsKey(f)) {
                        w.listener.onFileRemove(f);
                    }
                }
            } catch (Throwable t) {
                LoggerFactory.getInstance().error("File listener failed on " + w.dir, t);
            }
        }
    }

    /** The directory and the files under it (one level unless recursive), with their time and length. */
    private static Map<File, String> snapshot(File dir, boolean recursive) {
        Map<File, String> result = new TreeMap<File, String>();
        if (dir.exists()) {
            result.put(dir, stamp(dir));
            add(dir, recursive, result);
        }
        return result;
    }

    private static void add(File dir, boolean recursive, Map<File, String> result) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            result.put(f, stamp(f));
            if (recursive && f.isDirectory()) {
                add(f, true, result);
            }
        }
    }

    private static String stamp(File f) {
        return f.lastModified() + ":" + f.length();
    }
}
