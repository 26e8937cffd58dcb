// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public class ResourceUtils {

    /** The file of a file: URL, or the jar file of a jar: URL; null otherwise. */
    public static File getFile(URL url) {
        URL u = isJarURL(url) ? extractJarFileURL(url) : url;
        if (!"file".equals(u.getProtocol())) {
            return null;
        }
        try {
            return new File(u.toURI());
        } catch (URISyntaxException e) {
            return new File(u.getPath());
        } catch (IllegalArgumentException e) {
            return new File(u.getPath());
        }
    }

    public static boolean isJarURL(URL url) {
        String p = url.getProtocol();
        return "jar".equals(p) || "zip".equals(p);
    }

    /** jar:file:/a.jar!/x gives file:/a.jar. */
    public static URL extractJarFileURL(URL jarUrl) {
        String path = jarUrl.getPath();
        int sep = path.indexOf("!/");
        String file = sep < 0 ? path : path.substring(0, sep);
        try {
            return new URL(file);
        } catch (MalformedURLException e) {
            try {
                return new URL("file:" + file);
            } catch (MalformedURLException e2) {
                throw new IllegalArgumentException(e2);
            }
        }
    }
}
