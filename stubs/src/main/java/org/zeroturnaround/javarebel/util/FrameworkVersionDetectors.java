// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.util;

public class FrameworkVersionDetectors {

    /** The implementation (or else specification) version of the class's package. */
    public static FrameworkVersionDetector byPackageSpec(final Class klass) {
        return new FrameworkVersionDetector() {
            public String detectVersion() {
                Package p = klass.getPackage();
                if (p == null) {
                    return null;
                }
                return p.getImplementationVersion() != null ? p.getImplementationVersion() : p.getSpecificationVersion();
            }
        };
    }
}
