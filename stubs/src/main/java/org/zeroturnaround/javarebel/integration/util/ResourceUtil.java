// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.integration.util;

import java.net.URL;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.stub.UrlResource;

public class ResourceUtil {

    public static Resource asResource(URL url) {
        return new UrlResource(url);
    }
}
