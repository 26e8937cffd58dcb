/*
 * Keeps a running Weld deployment in step with reloaded bean classes and edited beans.xml files.
 * Class reload events for bean classes the bootstrap knows mark the deployment dirty. Depending on
 * the bean-add setting and whether the thread is inside a request, they also rescan and
 * reinitialize at once. Before each request, a throttled check rescans when any beans.xml changed
 * or the deployment is dirty. A second request listener, lateReInitializing, then reinitializes
 * and passes this reloader to each non-application context for cleanup through cleanUpContext. One
 * shared monitor id keeps rescans and reinitializations from nesting.
 */
package org.zeroturnaround.jrebel.weld;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.context.spi.Context;
import javax.enterprise.context.spi.Contextual;
import javax.enterprise.inject.spi.Bean;

import org.jboss.weld.Container;
import org.jboss.weld.JrContext;
import org.jboss.weld.JrWeldBootstrap;
import org.jboss.weld.bootstrap.GlassfishDeployment;
import org.jboss.weld.bootstrap.JrBeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.Deployment;
import org.jboss.weld.context.ForwardingContextual;
import org.jboss.weld.context.api.ContextualInstance;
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
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.RequestListenerUtil;

/**
 * Listens for changes to beans.xml files and reloads Weld configuration when they change. Also removes bean instances
 * when the bean changes so that the old instance is not kept in the context.
 */
public class WeldReloader implements RequestListener, ClassEventListener {

  private static final String BEAN_ADD_KEY = "rebel.weld.bean_add";

  private static final String REFIRE_EVENTS_KEY = "rebel.weld.refire_events";

  /**
   * Bean adding is on unless the property is set to false; an absent property counts as enabled.
   */
  private static final boolean BEAN_ADD = ConfigurationFactory.getInstance().getProperty(
      BEAN_ADD_KEY) == null || ConfigurationFactory.getInstance().getBoolean(BEAN_ADD_KEY);

  /**
   * Same default-on rule as BEAN_ADD; nothing in this class reads it.
   */
  public static final boolean REFIRE_EVENTS = ConfigurationFactory.getInstance().getProperty(
      REFIRE_EVENTS_KEY) == null || ConfigurationFactory.getInstance().getBoolean(REFIRE_EVENTS_KEY);

  /**
   * Minimum milliseconds between beans.xml checks in beforeRequest; with 2000, a request arriving
   * 1500 ms after lastCheck skips the check.
   */
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  /**
   * Shared by rescans and reinitializations, so while either runs isReloadingBeanDefinitions is
   * true and neither starts again.
   */
  public static final String BEFORE_REQUEST_MONITOR_ID = "weld-beforeRequest";

  private final static Logger log = LoggerFactory.getLogger("Weld");

  private final JrWeldBootstrap bootstrap;

  /**
   * Set by reload events of bean classes and by beforeRequest after a rescan; cleared only after a
   * reinitialization attempt.
   */
  private boolean dirty = false;

  /**
   * Set through doDelayedReInitialization and consumed by lateReInitializing on a later request.
   */
  private boolean delayedReInitialization;

  /**
   * True on a thread from the end of beforeRequest until requestFinally. Only in that window may
   * class events trigger an immediate rescan when bean adding is on.
   */
  private final ThreadLocal<Boolean> ALLOW_RELOADS = new ThreadLocal<Boolean>();

  /**
   * Read and written by request threads; its initial value delays the first check by one interval.
   */
  private volatile long lastCheck = System.currentTimeMillis();

  /**
   * Registers for class reload events and twice for requests: once directly and once through
   * lateReInitializing, each wrapped by bindContextClassLoader.
   */
  public WeldReloader(JrWeldBootstrap bootstrap) {
    this.bootstrap = bootstrap;
    ReloaderFactory.getInstance().addClassReloadListener(ClassEventListenerUtil.bindContextClassLoader(this));
    RequestIntegrationFactory.getInstance().addRequestListener(RequestListenerUtil.bindContextClassLoader(this));
    RequestIntegrationFactory.getInstance().addRequestListener(RequestListenerUtil.bindContextClassLoader(lateReInitializing));
  }

