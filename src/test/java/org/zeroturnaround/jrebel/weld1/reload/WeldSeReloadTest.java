/*
 * Checks that a recompiled bean class of a running Weld SE application takes effect at the next
 * host request. Each test calls start, which writes beans.xml, compiles sources into a fresh temp
 * directory, installs a URLClassLoader over it as the context class loader and boots Weld. stop
 * undoes all of this after each test. Sources are recompiled in place, and the effect is observed
 * by running work through request, which goes through Host.request. WeldReloader.getDirtyCount,
 * read before and after a change, shows whether the reload marked anything dirty.
 */
package org.zeroturnaround.jrebel.weld1.reload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.enterprise.context.RequestScoped;
import javax.enterprise.context.spi.Contextual;
import javax.enterprise.inject.spi.BeanManager;

import org.jboss.weld.Container;
import org.jboss.weld.ContainerState;
import org.jboss.weld.context.ForwardingContextual;
import org.jboss.weld.context.bound.BoundLiteral;
import org.jboss.weld.context.bound.BoundRequestContext;
import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.After;
import org.junit.Test;
import org.zeroturnaround.javarebel.stub.Host;
import org.zeroturnaround.jrebel.weld1.Sources;
import org.zeroturnaround.jrebel.weld1.WeldReloader;

/**
 * A changed bean class of a running Weld SE application takes effect at the next host request.
 * Beans are compiled into a temp directory (a bean archive, watched by the host) and loaded through
 * the context class loader, where Weld SE finds META-INF/beans.xml.
 */
public class WeldSeReloadTest {

  /**
   * Spliced between class name and body so that each generated bean implements Callable<Object>.
   * The test can then call it without compiling against app classes.
   */
  private static final String CALLABLE = " implements java.util.concurrent.Callable<Object> ";
  private static final String B = "package app; public class B { public String toString() { return \"b\"; } }";
  private static final String A = "package app; public class A" + CALLABLE + "{ %s B b; public Object call() { return String.valueOf(b); } }";

  /**
   * A request that does no work of its own; it only gives the host a request at which pending
   * changes are applied.
   */
  private static final Callable<Object> NOTHING = new Callable<Object>() {
    public Object call() {
      return null;
    }
  };

  /**
   * Captured at construction so that stop can hand the runner's loader back.
   */
  private final ClassLoader oldTccl = Thread.currentThread().getContextClassLoader();
  private File dir;
  private Weld weld;
  private WeldContainer container;

