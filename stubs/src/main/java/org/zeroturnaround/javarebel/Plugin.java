// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel;

public interface Plugin {
    void preinit();

    boolean checkDependencies(ClassLoader classLoader, ClassResourceSource source);

    String getAuthor();

    String getDescription();

    String getId();

    String getName();

    String getWebsite();
}