  public void cleanUpContext(Context context) {
    log.info("Cleaning up context {}", context.getClass().getName());
    if (!(context instanceof JrContext)) {
      log.warn("Found context that is not instance of JrContext: {}", context.getClass());
      return;
    }
    JrContext jrContext = (JrContext) context;
    Iterator<String> iter = jrContext.__contextualIdIterator();
    // A null iterator means there is nothing to clean.
    if (iter == null) {
      return;
    }
    while (iter.hasNext()) {
      String id = iter.next();
      ContextualInstance<Object> contextualInstance = jrContext.__getBeanInstance(id);
      Bean<?> bean = getBean(contextualInstance.getContextual());
      // Instances whose contextual cannot be unwrapped to a Bean are kept.
      if (bean == null) {
        continue;
      }
      // application scoped beans and the implicit servlet object holder survive the cleanup
      if (bean.getBeanClass().getName().equals(SpecialClasses.IMPLICIT_SERVLET_OBJECT_HOLDER.getName()) || ApplicationScoped.class.equals(bean.getScope())) {
        log.info("Not removing bean of type '{}' during context cleanup", bean.getBeanClass().getName());
      }
      else if (getBootstrap().jrHasBeanClass(bean.getBeanClass())) {
        log.trace("Removing bean of type '{}' during context cleanup", bean.getBeanClass().getName());
        jrContext.removeBeanInstance(id);
      }
    }
  }

  /**
   * Unwraps a contextual to its Bean by recursing through SerializableContextual and
   * ForwardingContextual wrappers. Returns null for null input, an unknown implementation or a
   * failed reflective call.
   */
  private static Bean<?> getBean(Contextual<?> contextual) {
    if (contextual == null) {
      return null;
    }
    if (contextual instanceof Bean<?>) {
      return (Bean<?>) contextual;
    }
    else if (contextual instanceof SerializableContextual<?>) {
      return getBean(((SerializableContextual<?>) contextual).get());
    }
    else if (contextual instanceof ForwardingContextual) {
      try {
        // delegate is called reflectively with setAccessible, so its access modifier does not
        // block the call.
        Method method = ForwardingContextual.class.getDeclaredMethod("delegate");
        method.setAccessible(true);
        Contextual delegate = (Contextual) method.invoke(contextual);
        return getBean(delegate);
      }
      catch (Exception e) {
        log.error(e);
        return null;
      }
    }
    else {
      log.warn("Unexpected Contextual implementation: {}", contextual.getClass().getName());
      return null;
    }
  }

  @Override
  public void onClassEvent(int eventType, Class clazz) {
    // Only a reload event on a class known to the bootstrap marks the deployment dirty.
    if (eventType == ClassEventListener.EVENT_RELOADED && getBootstrap().jrHasBeanClass(clazz)) {
      dirty = true;
      // With bean adding off, reloadBeanDefinitions(false) skips the rescan and only
      // reinitialization runs. With it on, work happens at once only on a request thread past
      // beforeRequest; otherwise dirty waits for the next request's listeners.
      if (!BEAN_ADD || Boolean.TRUE == ALLOW_RELOADS.get()) {
        reloadBeanDefinitions(BEAN_ADD);
        reInitializeIfAnyClassesChanged();
      }
    }
    else {
      log.trace("Bean deployment doesn't have bean class: {}", clazz.getName());
    }
  }

  @Override
  public int priority() {
    // One method serves both listener roles; lateReInitializing uses -10 instead.
    return -2;
  }

  /**
   * True while a rescan or reinitialization holds the shared monitor.
   */
  public static boolean isReloadingBeanDefinitions() {
    return MonitorUtil.isActive(BEFORE_REQUEST_MONITOR_ID);
  }

  private JrWeldBootstrap getBootstrap() {
    return bootstrap;
  }

