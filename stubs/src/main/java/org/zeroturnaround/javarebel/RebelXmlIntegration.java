// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URL;

public interface RebelXmlIntegration {
    RebelSource[] getRebelClassPathSources(URL root);

    RebelSource[] getRebelClassPathSources(File root);

    RebelSource[] getRebelWebSources(URL root);

    RebelSource[] getRebelWebSources(File root);
}
