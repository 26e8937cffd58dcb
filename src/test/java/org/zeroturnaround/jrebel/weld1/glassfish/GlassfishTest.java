/*
 * Deploys a web archive directory into Weld once, before all tests, through GlassFish's
 * DeploymentImpl. The tests then check what the GlassFish processors add: patched interfaces and
 * fields, archive rescans, reloads at the next host request, reinjection inside a remembered
 * invocation, and the rebel.xml scanner. The tests share the static archive, bootstrap and
 * invocation fields. Proxy stubs answer only the server methods the code calls and give null for
 * the rest.
 */
package org.zeroturnaround.jrebel.weld1.glassfish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.enterprise.inject.spi.BeanManager;

import org.glassfish.api.deployment.DeploymentContext;
import org.glassfish.api.deployment.archive.ReadableArchive;
import org.glassfish.api.invocation.ComponentInvocation;
import org.glassfish.api.invocation.InvocationManager;
import org.glassfish.deployment.common.DeploymentContextImpl;
import org.glassfish.internal.api.Globals;
import org.glassfish.weld.BeanDeploymentArchiveImpl;
import org.glassfish.weld.DeploymentImpl;
import org.glassfish.weld.ResourceLoaderImpl;
import org.glassfish.weld.WeldDeployer;
import org.glassfish.weld.services.InjectionServicesImpl;
import org.glassfish.weld.services.JCDIServiceImpl;
import org.jboss.weld.bean.ManagedBean;
import org.jboss.weld.bootstrap.GlassfishDeployment;
import org.jboss.weld.bootstrap.GlassfishJrDirScanner;
import org.jboss.weld.bootstrap.JrBeanDeploymentArchive;
import org.jboss.weld.bootstrap.JrDirScanner;
import org.jboss.weld.bootstrap.JrGlassFishContextHelper;
import org.jboss.weld.bootstrap.WeldBootstrap;
import org.jboss.weld.bootstrap.api.Environments;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.injection.spi.InjectionContext;
import org.jboss.weld.resources.spi.ResourceLoader;
import org.junit.BeforeClass;
import org.junit.Test;
import org.jvnet.hk2.component.Habitat;
import org.jvnet.hk2.component.Inhabitants;
import org.zeroturnaround.javarebel.stub.Host;
import org.zeroturnaround.jrebel.weld1.Sources;

import com.sun.enterprise.container.common.spi.util.ComponentEnvManager;
import com.sun.enterprise.container.common.spi.util.InjectionManager;
import com.sun.enterprise.deployment.Application;
import com.sun.enterprise.deployment.BundleDescriptor;
import com.sun.enterprise.deployment.JndiNameEnvironment;
import com.sun.enterprise.deployment.WebBundleDescriptor;

/**
 * The GlassFish 3.1 processors on the real GlassFish Weld integration classes: a web archive
 * directory deployed through GlassFish's DeploymentImpl into Weld, with stand-ins for the server's
 * archive, deployment context and habitat.
 */
public class GlassfishTest {
  /**
   * Template for beans.xml: the %s takes the inner elements, so an empty string gives a beans.xml
   * with no alternatives.
   */
  private static final String BEANS = "<beans xmlns=\"http://java.sun.com/xml/ns/javaee\">%s</beans>";
  private static File app;
  private static File classes;
  private static URLClassLoader loader;
  private static WeldBootstrap bootstrap;
  private static DeploymentImpl deployment;
  private static BeanDeploymentArchiveImpl bda;
  /** The invocation GlassFish has current, and those the plugin entered. */
  private static ComponentInvocation current;
  private static JndiNameEnvironment env;
  /**
   * Holds the argument of every preInvoke the stub sees, in order and never cleared, so tests read
   * the last entry to learn which invocation the plugin entered.
   */
  private static final List<Object> entered = new ArrayList<Object>();
  /**
   * Records what preInvoke is given and answers getCurrentInvocation with current. A test controls
   * what GlassFish sees as current by setting current before a call and clearing it afterwards;
   * other methods give null.
   */
  private static final InvocationManager invocations = stub(InvocationManager.class, (p, m, a) -> {
    if (m.getName().equals("preInvoke")) {
      entered.add(a[0]);
    }
    return m.getName().equals("getCurrentInvocation") ? current : null;
  });

  private static String managed(String onDep, String onOther) {
    return "package t; import javax.inject.Inject; public class Managed { " + onDep + " public Dep dep; "
        + onOther + " public Other other; }";
  }

