// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel;

public interface ClassBytecodeProcessor {
    /** Returns the patched bytes of the class. */
    byte[] process(ClassLoader loader, String className, byte[] bytecode);
}
