/*
 * Hot-reloads a running Weld deployment when classes change. The class listener records every
 * changed class and sets the shared `dirty` flag when a known bean class changes. On each request
 * the early listener runs `runEarlyReload`. It rescans deployment archives, refreshes beans.xml
 * state, name caches and EJB references, then redeploys what was rescanned. The late listener runs
 * in `beforeRequest` only while `dirty` is set and clears it. It then re-injects instances and
 * schedules contexts for cleanup. Both phases run inside the same monitor so `isReloading()`
 * reports them, and `destroy()` removes the listeners registered by the constructor.
 */
package org.zeroturnaround.jrebel.weld1;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.context.SessionScoped;
import javax.enterprise.context.spi.Context;
import javax.enterprise.context.spi.Contextual;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.InjectionTarget;

import org.jboss.weld.Container;
import org.jboss.weld.JrBeanDeployment;
import org.jboss.weld.JrBeanManager;
import org.jboss.weld.JrContext;
import org.jboss.weld.JrManagedBean;
import org.jboss.weld.JrWeldBootstrap;
import org.jboss.weld.bean.RIBean;
import org.jboss.weld.bootstrap.BeanDeployment;
import org.jboss.weld.bootstrap.GlassfishDeployment;
import org.jboss.weld.bootstrap.GlassfishJCDIHelper;
import org.jboss.weld.bootstrap.JrBeanDeploymentArchive;
import org.jboss.weld.bootstrap.api.Service;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.Deployment;
import org.jboss.weld.context.ForwardingContextual;
import org.jboss.weld.context.api.ContextualInstance;
import org.jboss.weld.manager.BeanManagerImpl;
import org.jboss.weld.serialization.spi.helpers.SerializableContextual;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.ClassEventListenerUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.RequestListenerUtil;
import org.zeroturnaround.jrebel.weld1.weblogic.JrManagedInstance;

/**
 * Implements Weld's `Service`; its `cleanup()` is empty, so tearing down the listeners is left to
 * `destroy()`.
 */
public class WeldReloader implements Service {

  private static final String BEAN_ADD_KEY = "rebel.weld.bean_add";
  private static final String REFIRE_EVENTS_KEY = "rebel.weld.refire_events";
  
  /**
   * Read once when the class loads and defaults to true. When false, `runEarlyReload` returns
   * before rescanning or redeploying anything, even while dirty.
   */
  private static final boolean BEAN_ADD = ConfigurationFactory.getInstance()
      .getBoolean(BEAN_ADD_KEY, true);

  public static final boolean REFIRE_EVENTS = ConfigurationFactory.getInstance()
      .getBoolean(REFIRE_EVENTS_KEY, true);

  public final static String BEFORE_REQUEST_MONITOR_ID = "weld-beforeRequest";
  /**
   * Holds every reloaded class, bean or not, until `runEarlyReload` drains it. It is synchronized
   * because the class listener adds to it while the early reload copies and clears it.
   */
  private final Set<Class<?>> changedSinceLastRequest = Collections.synchronizedSet(new HashSet<Class<?>>());
  
  private static final Logger log = LoggerFactory.getLogger("Weld");

  /**
   * Static, so it counts late reloads across every reloader instance. It rises by one each time
   * the late listener starts a reload.
   */
  private static volatile int dirtyCount = 0;

  private final JrWeldBootstrap bootstrap;
  /**
   * Set by a class event for a known bean class, or by `runEarlyReload` when an archive needs
   * rescanning. Only the late listener clears it, so the early phase never consumes it.
   */
  private volatile boolean dirty = false;

  /**
   * Null until `setJrManagedInstanceMap` is called and again after `destroy()`; while null,
   * `reinjectWeblogicBeans` does nothing.
   */
  private volatile Map<Object, JrManagedInstance> jrManagedInstanceMap;

  private final ClassEventListener classEventListener = new ClassEventListener() {

    @Override
    public void onClassEvent(int eventType, Class<?> klass) {
      // Once dirty, the bean-class lookup is skipped. The class is still recorded below, so the
      // early reload's changed-class set includes non-bean classes too.
      if (!dirty && bootstrap.getBeanClasses().contains(klass)) {
        log.trace("reloader dirty: " + klass.getName());
        dirty = true;
      }
      changedSinceLastRequest.add(klass);
    }

    @Override
    public int priority() {
      return 0;
    }
  };

