// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.stub;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/** A resource at a URL; a file: URL reads the file's time directly. */
public class UrlResource implements Resource {
    private final URL url;

    public UrlResource(URL url) {
        this.url = url;
    }

    public long lastModified() {
        if ("file".equals(url.getProtocol())) {
            File f = ResourceUtils.getFile(url);
            return f == null ? 0 : f.lastModified();
        }
        try {
            URLConnection c = url.openConnection();
            c.setUseCaches(false);
            long t = c.getLastModified();
            c.getInputStream().close();
            return t;
        } catch (IOException e) {
            return 0;
        }
    }

    public URL toURL() {
        return url;
    }

    public String toString() {
        return url.toString();
    }
}
