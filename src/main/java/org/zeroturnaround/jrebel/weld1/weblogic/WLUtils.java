/*
 * Adds entries for files in JRebel directory sources to the ZipEntry iterators that archive
 * scanning walks. The three public wrappers take their sources from the companion on top of the
 * thread's stack, or use none if no monitor is active. They also choose the entry prefix:
 * "WEB-INF/classes" for web class roots, empty otherwise. appendRebelWebInfClasses walks each
 * directory source and filters paths by the source's accept rules and by managed-class exclusion.
 * It then merges the resulting entries with the original iterator through MergedSetIterator,
 * comparing entries by name. getRebelSources gathers rebel.xml sources for a set of archive roots.
 */
package org.zeroturnaround.jrebel.weld1.weblogic;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.util.MergedSetIterator;
import org.zeroturnaround.javarebel.util.ZipStreamIterator;

/**
 * Utilities for getting classpath entries from rebel configuration. They add the entries found in the rebel source
 * directories (e.g. as WEB-INF/classes) to the entries that are scanned.
 * 
 * 
 */
public class WLUtils {
  private static final Logger log = LoggerFactory.getLogger("Weld");

  static boolean isBeansXmlPartOfWebInfLib(URL beansXmlUrl) {
    // This is a plain substring test on the URL path. For a jar URL the path includes the jar
    // file, so file:/app/WEB-INF/lib/a.jar!/META-INF/beans.xml matches.
    return beansXmlUrl.getPath().contains("WEB-INF/lib/");
  }

  /**
   * Entries in a WEB-INF/lib jar sit at the jar root, so entries from source directories get no
   * prefix.
   */
  public static Iterator<ZipEntry> appendRebelWebInfLibClasses(ZipInputStream zipInputStream) {
    Iterator<ZipEntry> iterator = new ZipStreamIterator(zipInputStream);
    RebelSource[] rebelSources = new RebelSource[0];
    if (JrInjectionArchiveCompanion.isMonitorActive()) {
      rebelSources = JrInjectionArchiveCompanion.getCompanion().getRebelSources();
    }
    return appendRebelWebInfClasses(iterator, rebelSources, "");
  }

  public static Iterator<ZipEntry> appendRebelWebInfClasses(Iterator<ZipEntry> original) {
    RebelSource[] rebelSources = new RebelSource[0];
    if (JrInjectionArchiveCompanion.isMonitorActive()) {
      rebelSources = JrInjectionArchiveCompanion.getCompanion().getRebelSources();
    }

    return appendRebelWebInfClasses(original, rebelSources, "WEB-INF/classes");
  }

  public static Iterator<ZipEntry> appendRebelClasses(Iterator<ZipEntry> original) {
    RebelSource[] rebelSources = new RebelSource[0];
    if (JrInjectionArchiveCompanion.isMonitorActive()) {
      rebelSources = JrInjectionArchiveCompanion.getCompanion().getRebelSources();
    }

    return appendRebelWebInfClasses(original, rebelSources, "");
  }

  /**
   * Appends the remaining classes to the iterator that was created from the original zipinput stream. Also performs removing ignored classes in the meantime.
   */
  public static Iterator<ZipEntry> appendRebelWebInfClasses(Iterator<ZipEntry> original, RebelSource[] rebelSources, String prefix) {

    List<ZipEntry> list = new ArrayList<ZipEntry>();
    if (rebelSources != null) {
      for (RebelSource source : rebelSources) {
        if (source.isDir()) {
          collectEntriesFromRebelSource(source, list, source.getDir(), prefix);
        }
      }
    }

    // With no extra entries, the original iterator is returned unchanged and no merge is done.
    if (!list.isEmpty()) {
      return new MergedSetIterator(list.iterator(), original, new Comparator<ZipEntry>() {
        public int compare(ZipEntry e1, ZipEntry e2) {
          return (e1.getName().compareTo(e2.getName()));
        }
      });
    } else {
      return original;
    }
  }

  private static interface FileVisitor {
    void visitFile(String path);
  }

  private static void walkFileTree(File root, FileVisitor visitor) {
    walkFileTree(root, visitor, "");
  }

  /**
   * Paths are relative to the starting root. A directory is reported with a trailing slash before
   * its contents, so the order is com/, then com/a/, then com/a/B.class. Files have no trailing
   * slash.
   */
  private static void walkFileTree(File currentRoot, FileVisitor visitor, String currentPath) {
    File[] files = currentRoot.listFiles();
    // listFiles() returns null for missing or unreadable directories
    if (files == null) {
      return;
    }
    for (File file : files) {
      if (file.isDirectory()) {
        String newPath = currentPath.length() == 0 ? file.getName() + "/" : currentPath + file.getName() + "/";
        visitor.visitFile(newPath);
        walkFileTree(file, visitor, newPath);
      } else {
        visitor.visitFile(currentPath + file.getName());
      }
    }
  }

  /**
   * Walks the file structure and creates the ZipEntries that weld expects.
   */
  private static void collectEntriesFromRebelSource(final RebelSource source, final List<ZipEntry> entries, File dir, String prefix) {

    final Configuration conf = ConfigurationFactory.getInstance();

    // Makes sure exactly one slash joins the prefix and the path. For example, "WEB-INF/classes"
    // becomes "WEB-INF/classes/", which turns com/a/B.class into WEB-INF/classes/com/a/B.class; an
    // empty prefix stays empty.
    final String effectivePrefix = (prefix.length() != 0 && !prefix.endsWith("/")) ? prefix + "/" : prefix;

    walkFileTree(dir, new FileVisitor() {
      @Override
      public void visitFile(String path) {
        // The path is checked relative to the source directory, before the prefix is added.
        if (!source.acceptPath(path)) {
          log.trace("Path {} rejected for source {}", path, source);
          return;
        }

        // Filter excluded managed classes from entries
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // With no context class loader, the exclusion check is skipped and every accepted path is
        // kept.
        if (cl != null) {
          if (path.endsWith(".class")) {
            // Only class files are checked here. For example, com/a/B.class becomes com.a.B, while
            // directory paths ending in "/" are never checked.
            String className = path.substring(0, path.length() - ".class".length()).replace('/', '.');

            if (conf.isManagedClassExcluded(cl, className)) {
              log.trace("Managed class {} excluded from classloader {}.", className, cl);
              return;
            }
          }
        }
        entries.add(new ZipEntry(effectivePrefix + path));
      }
    });
  }

  /**
   * Roots whose lookup returns null are skipped, and sources from the other roots are concatenated
   * in root order. archiveRoots must not be null.
   */
  public static RebelSource[] getRebelSources(File[] archiveRoots) {
    if (archiveRoots.length == 0)
      return new RebelSource[0];
    List<RebelSource> sources = new ArrayList<RebelSource>();
    for (File root : archiveRoots) {
      RebelSource[] rootSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(root);
      if (rootSources != null) {
        for (RebelSource s : rootSources) {
          sources.add(s);
        }
      }
    }
    return sources.toArray(new RebelSource[sources.size()]);
  }
}
