// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.stub.HostLogger;

public class LoggerFactory {
    private static final Logger ROOT = new HostLogger(null);

    public static Logger getLogger(String name) {
        return new HostLogger(name);
    }

    public static Logger getInstance() {
        return ROOT;
    }
}
