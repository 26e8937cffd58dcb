/*
 * Runs the JBoss AS 7 Weld subsystem classes, as patched by the plugin, against temporary
 * directories. The patched classes must load, and a 7.0.0 singleton must answer without a context
 * loader. The rebel.xml directory scanner must honour its exclude and web mapping. A deployed
 * archive must pick up new classes and an edited beans.xml, and an EE injection must follow a
 * changed component class. Server objects are Proxy stubs answering only what the code calls, and
 * the host's checkFiles and checkClasses start each reload.
 */
package org.zeroturnaround.jrebel.weld1.jboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.enterprise.inject.spi.Bean;

import org.jboss.as.ee.component.EEModuleDescription;
import org.jboss.as.server.deployment.DeploymentPhaseContext;
import org.jboss.as.server.deployment.DeploymentUnit;
import org.jboss.as.server.deployment.module.ResourceRoot;
import org.jboss.as.weld.WeldDeploymentMarker;
import org.jboss.as.weld.deployment.BeanArchiveMetadata;
import org.jboss.as.weld.deployment.BeanDeploymentModule;
import org.jboss.as.weld.deployment.WeldAttachments;
import org.jboss.as.weld.deployment.WeldDeploymentMetadata;
import org.jboss.as.weld.deployment.processors.BeanArchiveProcessor;
import org.jboss.vfs.VFS;
import org.jboss.vfs.VirtualFile;
import org.jboss.weld.bootstrap.JbossJrDirScanner;
import org.jboss.weld.bootstrap.JrJbossBeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.BeansXml;
import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.jboss.weld.manager.BeanManagerImpl;
import org.junit.Test;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.stub.Host;
import org.zeroturnaround.jrebel.weld1.Sources;

/**
 * The JBoss AS 7.2 Weld subsystem's own classes, patched by the plugin under the host stand-in.
 */
public class JbossAs7Test {

  /**
   * Creates parent directories, overwrites f with the text and returns f, so the caller can keep
   * the file.
   */
  private static File write(File f, String text) throws IOException {
    f.getParentFile().mkdirs();
    FileWriter w = new FileWriter(f);
    w.write(text);
    w.close();
    return f;
  }

  /** rebel.xml in root mapping its classes to classes and its web resources to web. */
  private static void rebelXml(File root, File classes, File web) throws IOException {
    // Everything under p/x in the class directory is excluded from the mapping.
    write(new File(root, "rebel.xml"), "<application><classpath><dir name=\"" + classes + "\"><exclude name=\"p/x/**\"/></dir>"
        + "</classpath><web><dir name=\"" + web + "\"/></web></application>");
  }

  @Test
  public void patchedClassesLoad() throws Exception {
    ClassLoader cl = getClass().getClassLoader();
    String as = "org.jboss.as.weld.";
    // Class.forName with initialization loads each class through the test's loader. The checks
    // then look for what the processors add: the archive interface, the class-event listener and
    // the jrLog field; BeanArchiveProcessor only has to load.
    assertTrue(JrJbossBeanDeploymentArchive.class.isAssignableFrom(Class.forName(as + "deployment.BeanDeploymentArchiveImpl", true, cl)));
    assertTrue(ClassEventListener.class.isAssignableFrom(Class.forName(as + "injection.WeldEEInjection", true, cl)));
    assertNotNull(Class.forName(as + "deployment.processors.ExternalBeanArchiveProcessor", true, cl).getDeclaredField("jrLog"));
    Class.forName(as + "deployment.processors.BeanArchiveProcessor", true, cl);
  }

