// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.stub;

import org.zeroturnaround.javarebel.Configuration;

/**
 * Reads system properties. rebel.check_interval: milliseconds (default 0);
 * rebel.excluded_classes: comma-separated class name prefixes that are excluded.
 */
public class HostConfiguration implements Configuration {

    public String getProperty(String key) {
        return System.getProperty(key);
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getProperty(key));
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String v = getProperty(key);
        return v == null ? defaultValue : Boolean.parseBoolean(v.trim());
    }

    public int getCheckInterval() {
        return Integer.getInteger("rebel.check_interval", 0);
    }

    public boolean isManagedClassExcluded(ClassLoader loader, String className) {
        String excluded = getProperty("rebel.excluded_classes");
        if (excluded != null) {
            for (String prefix : excluded.split(",")) {
                if (prefix.trim().length() > 0 && className.startsWith(prefix.trim())) {
                    return true;
                }
            }
        }
        return false;
    }
}
