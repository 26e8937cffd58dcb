// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.util;

/** The version of another detector cut to major.minor. */
public class MajorMinorOnlyFrameworkVersion implements FrameworkVersionDetector {
    private final FrameworkVersionDetector detector;

    public MajorMinorOnlyFrameworkVersion(FrameworkVersionDetector detector) {
        this.detector = detector;
    }

    public String detectVersion() {
        String v = detector.detectVersion();
        if (v == null) {
            return null;
        }
        String[] parts = v.split("\\.");
        return parts.length < 2 ? v : parts[0] + "." + parts[1];
    }
}