  private final RequestListener earlyRequestListener = new RequestListener() {
    private final ReRunThrottler throttler = new ReRunThrottler();

    @Override
    public boolean rawRequest(Object context, Object request, Object response) {
      if (throttler.shouldThrottle()) {
        return false;
      }
      // Nothing to reload while the container or deployment is unavailable
      if (!Container.available() || bootstrap.jrGetDeployment() == null) {
        return false;
      }

      StopWatch sw = log.createStopWatch("WeldReloader#earlyReload");
      // Entering the monitor makes `isReloading()` return true during the reload. Exiting in
      // `finally` keeps it balanced if the reload throws.
      MonitorUtil.enter(BEFORE_REQUEST_MONITOR_ID);
      try {
        runEarlyReload();
      } finally {
        MonitorUtil.exit(BEFORE_REQUEST_MONITOR_ID);
        sw.stop();
      }
      return false;
    }

    @Override
    public void beforeRequest() {
    }

    @Override
    public void requestFinally() {
    }

    @Override
    public int priority() {
      // Sits above the late listener's -10, matching the order early reload first, late reload
      // after.
      return -2;
    }
  };

  private final RequestListener lateRequestListener = new RequestListener() {

    @Override
    public boolean rawRequest(Object context, Object request, Object response) {
      // not used
      return false;
    }

    @Override
    public void beforeRequest() {
      // Cheap early exit: without a pending change the late phase does no work on this request.
      if (!dirty) {
        return;
      }

      // Nothing to reload while the container or deployment is unavailable
      if (!Container.available() || bootstrap.jrGetDeployment() == null) {
        return;
      }
      // Cleared before the reload runs, not after. A class event arriving during the reload sets
      // it again and is handled on a later request.
      dirty = false;
      dirtyCount++;

      StopWatch sw = log.createStopWatch("WeldReloader#lateReload");
      MonitorUtil.enter(BEFORE_REQUEST_MONITOR_ID);
      try {
        runLateReload();
      } finally {
        MonitorUtil.exit(BEFORE_REQUEST_MONITOR_ID);
        sw.stop();
      }
    }

    @Override
    public void requestFinally() {
    }

    @Override
    public int priority() {
      return -10; // run later than normal requestListeners
    }
  };

  private final ClassEventListener classEventListenerRef;
  private final RequestListener earlyRequestListenerRef;
  private final RequestListener lateRequestListenerRef;

  /**
   * Registers all three listeners as soon as the reloader is built. The wrapped listener objects
   * are kept so `destroy()` can remove exactly the instances that were added.
   */
  public WeldReloader(JrWeldBootstrap bootstrap) {
    this.bootstrap = bootstrap;
    classEventListenerRef = ClassEventListenerUtil.bindContextClassLoader(classEventListener);
    ReloaderFactory.getInstance().addClassReloadListener(classEventListenerRef);

    earlyRequestListenerRef = RequestListenerUtil.bindContextClassLoader(earlyRequestListener);
    RequestIntegrationFactory.getInstance().addRequestListener(earlyRequestListenerRef);
    lateRequestListenerRef = RequestListenerUtil.bindContextClassLoader(lateRequestListener);
    RequestIntegrationFactory.getInstance().addRequestListener(lateRequestListenerRef);
  }

  /**
   * Schedules each `JrContext` for cleanup with no reloader attached, unregisters the listeners,
   * and drops the WebLogic instance map.
   */
  public void destroy() {
    for (Context context : bootstrap.jrGetContexts()) {
      if (context instanceof JrContext) {
        ((JrContext) context).jrScheduleForCleanup(null);
      }
    }

    ReloaderFactory.getInstance().removeClassReloadListener(classEventListenerRef);
    RequestIntegrationFactory.getInstance().removeRequestListener(earlyRequestListenerRef);
    RequestIntegrationFactory.getInstance().removeRequestListener(lateRequestListenerRef);
    jrManagedInstanceMap = null;
  }

  /**
   * Walks every contextual id in the context. Only instances whose bean class is one of the
   * bootstrap's bean classes are removed. Beans of the implicit servlet object holder class and
   * application-scoped beans are kept. Contextuals that cannot be resolved to a `Bean` are
   * skipped.
   */
  public void cleanUpContext(JrContext context) {
    log.info("Cleaning up context " + MiscUtil.identityToString(context));

    Iterator<String> iter = context.__contextualIdIterator();
    while (iter.hasNext()) {
      String id = iter.next();

      ContextualInstance<Object> contextualInstance = context.__getBeanInstance(id);
      Bean<?> bean  = getBean(contextualInstance.getContextual());
      if (bean == null) {
        continue;
      }

      if (bean.getBeanClass().getName().equals(SpecialClasses.IMPLICIT_SERVLET_OBJECT_HOLDER.getName())
          || ApplicationScoped.class.equals(bean.getScope())) {
        log.info("Not removing bean of type '{}' during context cleanup", bean.getBeanClass().getName());
        continue;
      }

      if (bootstrap.getBeanClasses().contains(bean.getBeanClass())) {
        log.trace("Removing bean of type '{}' during context cleanup", bean.getBeanClass().getName());
        context.removeBeanInstance(id);
      }
    }
  }