  /**
   * beans.xml and the classes are written before the archive and Weld read the directory. The
   * loader over them, parented by the test's loader, becomes the context loader. The server stubs
   * go into a habitat made the global default. The Weld lifecycle then runs in its fixed order.
   */
  @BeforeClass
  public static void deploy() throws Exception {
    app = Files.createTempDirectory("gfapp").toFile();
    classes = new File(app, "WEB-INF/classes");
    write(new File(app, "WEB-INF/beans.xml"), String.format(BEANS, ""));
    Sources.compile(classes, "package t; public class Dep {}", "package t; public class Other {}",
        "package t; @javax.enterprise.inject.Alternative public class AltDep extends Dep {}", managed("@Inject", ""));
    loader = new URLClassLoader(new URL[] { classes.toURI().toURL() }, GlassfishTest.class.getClassLoader());
    Thread.currentThread().setContextClassLoader(loader);
    Habitat habitat = new Habitat();
    habitat.addIndex(Inhabitants.create(invocations), InvocationManager.class.getName(), null);
    // Reads env at each call, so a later change to env is seen by the next lookup.
    habitat.addIndex(Inhabitants.create(stub(ComponentEnvManager.class, (p, m, a) ->
        m.getName().equals("getCurrentJndiNameEnvironment") ? env : null)), ComponentEnvManager.class.getName(), null);
    Globals.setDefaultHabitat(habitat);
    bootstrap = new WeldBootstrap();
    // getClassLoader gives the test loader, and getTransientAppMetaData gives the bootstrap
    // whatever key is asked for; everything else is null.
    DeploymentContext context = stub(DeploymentContext.class, (p, m, a) ->
        m.getName().equals("getClassLoader") ? loader : m.getName().equals("getTransientAppMetaData") ? bootstrap : null);
    deployment = new DeploymentImpl(archive(app), Collections.emptyList(), context);
    deployment.getServices().add(ResourceLoader.class, new ResourceLoaderImpl(loader));
    // The tests use this one instance as the app's archive.
    bda = (BeanDeploymentArchiveImpl) deployment.getBeanDeploymentArchives().get(0);
    bootstrap.startContainer(Environments.SERVLET, deployment).startInitialization().deployBeans().validateBeans()
        .endInitialization();
  }

  @Test
  public void processorsPatchTheGlassfishClasses() throws Exception {
    ClassLoader cl = GlassfishTest.class.getClassLoader();
    for (String name : Arrays.asList("org.glassfish.weld.BeanDeploymentArchiveImpl", "org.glassfish.weld.DeploymentImpl",
        "org.glassfish.weld.services.JCDIServiceImpl", "org.glassfish.weld.services.InjectionServicesImpl",
        "org.glassfish.deployment.common.DeploymentContextImpl")) {
      // Loads and initializes each class through the test's loader, so the checks below inspect
      // the classes as that loader defined them.
      Class.forName(name, true, cl);
    }
    assertTrue(JrBeanDeploymentArchive.class.isAssignableFrom(BeanDeploymentArchiveImpl.class));
    assertTrue(GlassfishDeployment.class.isAssignableFrom(DeploymentImpl.class));
    assertTrue(JrGlassFishContextHelper.class.isAssignableFrom(JCDIServiceImpl.class));
    // getDeclaredField throws when the field is absent, so a missing field fails the test there
    // and not at assertNotNull.
    assertNotNull(InjectionServicesImpl.class.getDeclaredField("__processed"));

    // postDeployClean(true) clears the transient metadata but keeps Weld's deployment and bootstrap
    DeploymentContextImpl context = new DeploymentContextImpl(null, null, null, null, null);
    context.addTransientAppMetaData("org.glassfish.weld.WeldDeployment", "deployment");
    context.addTransientAppMetaData("org.glassfish.weld.WeldBootstrap", "bootstrap");
    context.addTransientAppMetaData("other", "other");
    context.postDeployClean(true);
    // The exact key set shows that the key "other" was removed while both Weld keys stayed.
    assertEquals(new HashSet<String>(Arrays.asList("org.glassfish.weld.WeldDeployment", "org.glassfish.weld.WeldBootstrap")),
        context.getTransientAppMetadata().keySet());
  }

