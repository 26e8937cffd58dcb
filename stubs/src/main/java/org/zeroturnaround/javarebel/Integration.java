// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel;

import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;

public interface Integration {
    void addIntegrationProcessor(ClassLoader loader, String className, ClassBytecodeProcessor processor);

    void addIntegrationProcessor(ClassLoader loader, String[] classNames, ClassBytecodeProcessor processor);

    void addIntegrationProcessor(String className, ClassBytecodeProcessor processor);

    Enumeration<URL> getTransparentResources(ClassLoader loader, String name);

    RebelSource[] getRebelSources(ClassLoader loader);

    Enumeration<URL> findRebelResources(ClassLoader loader, String name);

    /** Returns null when the caller is to define the class itself. */
    Class<?> defineReloadableClass(ClassLoader loader, String name, byte[] bytecode, ProtectionDomain domain, boolean flag);

    void redefineReloadableClass(Class<?> klass, byte[] bytecode, boolean flag);
}
