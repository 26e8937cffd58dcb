// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel;

public interface Configuration {
    String getProperty(String key);

    boolean getBoolean(String key);

    boolean getBoolean(String key, boolean defaultValue);

    int getCheckInterval();

    boolean isManagedClassExcluded(ClassLoader loader, String className);
}
