// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel;

import java.io.File;

public interface ResourceIntegration {
    boolean isEnabled();

    boolean addFileListener(File dir, FileEventListener listener);

    void removeFileListener(FileEventListener listener);
}
