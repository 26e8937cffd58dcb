// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel;

/** A servlet context the host knows the web root of. */
public interface RebelServletContext {
    String getRealPath(String path);
}