  /** TCCLSingletonCBP leaves 7.2.0 alone (it has findParentModuleCl); on 7.0.0 isSet answers false for a null context loader. */
  @Test
  public void tcclSingletonOf700SetWithoutContextLoader() throws Exception {
    // The null parent keeps the test's own AS classes out, so TCCLSingleton comes from the 7.0.0
    // jar, with only the two Weld jars beside it.
    ClassLoader cl = new URLClassLoader(new URL[] { new File(System.getProperty("as700.jar")).toURI().toURL(),
        org.jboss.weld.Container.class.getProtectionDomain().getCodeSource().getLocation(),
        org.jboss.weld.bootstrap.api.Singleton.class.getProtectionDomain().getCodeSource().getLocation() }, null);
    Constructor<?> constructor = Class.forName("org.jboss.as.weld.services.ModuleGroupSingletonProvider$TCCLSingleton", true, cl)
        .getDeclaredConstructor();
    // setAccessible lets the test call the constructor and isSet whatever their access.
    constructor.setAccessible(true);
    Object singleton = constructor.newInstance();
    Method isSet = singleton.getClass().getMethod("isSet");
    isSet.setAccessible(true);
    // With a null context loader, isSet must return false instead of failing; the finally block
    // restores the test's loader for the tests that follow.
    Thread.currentThread().setContextClassLoader(null);
    try {
      assertEquals(Boolean.FALSE, isSet.invoke(singleton));
    } finally {
      Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
    }
  }

  @Test
  public void dirScannerFindsClassesAndWebBeansXml() throws Exception {
    File tmp = Files.createTempDirectory("scan").toFile();
    File root = new File(tmp, "root"), classes = new File(tmp, "classes"), web = new File(tmp, "web");
    rebelXml(root, classes, web);
    // p.x.X lies under the excluded p/x, so only p.A is listed, and the beans.xml found is the one
    // in the web directory's WEB-INF.
    Sources.compile(classes, "package p; public class A {}", "package p.x; public class X {}");
    File beansXml = write(new File(web, "WEB-INF/beans.xml"), "<beans/>");

    JbossJrDirScanner scanner = new JbossJrDirScanner();
    scanner.scan(root.toURI().toURL());
    assertEquals(Collections.singletonList("p.A"), scanner.getClassNames());
    assertEquals(Collections.singleton(beansXml.toURI().toURL()), scanner.getBeansXmlUrls());
  }