  /**
   * Unwraps recursively until a `Bean` is reached. For example, a `SerializableContextual`
   * wrapping a `ForwardingContextual` around a bean goes through `get()`, then `delegate()`, then
   * returns the bean. Returns null for null, for unknown implementations, or when the reflective
   * call fails.
   */
  private static Bean<?> getBean(Contextual<?> contextual) {
    if (contextual == null) {
      return null;
    }
    if (contextual instanceof Bean<?>) {
      return (Bean<?>) contextual;
    }
    if (contextual instanceof SerializableContextual<?, ?>) {
      return getBean(((SerializableContextual<?, ?>) contextual).get());
    }
    if (contextual instanceof ForwardingContextual) {
      try {
        // delegate() is protected, so it is looked up on ForwardingContextual itself, made
        // accessible and invoked reflectively rather than called directly.
        Method method = ForwardingContextual.class.getDeclaredMethod("delegate");
        method.setAccessible(true);
        Contextual<?> delegate = (Contextual<?>) method.invoke(contextual);
        return getBean(delegate);
      } catch (Exception e) {
        log.error(e);
      }
      return null;
    }
    log.warn("Unexpected Contextual implementation: {}", contextual.getClass().getName());
    return null;
  }

  public static boolean isReloading() {
    return MonitorUtil.isActive(BEFORE_REQUEST_MONITOR_ID);
  }

  public static int getDirtyCount() {
    return dirtyCount;
  }

  /**
   * Marks the reloader dirty when any archive reports a needed rescan, then does the bean-level
   * reload only if dirty. `dirty` is left set so the late listener still runs for this change.
   */
  private void runEarlyReload() {
    // Check if Deployer needs rescanning
    for (JrBeanDeploymentArchive deploymentArchive : getRebelDeploymentArchives()) {
      if (deploymentArchive.needsRescan()) {
        log.trace(MiscUtil.identityToString(deploymentArchive) + " needs rescanning");
        dirty = true;
      }
    }

    if (!dirty || !BEAN_ADD) {
      return;
    }
    log.info("rescanning and redeploying weld beans");

    ReloaderUtil.checkAndReload(bootstrap.getBeanClasses());
    
    Set<String> classesChanged;
    // The set is copied and cleared while its lock is held, because iterating a synchronized set
    // needs that lock, and a class added in between would otherwise be cleared unprocessed.
    synchronized (changedSinceLastRequest) {
      classesChanged = WeldUtil.namesOfClasses(new HashSet<Class<?>>(changedSinceLastRequest));
      changedSinceLastRequest.clear();
    }
    
    // Publishes the changed class names for the duration of scanning and redeploying.
    // `scanArchive` and `WeldUtil.haveClassesInInterceptorsMapChanged` read them. The `finally`
    // resets them even if redeploying fails.
    WeldReloadHelper.setChangedClasses(classesChanged);
    try {
      Set<BeanDeploymentArchive> scannedArchives = scanArchives();

      // An empty scan result means nothing was rescanned or had a changed class, so deployments
      // are left untouched.
      if (!scannedArchives.isEmpty()) {
        updateDeployments(scannedArchives);
        updateEjbReferencesEarly();
        redeployBeans(scannedArchives);
      }
    } finally {
      WeldReloadHelper.setChangedClasses(null);
    }
  }

  /**
   * Runs in order: late EJB references first, then re-injection of managed and GlassFish
   * instances, then scheduling context cleanup, and finally WebLogic-held instances.
   */
  private void runLateReload() {
    updateEjbReferencesLate();
    reinjectInstances();
    scheduleContextsForCleanup();
    reinjectWeblogicBeans();
  }

  private void scheduleContextsForCleanup() {
    for (Context context : bootstrap.jrGetContexts()) {
      if (context instanceof JrContext) {
        // Application and session contexts are never scheduled, so their instances survive a
        // reload. Every other `JrContext` gets this reloader, which later calls `cleanUpContext`.
        if (ApplicationScoped.class.equals(context.getScope()) || SessionScoped.class.equals(context.getScope())) {
          log.info("Skipping context cleanup on context:  {}", context);
          continue;
        }
        ((JrContext) context).jrScheduleForCleanup(this);
      } else {
        log.warn("Found context that is not instance of JrContext: {}",
            context.getClass());
      }
    }
  }

