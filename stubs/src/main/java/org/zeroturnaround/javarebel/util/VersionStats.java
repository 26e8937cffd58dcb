// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.util;

import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.LoggerFactory;

/** Reports the version of a framework, once per framework and version. */
public class VersionStats {
    private static final Set<String> REPORTED = new HashSet<String>();

    private final String name;
    private final FrameworkVersionDetector detector;

    public VersionStats(String name, FrameworkVersionDetector detector) {
        this.name = name;
        this.detector = detector;
    }

    public void report() {
        String version = detector.detectVersion();
        synchronized (REPORTED) {
            if (!REPORTED.add(name + " " + version)) {
                return;
            }
        }
        LoggerFactory.getInstance().info("{} version: {}", name, version);
    }
}