  @Override
  public void beforeRequest() {
    if (!BEAN_ADD) {
      return;
    }

    // Returning here, before the try, skips the finally block, so ALLOW_RELOADS stays unset on
    // this thread.
    if (!Container.available()) {
      return;
    }

    StopWatch sw = log.createStopWatch("WeldReloader.beforeRequest");
    try {
      // The return still runs the finally block, which grants ALLOW_RELOADS for this request.
      if (lastCheck + CHECK_INTERVAL > System.currentTimeMillis()) {
        return;
      }
      log.trace("Before request checking");
      lastCheck = System.currentTimeMillis();
      if (getBootstrap().jrGetDeployment() == null) {
        return;
      }

      boolean beansXmlModified = false;
      // Every archive in the flattened graph is asked; there is no early exit once one reports a
      // change.
      for (BeanDeploymentArchive deploymentArchive : getDeploymentArchives()) {
        if (deploymentArchive instanceof JrBeanDeploymentArchive) {
          JrBeanDeploymentArchive jrDeploymentArchive = (JrBeanDeploymentArchive) deploymentArchive;
          if (jrDeploymentArchive.__getBeansXmlMonitor().isBeansXmlModified()) {
            beansXmlModified = true;
          }
        }
        else {
          log.trace("Deployment archive does not monitor beans.xml files: {}", deploymentArchive.getClass().getName());
        }
      }
      // Rescan now. dirty stays true so that lateReInitializing reinitializes and schedules
      // context cleanup.
      if (beansXmlModified || dirty) {
        log.trace("Will reload because of " + beansXmlModified + " || " + dirty);
        reloadBeanDefinitions(true);
        dirty = true;
      }
    }
    finally {
      lastCheck = System.currentTimeMillis();
      if (sw != null) {
        sw.stop();
      }
      ALLOW_RELOADS.set(Boolean.TRUE);
    }
  }

  /**
   * Flattens the archive graph reachable from the deployment's root archives into one set.
   */
  private Collection<BeanDeploymentArchive> getDeploymentArchives() {
    Set<BeanDeploymentArchive> allDeploymentArchives = new HashSet<BeanDeploymentArchive>();
    for (BeanDeploymentArchive rootDeploymentArchive : getBeanDeploymentArchives(getBootstrap().jrGetDeployment())) {
      getChildDeploymentArchives(rootDeploymentArchive, allDeploymentArchives);
    }
    return allDeploymentArchives;
  }

  private void getChildDeploymentArchives(BeanDeploymentArchive parent, Set<BeanDeploymentArchive> allDeploymentArchives) {
    // The visited check stops cycles and shared children from being walked twice.
    if (allDeploymentArchives.contains(parent)) {
      return;
    }
    allDeploymentArchives.add(parent);
    // Iterates an array copy of the children rather than the live collection.
    for (BeanDeploymentArchive beanDeploymentArchive : parent.getBeanDeploymentArchives().toArray(new BeanDeploymentArchive[0])) {
      getChildDeploymentArchives(beanDeploymentArchive, allDeploymentArchives);
    }
  }

  /**
   * Glassfish's DeploymentImpl, recognised by class name, is asked reflectively through
   * getBeanDeploymentArchives(false). If that overload is missing, the standard method is used;
   * any other failure leaves the empty list. The result is always copied into a new ArrayList.
   */
  public static Collection<BeanDeploymentArchive> getBeanDeploymentArchives(Deployment deployment) {
    Collection<BeanDeploymentArchive> deploymentArchives = Collections.emptyList();
    if (deployment.getClass().getName().equals("org.glassfish.weld.DeploymentImpl")) {
      log.trace("Looks like container is Glassfish");
      try {
        Method m = deployment.getClass().getDeclaredMethod("getBeanDeploymentArchives", Boolean.TYPE);
        deploymentArchives = (Collection<BeanDeploymentArchive>) m.invoke(deployment, Boolean.FALSE);
      }
      catch (NoSuchMethodException e) {
        log.trace("Method getBeanDeploymentArchives(boolean) not found: {}", e.getMessage());
        deploymentArchives = deployment.getBeanDeploymentArchives();
      }
      catch (Exception e) {
        log.error(e);
      }
    }
    else {
      deploymentArchives = deployment.getBeanDeploymentArchives();
    }
    return new ArrayList<BeanDeploymentArchive>(deploymentArchives);
  }