  @Test
  public void archiveRescansForAddedClassAndChangedBeansXml() throws Exception {
    JrBeanDeploymentArchive jr = (JrBeanDeploymentArchive) bda;
    // One file check and a full rescan-and-processed cycle come first, so whatever the deployment
    // or earlier tests left pending is consumed and needsRescan starts from false; the first
    // needsRescan result is ignored.
    Host.checkFiles();
    jr.needsRescan();
    jr.__rescan();
    jr.__processed();
    assertFalse(jr.needsRescan());

    Sources.compile(classes, "package t; public class Added {}");
    // The host looks at the files here, so the new class file is noticed before needsRescan is
    // asked.
    Host.checkFiles();
    assertTrue(jr.needsRescan());
    assertFalse(bda.getBeanClasses().contains("t.Added"));
    jr.__rescan();
    assertTrue(bda.getBeanClasses().contains("t.Added"));
    jr.__processed();
    assertFalse(jr.needsRescan());

    File beansXml = new File(app, "WEB-INF/beans.xml");
    // Moving beans.xml's modification time five seconds forward is enough to require a rescan,
    // with no file check by the host.
    beansXml.setLastModified(beansXml.lastModified() + 5000);
    assertTrue(jr.needsRescan());
  }

  @Test
  public void addedBeanIsDeployedAtTheNextRequest() throws Exception {
    Sources.compile(classes, "package t; public class Later {}");
    // A request with an empty body is enough; afterwards the archive's manager holds exactly one
    // bean for t.Later.
    Host.request(null, null, () -> {});
    assertEquals(1, bootstrap.getManager(bda).getBeans(loader.loadClass("t.Later")).size());
  }

  @Test
  public void editedBeansXmlIsTakenAtTheNextRequest() throws Exception {
    write(new File(app, "WEB-INF/beans.xml"), String.format(BEANS, "<alternatives><class>t.AltDep</class></alternatives>"));
    Host.request(null, null, () -> {});
    BeanManager manager = bootstrap.getManager(bda);
    // Dep and its subclass AltDep both have bean type Dep, and resolve returns AltDep only if the
    // rewritten beans.xml, which enables it, was read at the request.
    assertEquals("t.AltDep", manager.resolve(manager.getBeans(loader.loadClass("t.Dep"))).getBeanClass().getName());
  }

  @Test
  public void managedObjectIsReinjectedInItsInvocationAfterItsClassChanges() throws Exception {
    // The service is built directly and given its invocation manager and deployer by reflection;
    // the deployer answers with this test's archive and bootstrap.
    JCDIServiceImpl service = new JCDIServiceImpl();
    set(service, "invocationManager", invocations);
    set(service, "weldDeployer", new WeldDeployer() {
      public BeanDeploymentArchive getBeanDeploymentArchiveForBundle(BundleDescriptor bundle) {
        return bda;
      }

      public WeldBootstrap getBootstrapForApp(Application app) {
        return bootstrap;
      }
    });
    // createManagedObject runs inside servletInvocation, and current is cleared right after. The
    // later reload can enter servletInvocation only if the plugin remembered it when the object
    // was created.
    ComponentInvocation servletInvocation = current = new ComponentInvocation();
    Object managed = service.createManagedObject(loader.loadClass("t.Managed"), new WebBundleDescriptor(), false).getInstance();
    current = null;
    assertNotNull(get(managed, "dep"));
    assertNull(get(managed, "other"));

    Sources.compile(classes, managed("", "@Inject"));
    Host.request(null, null, () -> {});
    // The instance created before the change now has other injected, and the last invocation
    // entered is the one it was created in.
    assertNotNull(get(managed, "other"));
    assertEquals(servletInvocation, entered.get(entered.size() - 1));
  }

  @Test
  public void deploymentEntersTheInvocationItWasLastAskedIn() {
    // The first call sees deploying as current and the second sees none; __enter still enters
    // deploying, so a call with no current invocation does not replace the remembered one.
    ComponentInvocation deploying = current = new ComponentInvocation();
    deployment.getBeanDeploymentArchives();
    current = null;
    deployment.getBeanDeploymentArchives();
    ((GlassfishDeployment) deployment).__enter();
    assertEquals(deploying, entered.get(entered.size() - 1));
  }

  @Test
  public void injectionServicesKeepTheEnvironmentOfAnInjectionTarget() throws Exception {
    final List<Object> injected = new ArrayList<Object>();
    // Records each method name called on the InjectionManager and returns null.
    InjectionManager injections = stub(InjectionManager.class, (p, m, a) -> injected.add(m.getName()) ? null : null);
    InjectionServicesImpl services = new InjectionServicesImpl(injections, new WebBundleDescriptor());
    // The deployed bean of t.Dep; the context stub hands out its injection target for the object
    // "target".
    final ManagedBean<?> bean = (ManagedBean<?>) bootstrap.getManager(bda).getBeans(loader.loadClass("t.Dep")).iterator().next();
    InjectionContext<?> context = stub(InjectionContext.class, (p, m, a) ->
        m.getName().equals("getInjectionTarget") ? bean.getInjectionTarget() : m.getName().equals("getTarget") ? "target" : null);
    env = new WebBundleDescriptor();
    services.aroundInject(context);
    env = null; // a reinjection outside the component's invocation
    services.aroundInject(context);
    // Both injections, with and without a current environment, reach injectInstance once each.
    assertEquals(Arrays.asList("injectInstance", "injectInstance"), injected);
  }