  @Test
  public void deployedArchiveTakesNewClassesAndEditedBeansXml() throws Exception {
    File tmp = Files.createTempDirectory("as7").toFile();
    File root = new File(tmp, "app.war"), classes = new File(tmp, "classes"), web = new File(tmp, "web");
    rebelXml(root, classes, web);
    File beansXml = write(new File(root, "META-INF/beans.xml"), "<beans/>");
    Sources.compile(classes, "package p; public class A {}");

    // The attachments live in this map, so putAttachment and getAttachment on the unit stub keep
    // what is stored; hashCode and equals use identity.
    final Map<Object, Object> attachments = new HashMap<Object, Object>();
    final DeploymentUnit unit = (DeploymentUnit) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { DeploymentUnit.class }, new InvocationHandler() {
          public Object invoke(Object proxy, Method m, Object[] args) {
            String name = m.getName();
            if (name.equals("getAttachment")) return attachments.get(args[0]);
            if (name.equals("putAttachment")) return attachments.put(args[0], args[1]);
            if (name.equals("getAttachmentList")) return Collections.emptyList();
            if (name.equals("getName")) return "app.war";
            if (name.equals("hashCode")) return System.identityHashCode(proxy);
            if (name.equals("equals")) return proxy == args[0];
            return null;
          }
        });
    // The phase context only hands out the unit.
    DeploymentPhaseContext context = (DeploymentPhaseContext) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { DeploymentPhaseContext.class }, new InvocationHandler() {
          public Object invoke(Object proxy, Method m, Object[] args) {
            return m.getName().equals("getDeploymentUnit") ? unit : null;
          }
        });
    WeldDeploymentMarker.mark(unit);
    // VirtualFile.toURL() gives vfs:/.../app.war/; the host reads its rebel.xml through jboss-vfs's URL handler
    VirtualFile vroot = VFS.getChild(root.getPath());
    // Describes one bean archive rooted at the app directory with its META-INF/beans.xml, the only
    // archive in the Weld deployment metadata.
    BeanArchiveMetadata metadata = new BeanArchiveMetadata(vroot.getChild("META-INF/beans.xml"),
        new ResourceRoot(vroot, null), BeansXml.EMPTY_BEANS_XML, true);
    unit.putAttachment(WeldDeploymentMetadata.ATTACHMENT_KEY, new WeldDeploymentMetadata(Collections.singleton(metadata)));
    unit.putAttachment(org.jboss.as.ee.component.Attachments.EE_MODULE_DESCRIPTION, new EEModuleDescription("app", "app", null, false));
    unit.putAttachment(org.jboss.as.ee.structure.Attachments.SPEC_DESCRIPTOR_PROPERTY_REPLACEMENT, Boolean.FALSE);

    // deploy builds the bean deployment module from these attachments; its first archive is taken
    // through the patched interface.
    new BeanArchiveProcessor().deploy(context);
    JrJbossBeanDeploymentArchive bda = (JrJbossBeanDeploymentArchive) unit.getAttachment(WeldAttachments.BEAN_DEPLOYMENT_MODULE)
        .getBeanDeploymentArchives().iterator().next();
    assertTrue(bda.getBeanClasses().contains("p.A"));
    // The freshly deployed archive already lists p.A and needs no rescan.
    assertFalse(bda.needsRescan());

    Sources.compile(classes, "package p; public class B {}");
    // The host notices the new class file, and the archive then asks for a rescan; __rescan adds
    // p.B and __processed clears the request.
    Host.checkFiles();
    assertTrue(bda.needsRescan());
    bda.__rescan();
    bda.__processed();
    assertTrue(bda.getBeanClasses().contains("p.B"));
    assertFalse(bda.needsRescan());

    write(beansXml, "<beans xmlns=\"http://java.sun.com/xml/ns/javaee\"><alternatives><class>p.A</class></alternatives></beans>");
    // Moving the modification time ahead marks the rewritten beans.xml as changed, and the rescan
    // then reads the new alternative.
    beansXml.setLastModified(System.currentTimeMillis() + 5000);
    assertTrue(bda.needsRescan());
    bda.__rescan();
    assertEquals("p.A", bda.getBeansXml().getEnabledAlternativeClasses().get(0).getValue());

    // a redeploy keeps the archive already known under that id
    new BeanArchiveProcessor().deploy(context);
    assertSame(bda, unit.getAttachment(WeldAttachments.BEAN_DEPLOYMENT_MODULE).getBeanDeploymentArchives().iterator().next());
  }

  @Test
  public void eeInjectionReadsChangedComponentClass() throws Exception {
    File dir = Files.createTempDirectory("ee").toFile();
    write(new File(dir, "META-INF/beans.xml"), "<beans/>");
    // Comp injects a but not b. Weld SE finds this archive through the context loader, which is
    // set to the loader over this directory.
    Sources.compile(dir, "package e; public class Dep {}",
        "package e; public class Comp { @javax.inject.Inject public Dep a; public Dep b; }");
    ClassLoader cl = new URLClassLoader(new URL[] { dir.toURI().toURL() }, getClass().getClassLoader());
    Thread.currentThread().setContextClassLoader(cl);
    Weld weld = new Weld();
    try {
      WeldContainer container = weld.initialize();
      BeanManagerImpl bm = (BeanManagerImpl) container.getBeanManager();
      Class<?> comp = cl.loadClass("e.Comp");
      Class<?> injectionClass = Class.forName("org.jboss.as.weld.injection.WeldEEInjection");
      // WeldEEInjection is reached by reflection; its static factory builds an injection for Comp
      // with no bean.
      Method create = injectionClass.getMethod("createWeldEEInjection", Class.class, Bean.class, BeanManagerImpl.class);
      Method inject = injectionClass.getMethod("inject", Object.class, javax.enterprise.context.spi.CreationalContext.class);
      create.setAccessible(true);
      inject.setAccessible(true);
      Object injection = create.invoke(null, comp, null, bm);

      Object before = comp.newInstance();
      // The injection built before the change injects a and leaves b null.
      inject.invoke(injection, before, bm.createCreationalContext(null));
      assertNotNull(comp.getField("a").get(before));
      assertNull(comp.getField("b").get(before));

      Sources.compile(dir, "package e; public class Comp { @javax.inject.Inject public Dep a; @javax.inject.Inject public Dep b; }");
      // checkClasses must report a reload. The same Class object comp then has the new version,
      // and the injection built earlier also injects b.
      assertTrue(Host.checkClasses());
      Object after = comp.newInstance();
      inject.invoke(injection, after, bm.createCreationalContext(null));
      assertNotNull(comp.getField("b").get(after));
    } finally {
      // Shuts Weld down and restores the test's context loader even when an assertion fails.
      weld.shutdown();
      Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
    }
  }
}
