/*
 * Holds per-module state for reloading Weld beans: the resolved beans.xml URL, a monitor for it,
 * the JRebel class path sources, and a BdaClasspathManager seeded with their directories. The
 * three static factories differ in where they look for an overriding beans.xml and which sources
 * they keep. All of them go through the private constructor, which builds the monitor and the
 * classpath manager. A thread-local stack records the active companion, so enterMonitor and
 * exitMonitor must be paired. Static helpers read the top of that stack, which lets other code
 * find the current module. rescan pushes this companion, marks the thread as rescanning and merges
 * the callback's results into the caller's list.
 */
package org.zeroturnaround.jrebel.weld1.weblogic;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.weld.bootstrap.BdaClasspathManager;
import org.jboss.weld.bootstrap.BeansXmlMonitor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.util.ThreadLocalStack;

public class JrInjectionArchiveCompanion {

  private static final Logger log = LoggerFactory.getLogger("Weld");

  /**
   * Per-thread stack of active companions. Nested enterMonitor calls push, so the top is the
   * innermost module being processed on this thread.
   */
  private static final ThreadLocalStack<JrInjectionArchiveCompanion> HOLDER = new ThreadLocalStack<JrInjectionArchiveCompanion>();

  private final URL beansXMLURL;
  private final BeansXmlMonitor beansXmlMonitor;
  private final RebelSource[] rebelSources;

  private final BdaClasspathManager bdaClasspathManager = new BdaClasspathManager();

  private JrBeanRescanCallback rescanCallback;

  /**
   * Per-thread count of rescan calls running on this companion. It starts at 0 for each thread,
   * and isRescanning only reports true while it is above zero.
   */
  private ThreadLocal<AtomicInteger> rescanningCounter = new ThreadLocal<AtomicInteger>() {
    protected AtomicInteger initialValue() {
      return new AtomicInteger(0);
    };
  };

  /**
   * Only a jar URL gets rebel.xml sources for its jar file. For any other URL the sources are
   * empty, so the original beans.xml is kept and the classpath manager falls back to the beans.xml
   * location.
   */
  public static JrInjectionArchiveCompanion createWebInfLibCompanion(URL originalBeansXML) {

    RebelSource[] sources = null;
    if (ResourceUtils.isJarURL(originalBeansXML)) {
      URL library = ResourceUtils.extractJarFileURL(originalBeansXML);
      sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(library);
    }

    sources = promoteNullToEmptyArray(sources);
    URL beansXML = resolveBeansXML(originalBeansXML, "META-INF/beans.xml", sources);
    return new JrInjectionArchiveCompanion(beansXML, sources);
  }

  public static JrInjectionArchiveCompanion createEjbJarCompanion(URL originalBeansXML, RebelSource[] rebelSources) {
    rebelSources = promoteNullToEmptyArray(rebelSources);
    URL beansXml = resolveBeansXML(originalBeansXML, "META-INF/beans.xml", rebelSources);
    return new JrInjectionArchiveCompanion(beansXml, rebelSources);
  }

  /**
   * Constructs and initializes a companion for web archive (WEB-INF).
   */
  public static JrInjectionArchiveCompanion createWarCompanion(URL originalBeansXml, RebelSource[] rebelSources, Object servletContext) {

    rebelSources = promoteNullToEmptyArray(rebelSources);

    RebelSource[] servletRebelSources = null;
    if (servletContext instanceof RebelServletContext) {
      servletRebelSources = ServletIntegrationFactory.getInstance().getRebelSources((RebelServletContext) servletContext);
    }

    // if there's a special beans.xml in JRebel config or from the servlet context do not use archive beans.xml from ear
    URL beansXml = resolveBeansXML(originalBeansXml, "WEB-INF/beans.xml", promoteNullToEmptyArray(servletRebelSources));

    // The servlet-context sources only decide which beans.xml is used. The stored sources, and so
    // the watched directories, come from the rebelSources argument.
    return new JrInjectionArchiveCompanion(beansXml, rebelSources);
  }

  private JrInjectionArchiveCompanion(URL beansXMLURL, RebelSource[] rebelSources) {
    this.beansXMLURL = beansXMLURL;
    this.rebelSources = rebelSources;
    // The monitor is null when no beans.xml URL was resolved, so callers of getBeansXMLMonitor
    // must handle null.
    this.beansXmlMonitor = createBeansXMLMonitor(beansXMLURL);
    initBDAClasspathManager();
  }

  private static RebelSource[] promoteNullToEmptyArray(RebelSource[] rebelSources) {
    if (rebelSources == null) {
      return new RebelSource[0];
    }
    return rebelSources;
  }

  private static BeansXmlMonitor createBeansXMLMonitor(URL beansXml) {
    if (beansXml != null) {
      Set<URL> urls = Collections.singleton(beansXml);
      return BeansXmlMonitor.create(urls);
    }
    return null;
  }

