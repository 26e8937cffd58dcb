/*
 * Boots Weld SE over a temp bean archive and checks both ordinary CDI behaviour and that the
 * runtime classes carry added types and members. A Greeting bean with an injected Name and a
 * producer method is compiled. It is resolved and invoked reflectively, and then the manager,
 * context and bean are checked against the Jr interfaces and WeldReloader is looked up as a
 * service. PATCHED lists Weld core classes. After booting, each class's interface names, declared
 * field names and declared method names are gathered into one list. Every name listed after the
 * class name must occur in that list.
 */
package org.zeroturnaround.jrebel.weld1.se;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Member;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.spi.Bean;

import org.jboss.weld.Container;
import org.jboss.weld.JrBeanManager;
import org.jboss.weld.JrContext;
import org.jboss.weld.JrManagedBean;
import org.jboss.weld.JrReinitializableBean;
import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.jboss.weld.manager.BeanManagerImpl;
import org.junit.Test;
import org.zeroturnaround.jrebel.weld1.Sources;
import org.zeroturnaround.jrebel.weld1.WeldReloader;

/** The start: Weld SE 1.1 boots under the host with every core processor of a loaded target applied. */
public class WeldSeStartTest {

  /** Weld core classes loaded under Weld SE, each with an interface or member its processor adds. */
  private static final String[][] PATCHED = {
      {"org.jboss.weld.bootstrap.WeldBootstrap", "org.jboss.weld.JrWeldBootstrap"},
      {"org.jboss.weld.bootstrap.BeanDeployment", "org.jboss.weld.JrBeanDeployment"},
      {"org.jboss.weld.bootstrap.BeanDeployer", "deployedClasses"},
      {"org.jboss.weld.bootstrap.AbstractBeanDeployer", "jrLog"},
      {"org.jboss.weld.introspector.jlr.AbstractWeldAnnotated", "org.jboss.weld.JrAbstractWeldAnnotated"},
      {"org.jboss.weld.introspector.jlr.WeldClassImpl", "org.jboss.weld.JrWeldClassImpl"},
      {"org.jboss.weld.bean.AbstractClassBean", "_listeners", "jrLogger"},
      {"org.jboss.weld.bean.AbstractProducerBean", "_listeners"},
      {"org.jboss.weld.bean.DisposalMethod", "_listeners"},
      {"org.jboss.weld.bean.RIBean", "jrCleanupFromBeanStore"},
      {"org.jboss.weld.bean.ProducerMethod", "reinitBean"},
      {"org.jboss.weld.bean.ManagedBean$ManagedBeanInjectionTarget", "org.jboss.weld.injection.spi.JrInjectionTarget"},
      {"org.jboss.weld.injection.FieldInjectionPoint", "__jrBeansAtInjectionTime"},
      {"org.jboss.weld.resolution.TypeSafeBeanResolver", "org.zeroturnaround.javarebel.ClassEventListener"},
      {"org.jboss.weld.bean.proxy.ProxyFactory", "org.zeroturnaround.javarebel.ClassEventListener"},
      {"org.jboss.weld.bean.proxy.InterceptedSubclassFactory", "onClassEvent"},
      {"org.jboss.weld.context.beanstore.AttributeBeanStore", "org.jboss.weld.JrAttributeBeanStore"},
  };

  @Test
  public void weldSeBootsPatched() throws Exception {
    // Greeting injects Name and produces a String named "greeting". This exercises both field
    // injection and producer methods.
    File dir = Files.createTempDirectory("se-beans").toFile();
    Sources.compile(dir,
        "package se; public class Name { public String get() { return \"Weld\"; } }",
        "package se; @javax.enterprise.context.ApplicationScoped public class Greeting {"
            + " @javax.inject.Inject Name name;"
            + " @javax.enterprise.inject.Produces @javax.inject.Named(\"greeting\") public String text() { return \"Hello, \" + name.get(); } }");
    new File(dir, "META-INF").mkdirs();
    FileWriter w = new FileWriter(new File(dir, "META-INF/beans.xml"));
    w.write("<beans/>");
    w.close();

    // The parent is this test's loader, so Weld and the patched core classes resolve from there
    // and the app classes from dir.
    ClassLoader loader = new URLClassLoader(new URL[] {dir.toURI().toURL()}, getClass().getClassLoader());
    Thread.currentThread().setContextClassLoader(loader);
    Weld weld = new Weld();
    try {
      WeldContainer container = weld.initialize();
      Class<?> greeting = loader.loadClass("se.Greeting");
      Object instance = container.instance().select(greeting).get();
      // Invoked reflectively because se.Greeting exists only in the temp directory. "Hello, Weld"
      // shows that Name was injected.
      assertEquals("Hello, Weld", greeting.getDeclaredMethod("text").invoke(instance));

      BeanManagerImpl manager = (BeanManagerImpl) container.getBeanManager();
      assertTrue(manager instanceof JrBeanManager);
      assertTrue(manager.getContext(ApplicationScoped.class) instanceof JrContext);
      Bean<?> bean = manager.resolve(manager.getBeans(greeting));
      assertTrue(bean instanceof JrReinitializableBean && bean instanceof JrManagedBean);
      assertNotNull(Container.instance().services().get(WeldReloader.class));
      // A name may match an interface, a field or a method; for example "_listeners" passes
      // whether it was added as a field or as a method. subList(1, length) skips the class name at
      // index 0.
      for (String[] patched : PATCHED) {
        List<String> names = new ArrayList<String>();
        Class<?> c = Class.forName(patched[0]);
        for (Class<?> i : c.getInterfaces()) {
          names.add(i.getName());
        }
        for (Member m : c.getDeclaredFields()) {
          names.add(m.getName());
        }
        for (Member m : c.getDeclaredMethods()) {
          names.add(m.getName());
        }
        assertTrue(patched[0], names.containsAll(Arrays.asList(patched).subList(1, patched.length)));
      }
    } finally {
      // Shutdown and loader reset run even when an assertion fails. The loader is set to this
      // class's loader, not to whatever was current before.
      weld.shutdown();
      Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
    }
  }
}