  @Test
  public void dirScannerFollowsRebelXmlAndItsExcludes() throws Exception {
    File war = Files.createTempDirectory("gfwar").toFile();
    File out = Files.createTempDirectory("gfout").toFile();
    File web = Files.createTempDirectory("gfweb").toFile();
    write(new File(war, "WEB-INF/classes/rebel.xml"), "<application><classpath><dir name=\"" + out
        + "\"><exclude name=\"a/skip/**\"/></dir></classpath><web><dir name=\"" + web + "\"/></web></application>");
    write(new File(out, "a/A.class"), "");
    write(new File(out, "a/skip/S.class"), "");
    write(new File(out, "META-INF/beans.xml"), "");
    write(new File(web, "WEB-INF/beans.xml"), "");

    GlassfishJrDirScanner scanner = new GlassfishJrDirScanner(war.toURI());
    scanner.scan(false);
    // a/skip/S.class falls under the exclude and META-INF/beans.xml is not a class, which leaves
    // only a.A.
    assertEquals(Arrays.asList("a.A"), scanner.getClassNames());
    // the deployed WEB-INF/beans.xml gives way to its counterpart in the web source
    assertEquals(new HashSet<URI>(Arrays.asList(new File(web, "WEB-INF/beans.xml").toURI(),
        new File(out, "META-INF/beans.xml").toURI())),
        scanner.getMergedBansXmlUris(Collections.singleton(new File(war, "WEB-INF/beans.xml").toURI())));

    // the plain scanner (which skips mappings with patterns) drops a beans.xml inside a library
    // jar, whose URI has no path to compare, as GlassFish's does
    URI inJar = URI.create("jar:" + new File(war, "WEB-INF/lib/l.jar").toURI() + "!/META-INF/beans.xml");
    JrDirScanner plain = new JrDirScanner(war.toURI());
    plain.scan(false);
    assertEquals(Collections.singleton(new File(web, "WEB-INF/beans.xml").toURI()),
        plain.getMergedBansXmlUris(new HashSet<URI>(Arrays.asList(new File(war, "WEB-INF/beans.xml").toURI(), inJar))));
  }

  /** A directory as GlassFish's ReadableArchive. */
  private static ReadableArchive archive(final File dir) {
    // Answers exists relative to dir; entries with every file path under dir joined with '/', cut
    // to those starting with the prefix when one argument is passed; getURI and getName from dir;
    // null otherwise.
    return stub(ReadableArchive.class, (p, m, a) -> {
      switch (m.getName()) {
      case "exists":
        return new File(dir, (String) a[0]).exists();
      case "entries":
        List<String> names = new ArrayList<String>();
        list(dir, "", names);
        if (a != null && a.length == 1) {
          names.removeIf(n -> !n.startsWith((String) a[0]));
        }
        return Collections.enumeration(names);
      case "getURI":
        return dir.toURI();
      case "getName":
        return dir.getName();
      default:
        return null;
      }
    });
  }

  /**
   * Adds the path of each file below dir relative to the starting directory, with prefix growing
   * by one directory name and '/' per level; directories themselves are not added.
   */
  private static void list(File dir, String prefix, List<String> names) {
    for (File f : dir.listFiles()) {
      if (f.isDirectory()) {
        list(f, prefix + f.getName() + "/", names);
      } else {
        names.add(prefix + f.getName());
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> T stub(Class<T> type, InvocationHandler handler) {
    // Methods of the stubbed interface go to the handler. The Object methods a proxy forwards are
    // answered here: equals by identity, hashCode by identity hash, and toString by the type's
    // simple name.
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) ->
        m.getDeclaringClass() != Object.class ? handler.invoke(p, m, a) : m.getName().equals("equals") ? p == a[0]
            : m.getName().equals("hashCode") ? (Object) System.identityHashCode(p) : type.getSimpleName());
  }

  private static void write(File f, String text) throws IOException {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes("UTF-8"));
  }

  private static void set(Object target, String name, Object value) throws Exception {
    // getDeclaredField looks only at the object's own class, so the field must be declared there
    // rather than inherited.
    Field f = target.getClass().getDeclaredField(name);
    f.setAccessible(true);
    f.set(target, value);
  }

  private static Object get(Object target, String name) throws Exception {
    return target.getClass().getField(name).get(target);
  }
}
