// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel;

import java.io.File;

public interface FileEventListener {
    boolean isRecursive();

    void onFileAdd(File file);

    void onFileChange(File file);

    void onFileRemove(File file);

    void onFileDirty(File file);
}