  private void reinjectWeblogicBeans() {
    if (jrManagedInstanceMap == null) {
      return;
    }

    for (Map.Entry<Object, JrManagedInstance> entry : jrManagedInstanceMap.entrySet()) {
      InjectionTarget<Object> injectionTarget = entry.getValue().getInjectionTarget();

      // Re-injects only instances whose injection target is WebLogic's Weld EJB target class. Each
      // is injected with the creational context stored alongside it.
      if ("com.oracle.injection.provider.weld.WeldEjbBeanManager$ExtendedInjectionTarget"
          .equals(injectionTarget.getClass().getName())) {
        injectionTarget.inject(entry.getKey(), entry.getValue().getCreationalContext());
      }
    }
  }

  private List<JrBeanDeploymentArchive> getRebelDeploymentArchives() {
    List<JrBeanDeploymentArchive> archiveList = new ArrayList<JrBeanDeploymentArchive>();
    for (BeanDeploymentArchive archive : getDeploymentArchives()) {
      if (archive instanceof JrBeanDeploymentArchive) {
        archiveList.add((JrBeanDeploymentArchive)archive);
      } else {
        log.trace("Deployment archive does not monitor beans.xml files: {}",
            archive.getClass().getName());
      }
    }
    return archiveList;
  }

  /**
   * Collects the root archives and every archive reachable from them into one set, so each appears
   * once however often it is referenced.
   */
  private Collection<BeanDeploymentArchive> getDeploymentArchives() {
    Set<BeanDeploymentArchive> allDeploymentArchives = new HashSet<BeanDeploymentArchive>();
    for (BeanDeploymentArchive rootDeploymentArchive : bootstrap.jrGetDeployment()
        .getBeanDeploymentArchives()) {
      getChildDeploymentArchives(rootDeploymentArchive, allDeploymentArchives);
    }
    return allDeploymentArchives;
  }

  private void getChildDeploymentArchives(BeanDeploymentArchive parent, Set<BeanDeploymentArchive> allDeploymentArchives) {
    if (allDeploymentArchives.contains(parent)) {
      return; // circular deps
    }
    allDeploymentArchives.add(parent);
    // Iterates an array copy of the children. The set check above stops recursion on cycles such
    // as A listing B and B listing A.
    for (BeanDeploymentArchive beanDeploymentArchive : parent.getBeanDeploymentArchives().toArray(new BeanDeploymentArchive[0])) {
      getChildDeploymentArchives(beanDeploymentArchive, allDeploymentArchives);
    }
  }

  /**
   * A failure in one archive is logged and the rest still update. The deployment manager's name
   * cache is cleared at the end in every case.
   */
  private void updateDeployments(Set<BeanDeploymentArchive> scannedArchives) {
    for (BeanDeploymentArchive bda : scannedArchives) {
      BeanDeployment deployment = bootstrap.getBeanDeployments().get(bda);
      if (deployment != null) {
        try {
          updateDeployment(deployment);
          clearBeanNameCache(deployment.getBeanManager());
        } catch (Exception e) {
          log.errorEcho(e);
        }
      }
    }
    clearBeanNameCache(bootstrap.getDeploymentManager());
  }

  /**
   * Restores the thread's context class loader after `redeployBeans`, whatever that call leaves
   * set, including when it throws.
   */
  private void redeployBeans(Set<BeanDeploymentArchive> scannedArchives) {
    ClassLoader oldTCL = Thread.currentThread().getContextClassLoader();
    try {
      bootstrap.redeployBeans(scannedArchives);
    } finally {
      Thread.currentThread().setContextClassLoader(oldTCL);
    }
  }

  private void updateDeployment(BeanDeployment deployment) {
    if (deployment instanceof JrBeanDeployment) {
      ((JrBeanDeployment)deployment).jrUpdateBeansXml();
    } else {
      log.warn("Could not reload beans.xml for BeanDeployment {}", MiscUtil.identityToString(deployment));
    }
  }

  private void clearBeanNameCache(BeanManagerImpl beanManager) {
    if (beanManager instanceof JrBeanManager) {
      ((JrBeanManager)beanManager).cleanupBeanNameCache();
    } else {
      log.warn("Bean manager is not instance of JrBeanManager : {}", MiscUtil.identityToString(beanManager));
    }
  }

