// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.zeroturnaround.javarebel.RequestIntegration;
import org.zeroturnaround.javarebel.RequestListener;

/** Keeps the request listeners. */
public class HostRequests implements RequestIntegration {
    public static final HostRequests INSTANCE = new HostRequests();

    private final List<RequestListener> listeners = new ArrayList<RequestListener>();

    public synchronized void addRequestListener(RequestListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeRequestListener(RequestListener listener) {
        listeners.remove(listener);
    }

    /** The listeners, higher priority first. */
    public synchronized List<RequestListener> ordered() {
        List<RequestListener> result = new ArrayList<RequestListener>(listeners);
        Collections.sort(result, new Comparator<RequestListener>() {
            public int compare(RequestListener a, RequestListener b) {
                return Integer.compare(b.priority(), a.priority());
            }
        });
        return result;
    }
}