  /**
   * Initializes classpath manager for this module.
   */
  private void initBDAClasspathManager() {
    // Directory sources take precedence. If sources exist but none is a directory, nothing is
    // added and the beans.xml fallback is not used either.
    if (rebelSources.length > 0) {
      for (RebelSource source : rebelSources) {
        if (source.isDir()) {
          bdaClasspathManager.addDir(source.getDir());
        }
      }
    } else if (beansXMLURL != null) {
      // TODO Add jars to classpath for watching...
      try {
        if ("file".equals(beansXMLURL.toURI().getScheme())) {
          File file = new File(beansXMLURL.toURI());
          if (file.exists()) {
            // Add this dir as a classpath root
            bdaClasspathManager.addDir(file.getParentFile().getParentFile());
          }
        }
      } catch (URISyntaxException e) {
        // A URI syntax error is only logged, which leaves the manager without a root.
        log.errorEcho(e);
      }
    }
  }

  /**
   * Use rebel sources to resolve the original configuration file URL - whether it's located in the exploded directory.
   */
  private static URL resolveBeansXML(URL originalBeansXML, String beansPath, RebelSource[] rebelSources) {

    /*
     * If the RebelSource file set contains
     * a working directory which contains the a specific beans.xml file, we will use this reference to it.
     * Otherwise, we will stick with the default file..
     */
    for (RebelSource rebelSource : rebelSources) {
      // The first directory source in array order wins if the file exists there and the source
      // accepts the path. A MalformedURLException is logged and the search moves on to the next
      // source.
      if (rebelSource.isDir()) {
        File file = new File(rebelSource.getDir(), beansPath);
        if (file.exists()) {
          if (rebelSource.acceptPath(beansPath)) {
            try {
              return file.toURI().toURL();
            } catch (MalformedURLException e) {
              log.errorEcho(e);
            }
          }
        }
      }
    }
    return originalBeansXML;
  }

  public boolean isRescanNeeded() {
    return bdaClasspathManager.needsRescan();
  }

  public void reset() {
    bdaClasspathManager.reset();
  }

  public BdaClasspathManager getBdaClasspathManager() {
    return bdaClasspathManager;
  }

  /**
   * Mutates classes by appending each callback result whose name was not in the list on entry.
   * Results may be Class objects, which contribute their getName, or Strings. setRescanCallback
   * must have been called before this method.
   */
  public void rescan(List<String> classes) {

    HashSet<String> existingClasses = new HashSet<String>(classes);

    try {
      // Pushing this companion before the callback means that code reached from the callback sees
      // it through getCompanion, and isRescanning returns true.
      enterMonitor();
      rescanningCounter.get().incrementAndGet();
      List<?> rescannedList = rescanCallback.rescan();
      for (Object o : rescannedList) {
        String name = o instanceof Class<?> ? ((Class<?>) o).getName() : (String) o;
        if (!existingClasses.contains(name)) {
          classes.add(name);
        }
      }
    } finally {
      // Runs even if the callback throws, which keeps the counter and the stack balanced for this
      // thread.
      rescanningCounter.get().decrementAndGet();
      exitMonitor();
    }
  }

  public RebelSource[] getRebelSources() {
    return rebelSources;
  }

  /**
   * returns an array of Files with directories that should be further monitored.
   */
  public File[] getRebelSourceFiles() {
    // The set drops duplicate directories, and the order of the returned array is unspecified.
    Set<File> sources = new HashSet<File>();
    if (rebelSources != null) {
      for (RebelSource rebelSource : rebelSources) {
        if (rebelSource.isDir()) {
          sources.add(rebelSource.getDir());
        }
      }
    }
    return sources.toArray(new File[sources.size()]);
  }

  /**
   * Contains the previously resolved beans.xml URL.
   */
  public URL getBeansXMLURL() {
    return beansXMLURL;
  }

  public BeansXmlMonitor getBeansXMLMonitor() {
    return beansXmlMonitor;
  }

  public void setRescanCallback(JrBeanRescanCallback rescanCallback) {
    this.rescanCallback = rescanCallback;
  }

  /**
   * Must be matched by exitMonitor on the same thread.
   */
  public void enterMonitor() {
    HOLDER.push(this);
  }

  public void exitMonitor() {
    HOLDER.pop();
  }

  public static boolean isMonitorActive() {
    return !HOLDER.isEmpty();
  }

  public static JrInjectionArchiveCompanion getCompanion() {
    return HOLDER.peek();
  }

  /**
   * True only while the innermost active companion on this thread is inside rescan. If another
   * companion is pushed on top during a rescan, this returns false.
   */
  public static boolean isRescanning() {
    if (isMonitorActive()) {
      JrInjectionArchiveCompanion companion = JrInjectionArchiveCompanion.getCompanion();
      return companion != null && companion.rescanningCounter.get().intValue() > 0;
    }
    return false;
  }

}
