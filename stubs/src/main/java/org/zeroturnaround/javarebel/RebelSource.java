// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** A directory or jar a class-path root or web root is mapped to, with ant-style include/exclude patterns. */
public class RebelSource {
    private final File file;
    private final List<String> includes;
    private final List<String> excludes;

    public RebelSource(File file, List<String> includes, List<String> excludes) {
        this.file = file;
        this.includes = new ArrayList<String>(includes);
        this.excludes = new ArrayList<String>(excludes);
    }

    public boolean isDir() {
        return !isJar();
    }

    public boolean isJar() {
        return file.isFile() || file.getName().endsWith(".jar");
    }

    /** The directory, or null for a jar. */
    public File getDir() {
        return isDir() ? file : null;
    }

    public File getFile() {
        return file;
    }

    /** Whether a path relative to the source ('/' separated) passes the include and exclude patterns. */
    public boolean acceptPath(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        if (!includes.isEmpty() && !matchesAny(includes, p)) {
            return false;
        }
        return !matchesAny(excludes, p);
    }

    public boolean hasPatterns() {
        return !includes.isEmpty() || !excludes.isEmpty();
    }

    private static boolean matchesAny(List<String> patterns, String path) {
        for (String pattern : patterns) {
            if (toRegex(pattern).matcher(path).matches()) {
                return true;
            }
        }
        return false;
    }

    private static Pattern toRegex(String pattern) {
        String p = pattern.startsWith("/") ? pattern.substring(1) : pattern;
        if (p.endsWith("/")) {
            p += "**";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            if (p.startsWith("**/", i)) {
                sb.append("(.*/)?");
                i += 2;
            } else if (p.startsWith("**", i)) {
                sb.append(".*");
                i += 1;
            } else if (c == '*') {
                sb.append("[^/]*");
            } else if (c == '?') {
                sb.append("[^/]");
            } else {
                sb.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(sb.toString());
    }

    public String toString() {
        return "RebelSource[" + file.getAbsolutePath()
            + (includes.isEmpty() ? "" : ", include " + includes)
            + (excludes.isEmpty() ? "" : ", exclude " + excludes) + "]";
    }
}
