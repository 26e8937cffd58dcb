/*
 * Checks that WeldPlugin's dependency check accepts a class loader holding the Weld 1 jar, and
 * rejects one holding the jar named by the weld2.jar system property or no jar at all.
 */
package org.zeroturnaround.jrebel.weld;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.jboss.weld.Container;
import org.junit.Test;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class WeldPluginTest {

  private static boolean enabledOver(URL... jars) {
    // The null parent keeps the application class path out, so the plugin sees only the given jars
    // and the bootstrap classes.
    final ClassLoader cl = new URLClassLoader(jars, null);
    return new WeldPlugin().checkDependencies(cl, new ClassResourceSource() {
      public Resource getClassResource(String className) {
        URL url = cl.getResource(className.replace('.', '/') + ".class");
        return url == null ? null : ResourceUtil.asResource(url);
      }
    });
  }

  @Test
  public void enabledOnWeld1Only() throws Exception {
    assertTrue(enabledOver(Container.class.getProtectionDomain().getCodeSource().getLocation()));
    assertFalse(enabledOver(new File(System.getProperty("weld2.jar")).toURI().toURL()));
    assertFalse(enabledOver());
  }
}
