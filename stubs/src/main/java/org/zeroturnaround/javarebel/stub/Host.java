// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.stub;

import java.util.List;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RequestListener;

/** What the host does around a request, and the explicit checks. */
public class Host {

    /**
     * Reloads changed classes and fires file events, calls rawRequest then beforeRequest on the
     * request listeners (higher priority first), runs the work unless a rawRequest answered true,
     * then calls requestFinally on each; all on the calling thread.
     */
    public static void request(Object request, Object response, Runnable work) {
        checkClasses();
        checkFiles();
        List<RequestListener> listeners = HostRequests.INSTANCE.ordered();
        try {
            boolean handled = false;
            for (RequestListener l : listeners) {
                try {
                    handled |= l.rawRequest(null, request, response);
                } catch (RuntimeException e) {
                    LoggerFactory.getInstance().error("rawRequest failed", e);
                }
            }
            if (!handled) {
                for (RequestListener l : listeners) {
                    try {
                        l.beforeRequest();
                    } catch (RuntimeException e) {
                        LoggerFactory.getInstance().error("beforeRequest failed", e);
                    }
                }
                work.run();
            }
        } finally {
            for (RequestListener l : listeners) {
                try {
                    l.requestFinally();
                } catch (RuntimeException e) {
                    LoggerFactory.getInstance().error("requestFinally failed", e);
                }
            }
        }
    }

    /** Redefines the classes loaded from directories whose .class file changed and fires their class events. */
    public static boolean checkClasses() {
        return HostReloader.INSTANCE.checkAll();
    }

    /** Compares the watched directories with their last snapshot and fires the file events. */
    public static void checkFiles() {
        HostFiles.INSTANCE.check();
    }
}
