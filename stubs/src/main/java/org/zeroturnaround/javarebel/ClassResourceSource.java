// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel;

public interface ClassResourceSource {
    /** The class file of the named class, or null. */
    Resource getClassResource(String className);
}
