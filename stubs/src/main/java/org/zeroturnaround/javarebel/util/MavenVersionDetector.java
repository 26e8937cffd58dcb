// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.util;

import java.io.InputStream;
import java.util.Properties;

/** The version in META-INF/maven/group/artifact/pom.properties, read through a class's loader. */
public class MavenVersionDetector implements FrameworkVersionDetector {
    private final Class<?> klass;
    private final String groupId;
    private final String artifactId;

    public MavenVersionDetector(Class klass, String groupId, String artifactId) {
        this.klass = klass;
        this.groupId = groupId;
        this.artifactId = artifactId;
    }

    public String detectVersion() {
        ClassLoader cl = klass.getClassLoader() != null ? klass.getClassLoader() : ClassLoader.getSystemClassLoader();
        InputStream in = cl.getResourceAsStream("META-INF/maven/" + groupId + "/" + artifactId + "/pom.properties");
        if (in == null) {
            return null;
        }
        try {
            Properties p = new Properties();
            p.load(in);
            return p.getProperty("version");
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