  @Override
  public void requestFinally() {
    // Closes the window opened by beforeRequest, so later class events on this thread only mark
    // the deployment dirty.
    ALLOW_RELOADS.set(Boolean.FALSE);
  }

  @Override
  public boolean rawRequest(Object context, Object request, Object response) {
    return false;
  }

  private void reloadBeanDefinitions(boolean doAdd) {
    // Runs only when adding is requested and no rescan or reinitialization is active, so nested
    // calls return without work.
    if (doAdd && !isReloadingBeanDefinitions()) {
      StopWatch sw = log.createStopWatch("WeldReloader.rescanBeanDefinitions");
      MonitorUtil.enter(BEFORE_REQUEST_MONITOR_ID);
      try {
        getBootstrap().jrRescan();
      }
      finally {
        MonitorUtil.exit(BEFORE_REQUEST_MONITOR_ID);
        if (sw != null) {
          sw.stop();
        }
      }
    }
  }

  /**
   * Reinitializes the bootstrap under the shared monitor. It is skipped entirely while the monitor
   * is active, leaving dirty as it was.
   */
  private void reInitializeIfAnyClassesChanged() {
    if (!isReloadingBeanDefinitions()) {
      StopWatch sw = log.createStopWatch("WeldReloader.reInitialize");
      MonitorUtil.enter(BEFORE_REQUEST_MONITOR_ID);
      Deployment d = getBootstrap().jrGetDeployment();
      enter(d);
      try {
        getBootstrap().jrReinitialize();
      }
      finally {
        // dirty is cleared even if jrReinitialize throws, so a failed attempt is not retried
        // unless a new event sets the flag again.
        dirty = false;
        exit(d);
        MonitorUtil.exit(BEFORE_REQUEST_MONITOR_ID);
        if (sw != null) {
          sw.stop();
        }
      }
    }
  }

  /**
   * Glassfish deployments get __enter and __exit around reinitialization; other deployments get
   * nothing.
   */
  private void enter(Deployment d) {
    if (d instanceof GlassfishDeployment) {
      ((GlassfishDeployment) d).__enter();
    }
  }

  private void exit(Deployment d) {
    if (d instanceof GlassfishDeployment) {
      ((GlassfishDeployment) d).__exit();
    }
  }

  /**
   * Second request listener. It carries out the reinitialization and cleanup scheduling that
   * beforeRequest and class events leave pending.
   */
  private final RequestListener lateReInitializing = new RequestListener() {
    @Override
    public void requestFinally() {

    }

    @Override
    public boolean rawRequest(Object context, Object request, Object response) {
      return false;
    }

    @Override
    public int priority() {
      return -10;
    }

    @Override
    public void beforeRequest() {
      if (getBootstrap().jrGetDeployment() == null) {
        return;
      }
      // delayedReInitialization is cleared even when the reinitialization is skipped because the
      // monitor is active. If it throws, the flag stays set.
      if (dirty || delayedReInitialization) {
        reInitializeIfAnyClassesChanged();
        delayedReInitialization = false;

        // schedule every non-application context for cleanup
        for (Context context : getBootstrap().jrGetContexts()) {
          if (context instanceof JrContext) {
            if (!ApplicationScoped.class.equals(context.getScope())) {

              ((JrContext) context).jrScheduleForCleanup(WeldReloader.this);
            }
            else {
              log.info("Skipping context cleanup on context:  {}", context);
            }
          }
          else {
            log.warn("Found context that is not instance of JrContext: {}", context.getClass());
          }
        }
      }
    }
  };

  /**
   * Asks for a reinitialization and context cleanup on the next request without any class change.
   */
  public void doDelayedReInitialization() {
    delayedReInitialization = true;
  }
}
