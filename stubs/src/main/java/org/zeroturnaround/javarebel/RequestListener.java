// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel;

public interface RequestListener {
    boolean rawRequest(Object context, Object request, Object response);

    void beforeRequest();

    void requestFinally();

    int priority();
}