  /**
   * Returns only archives that were rescanned or that contain a changed class. Non-empty means
   * `runEarlyReload` updates and redeploys exactly these.
   */
  private Set<BeanDeploymentArchive> scanArchives() {
    Set<BeanDeploymentArchive> checkedBDAs = new HashSet<BeanDeploymentArchive>();
    Set<BeanDeploymentArchive> scannedBDAs = new HashSet<BeanDeploymentArchive>();
    for (BeanDeploymentArchive deploymentArchive : bootstrap.jrGetDeployment().getBeanDeploymentArchives()) {
      scanArchive(deploymentArchive, checkedBDAs, scannedBDAs);
    }
    return scannedBDAs;
  }

  private void scanArchive(BeanDeploymentArchive bda, Set<BeanDeploymentArchive> checkedBDAs, Set<BeanDeploymentArchive> scannedBDAs) {
    // `add` returns false for an archive already seen. For a root A whose child B lists A again, A
    // is visited once and the recursion ends.
    if (!checkedBDAs.add(bda)) { // already checked
      return;
    }
    if (bda instanceof JrBeanDeploymentArchive) {
      final JrBeanDeploymentArchive jrBda = ((JrBeanDeploymentArchive)bda);
      if (jrBda.needsRescan()) {
        jrBda.__rescan();
        scannedBDAs.add(bda);
      }
    } else if (!Collections.disjoint(bda.getBeanClasses(), WeldReloadHelper.getChangedClasses())) {
      // An archive that cannot rescan itself (Weld SE) is redeployed when one of its classes changed
      scannedBDAs.add(bda);
    }
    for (BeanDeploymentArchive archive : bda.getBeanDeploymentArchives()) {
      scanArchive(archive, checkedBDAs, scannedBDAs);
    }
  }

  /**
   * Each archive's `jrRepopulateDuringEarlyReload()` picks the phase for its EJB references. Every
   * rebel archive is handled by exactly one of this method and `updateEjbReferencesLate`.
   */
  private void updateEjbReferencesEarly() {
    for (JrBeanDeploymentArchive deploymentArchive : getRebelDeploymentArchives()) {
      if (deploymentArchive.jrRepopulateDuringEarlyReload()) {
        updateEjbReferences(deploymentArchive);
      }
    }
  }

  private void updateEjbReferencesLate() {
    for (JrBeanDeploymentArchive deploymentArchive : getRebelDeploymentArchives()) {
      if (!deploymentArchive.jrRepopulateDuringEarlyReload()) {
        updateEjbReferences(deploymentArchive);
      }
    }
  }

  /**
   * Repopulates the archive's EJB descriptors before its deployment updates its EJBs. The
   * deployment update happens only when the deployment is a `JrBeanDeployment`.
   */
  private void updateEjbReferences(JrBeanDeploymentArchive deploymentArchive) {
    deploymentArchive.jrRepopulateEJBDescriptors();
    BeanDeployment deployment = bootstrap.getBeanDeployments().get(deploymentArchive);
    if (deployment instanceof JrBeanDeployment) {
      ((JrBeanDeployment) deployment).jrUpdateEjbs();
    }
  }

  /**
   * Brackets the work with the GlassFish enter/exit calls and holds the bootstrap's lock while
   * walking its deployments. A GlassFish re-injection failure is logged and the next deployment
   * continues.
   */
  private void reinjectInstances() {
    Deployment d = bootstrap.jrGetDeployment();
    enter(d);
    try {
      synchronized (bootstrap) {
        for (BeanDeployment beanDeployment : bootstrap.getBeanDeployments().values()) {
          reinjectManagedBeans(beanDeployment);
          try {
            GlassfishJCDIHelper.reinjectInstances(beanDeployment.getBeanManager());
          } catch (Exception e) {
            log.errorEcho(e);
          }
        }
      }
    } finally {
      exit(d);
    }
  }

  private void reinjectManagedBeans(BeanDeployment bd) {
    for (RIBean<?> bean : bd.getBeanDeployer().getEnvironment().getBeans()) {
      if (bean instanceof JrManagedBean) {
        ((JrManagedBean) bean).jrReinject();
      }
    }
  }

  /**
   * No-op unless the deployment is a `GlassfishDeployment`; `exit` mirrors it.
   */
  private void enter(Deployment d) {
    if (d instanceof GlassfishDeployment) {
      ((GlassfishDeployment)d).__enter();
    }
  }

  private void exit(Deployment d) {
    if (d instanceof GlassfishDeployment) {
      ((GlassfishDeployment)d).__exit();
    }
  }

  public void setJrManagedInstanceMap(
      Map<Object, JrManagedInstance> jrManagedInstanceMap) {
    this.jrManagedInstanceMap = jrManagedInstanceMap;
  }

  @Override
  public void cleanup() {
  }
}
