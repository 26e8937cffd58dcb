/*
 * Tracks whether the class directories behind a bean archive have changed, so callers know when to
 * rescan. Directories mapped in a resource root's rebel.xml are registered with the resource
 * integration, and any file event on them sets a dirty flag that needsRescan reports until reset
 * clears it. If the integration is disabled or a listener registration fails, needsRescan stays
 * true.
 */
package org.jboss.weld.bootstrap;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class BdaClasspathManager implements FileEventListener {

  private static final Logger log = LoggerFactory.getLogger("Weld");
  private static final boolean enabled = ResourceIntegrationFactory.getInstance().isEnabled();

  private Collection<File> monitoredDirs = Collections.synchronizedSet(new HashSet<File>());
  private volatile boolean dirty = false;
  private volatile boolean failed = false;
  private final FileEventListener listener;

  public BdaClasspathManager() {
    // The same wrapped listener is used for every registration and for removal in destroy.
    listener = WeakUtil.weak(this);
  }

  public boolean isRecursive() {
    return true;
  }

  public void onFileAdd(File file) {
    dirty = true;
  }

  public void onFileChange(File file) {
    dirty = true;
  }

  public void onFileRemove(File file) {
    // Dropping the directory lets a later addDir of the same path register it again.
    monitoredDirs.remove(file);
    dirty = true;
  }

  public void onFileDirty(File file) {
    dirty = true;
  }

  public boolean needsRescan() {
    // When changes cannot be observed, every check asks for a rescan.
    return !enabled || dirty || failed;
  }

  public void reset() {
    dirty = false;
  }


  public void addDir(File f) {
    if (!enabled || failed) return;
    // Set semantics skip duplicates, so each directory is registered once.
    if (monitoredDirs.add(f)) {
      log.echo("Weld plugin will monitor file " + f.getAbsolutePath() + " for modifications");
      // failed never resets, so later directories are ignored and reset cannot end rescanning.
      if(!ResourceIntegrationFactory.getInstance().addFileListener(f, listener)) failed = true;
    }
  }

  /**
   * Monitors the directories that the resource root's rebel.xml maps its classes to.
   */
  public void addResourceRoot(URL resourceRoot) {
    RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(resourceRoot);
    if (sources == null) return;
    for (RebelSource source : sources) {
      if (source.isDir()) addDir(source.getDir());
    }
  }

  public void destroy() {
    ResourceIntegrationFactory.getInstance().removeFileListener(listener);
  }
}
