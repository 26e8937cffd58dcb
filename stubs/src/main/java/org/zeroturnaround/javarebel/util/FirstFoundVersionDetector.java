// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.util;

/** The first version one of the detectors finds. */
public class FirstFoundVersionDetector implements FrameworkVersionDetector {
    private final FrameworkVersionDetector[] detectors;

    public FirstFoundVersionDetector(FrameworkVersionDetector[] detectors) {
        this.detectors = detectors;
    }

    public String detectVersion() {
        for (FrameworkVersionDetector d : detectors) {
            String v = d.detectVersion();
            if (v != null) {
                return v;
            }
        }
        return null;
    }
}