  /**
   * Order matters here: beans.xml and the compiled classes must exist before the loader is
   * installed and Weld is initialized, because Weld SE finds META-INF/beans.xml through the
   * context class loader at initialize. The loader's parent is the system loader, so app classes
   * come only from dir.
   */
  private void start(String beansXml, String... sources) throws Exception {
    dir = Files.createTempDirectory("beans").toFile();
    new File(dir, "META-INF").mkdirs();
    FileWriter w = new FileWriter(new File(dir, "META-INF/beans.xml"));
    w.write(beansXml);
    w.close();
    Sources.compile(dir, sources);
    Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { dir.toURI().toURL() }, ClassLoader.getSystemClassLoader()));
    weld = new Weld();
    container = weld.initialize();
  }

  /**
   * Runs after every test; weld is null if start failed before creating it. Restoring the loader
   * keeps a later test from seeing this test's directory.
   */
  @After
  public void stop() {
    if (weld != null) {
      weld.shutdown();
    }
    Thread.currentThread().setContextClassLoader(oldTccl);
  }

  @SuppressWarnings("unchecked")
  private Callable<Object> bean(String name) throws Exception {
    // Loads the class through the context loader, because app classes exist only in the temp
    // directory.
    return (Callable<Object>) container.instance().select(Thread.currentThread().getContextClassLoader().loadClass(name)).get();
  }

  /** The work, run with Weld's bound request context active over one storage kept between calls. */
  private Callable<Object> inRequestContext(final Callable<Object> work) {
    // The context is looked up once, and the same storage map is associated on every call.
    // Request-scoped instances therefore persist across calls of the returned Callable, which lets
    // tests compare instance identities between calls.
    final BoundRequestContext requestContext = container.instance().select(BoundRequestContext.class, BoundLiteral.INSTANCE).get();
    final Map<String, Object> storage = new HashMap<String, Object>();
    return new Callable<Object>() {
      public Object call() throws Exception {
        requestContext.associate(storage);
        requestContext.activate();
        try {
          return work.call();
        } finally {
          // Teardown runs in the reverse order of setup, and in finally, so a failing work call
          // still leaves the context inactive and unassociated.
          requestContext.deactivate();
          requestContext.dissociate(storage);
        }
      }
    };
  }

  /** Runs the work as a host request and hands back what it returned. */
  private static Object request(final Callable<?> work) {
    // A one-element array lets the Runnable hand its result out. Checked exceptions are wrapped
    // because Runnable.run cannot throw them.
    final Object[] result = new Object[1];
    Host.request(null, null, new Runnable() {
      public void run() {
        try {
          result[0] = work.call();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
    return result[0];
  }

  @Test
  public void existingInstanceIsReinjectedWhenFieldGainsInject() throws Exception {
    start("<beans/>", B, String.format(A, ""));
    Callable<Object> a = bean("app.A"); // dependent: the instance itself, no proxy
    assertEquals("null", a.call());
    // Read before the change, so the assertion stays relative to counts left by earlier tests in
    // the same JVM.
    int dirty = WeldReloader.getDirtyCount();
    Sources.compile(dir, String.format(A, "@javax.inject.Inject"));
    // The same object a now holds an injected B, so the existing instance was reinjected rather
    // than replaced.
    assertEquals("b", request(a));
    assertEquals(dirty + 1, WeldReloader.getDirtyCount());
  }

  @Test
  public void changedRequestScopedInstanceIsCreatedAnewApplicationScopedKept() throws Exception {
    // The %s slots are the scope prefix, the class name and a label. call returns
    // label@identityHashCode, which exposes which body ran and which instance ran it.
    String bean = "package app; @javax.enterprise.context.%sScoped public class %s" + CALLABLE + "{ public Object call() { return \"%s@\" + System.identityHashCode(this); } }";
    start("<beans/>", String.format(bean, "Request", "R", "r1"), String.format(bean, "Application", "S", "s1"));
    final Callable<Object> r = bean("app.R");
    final Callable<Object> s = bean("app.S");
    Callable<Object> work = inRequestContext(new Callable<Object>() {
      public Object call() throws Exception {
        return r.call() + " " + s.call();
      }
    });
    // "r1@<identity of the R instance> s1@<identity of the S instance>", read through client proxies
    String[] before = work.call().toString().split("[@ ]");
    // Splitting on '@' or space gives [R label, R identity, S label, S identity]; for example
    // "r1@17 s1@42" gives r1, 17, s1, 42. A second call over the same storage yields identical
    // parts, so both instances are reused.
    assertEquals(Arrays.asList(before), Arrays.asList(work.call().toString().split("[@ ]")));
    Sources.compile(dir, String.format(bean, "Request", "R", "r2"), String.format(bean, "Application", "S", "s2"));
    // the host logs to stderr: each client proxy is regenerated in place, without error
    PrintStream err = System.err;
    // stderr is captured for the reload. The finally block restores it and echoes the captured
    // text, so the host output still appears.
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setErr(new PrintStream(log, true));
    String[] after;
    try {
      after = request(work).toString().split("[@ ]");
    } finally {
      System.setErr(err);
      err.print(log);
    }
    assertTrue(log.toString(), log.toString().contains("Regenerating class 'app.R$Proxy$_$$_WeldClientProxy'")
        && log.toString().contains("Regenerating class 'app.S$Proxy$_$$_WeldClientProxy'") && !log.toString().contains(" ERROR"));
    // Both labels show the new bodies. Index 3, the S identity, is unchanged, so the
    // application-scoped instance is kept.
    assertEquals(Arrays.asList("r2", "s2", before[3]), Arrays.asList(after[0], after[2], after[3]));
    // The R identity changed, so the request-scoped instance was destroyed and created anew.
    assertFalse(before[1].equals(after[1]));
  }

  @Test
  public void instanceUnderForwardingContextualIsCleanedUpAfterChange() throws Exception {
    String bean = "package app; @javax.enterprise.context.RequestScoped public class R" + CALLABLE + "{ public Object call() { return \"%s\"; } }";
    start("<beans/>", String.format(bean, "r1"));
    final BeanManager manager = container.getBeanManager();
    final Contextual<?> r = manager.getBeans(Thread.currentThread().getContextClassLoader().loadClass("app.R")).iterator().next();
    // The context stores the instance under this wrapper rather than under the bean itself. The
    // test shows that the reload still finds and removes that instance.
    final Contextual<Object> forwarding = new ForwardingContextual<Object>() {
      @SuppressWarnings("unchecked")
      protected Contextual<Object> delegate() {
        return (Contextual<Object>) r;
      }
    };
    Callable<Object> work = inRequestContext(new Callable<Object>() {
      public Object call() throws Exception {
        return manager.getContext(RequestScoped.class).get(forwarding, manager.createCreationalContext(forwarding));
      }
    });
    Object before = work.call();
    // Same storage, so the same instance comes back before any change.
    assertSame(before, work.call());
    Sources.compile(dir, String.format(bean, "r2"));
    assertNotSame(before, request(work));
  }

  @Test
  public void addedInterceptorBindingTakesEffect() throws Exception {
    // The %s is "" or "@Logged"; adding @Logged binds D to interceptor I.
    String d = "package app; public class D" + CALLABLE + "{ %s public Object call() { return \"d\"; } }";
    start("<beans><interceptors><class>app.I</class></interceptors></beans>",
        "package app; @javax.interceptor.InterceptorBinding @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)"
            + " public @interface Logged {}",
        "package app; @javax.interceptor.Interceptor @Logged public class I {"
            + " @javax.interceptor.AroundInvoke public Object around(javax.interceptor.InvocationContext c) throws Exception { return \"i:\" + c.proceed(); } }",
        String.format(d, ""));
    assertEquals("d", bean("app.D").call());
    // a new instance is intercepted; the existing one cannot be (Weld 1.1.10 intercepts subclass instances only)
    Sources.compile(dir, String.format(d, "@Logged"));
    // D is looked up inside the request, so a fresh dependent instance is created after the reload
    // and gets intercepted.
    assertEquals("i:d", request(new Callable<Object>() {
      public Object call() throws Exception {
        return bean("app.D").call();
      }
    }));
  }

  @Test
  public void observerReceivesEventsAndRunsItsChangedBody() throws Exception {
    // The observer is application scoped, so seen keeps earlier entries across the reload. The %s
    // prefix records which version of onOrder handled each event.
    String o = "package app; @javax.enterprise.context.ApplicationScoped public class O" + CALLABLE + "{ java.util.List<String> seen = new java.util.ArrayList<String>();"
        + " void onOrder(@javax.enterprise.event.Observes String order) { seen.add(\"%s\" + order); } public Object call() { return seen; } }";
    start("<beans/>", String.format(o, "v1:"));
    Callable<Object> observer = bean("app.O");
    container.event().select(String.class).fire("a");
    container.event().select(String.class).fire("b");
    Sources.compile(dir, String.format(o, "v2:"));
    // Applies the change before "c" is fired. Events "a" and "b" were already handled by the v1
    // body.
    request(NOTHING);
    container.event().select(String.class).fire("c");
    assertEquals(Arrays.asList("v1:a", "v1:b", "v2:c"), observer.call());
  }

  @Test
  public void changeOfClassThatIsNoBeanMarksNothingDirty() throws Exception {
    // N is abstract and has only a static method, so it is not a managed bean. Recompiling it must
    // leave the dirty count unchanged.
    String n = "package app; public abstract class N { public static String s() { return \"%s\"; } }";
    start("<beans/>", B, String.format(n, "n1"));
    int dirty = WeldReloader.getDirtyCount();
    Sources.compile(dir, String.format(n, "n2"));
    request(NOTHING);
    assertEquals(dirty, WeldReloader.getDirtyCount());
  }

  @Test
  public void requestWhileContainerIsNotRunningDoesNothing() throws Exception {
    start("<beans/>", B, String.format(A, ""));
    Callable<Object> a = bean("app.A");
    int dirty = WeldReloader.getDirtyCount();
    Sources.compile(dir, String.format(A, "@javax.inject.Inject"));
    // With the container marked STOPPED, the request applies nothing and a still returns "null".
    // The finally block restores VALIDATED, so shutdown works and the pending change is applied by
    // the next request, which returns "b".
    Container.instance().setState(ContainerState.STOPPED);
    try {
      assertEquals("null", request(a));
    } finally {
      Container.instance().setState(ContainerState.VALIDATED);
    }
    assertEquals(dirty, WeldReloader.getDirtyCount());
    assertEquals("b", request(a));
  }

  @Test
  public void shutdownUnregistersReloaderSoLaterChangeReachesNoDeadContainer() throws Exception {
    start("<beans/>", B, String.format(A, ""));
    // Kept because the second start creates a new directory. Compiling into the old one then
    // touches only the first, shut-down application, and the dirty count must not move.
    File oldDir = dir;
    weld.shutdown();
    start("<beans/>", B);
    int dirty = WeldReloader.getDirtyCount();
    Sources.compile(oldDir, String.format(A, "@javax.inject.Inject"));
    request(NOTHING);
    assertEquals(dirty, WeldReloader.getDirtyCount());
  }
}
