// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel;

public interface RequestIntegration {
    void addRequestListener(RequestListener listener);

    void removeRequestListener(RequestListener listener);
}
