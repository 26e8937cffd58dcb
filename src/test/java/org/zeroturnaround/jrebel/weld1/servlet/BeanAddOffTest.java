package org.zeroturnaround.jrebel.weld1.servlet;

import static org.junit.Assert.assertEquals;
import static org.zeroturnaround.jrebel.weld1.servlet.ServletReloadTest.probe;

import org.junit.Test;

/** rebel.weld.bean_add=false (a JVM of its own): a class added to WEB-INF/classes does not become a bean. */
public class BeanAddOffTest {

  @Test
  public void addedClassIsNotDeployed() throws Exception {
    System.setProperty("rebel.weld.bean_add", "false");
    WebApp app = new WebApp(new String[0], ServletReloadTest.GREETER, ServletReloadTest.PLAIN);
    try {
      app.compile(ServletReloadTest.NEW_BEAN);
      assertEquals("none", probe(app, "NewBean")[0]);
    } finally {
      app.stop();
    }
  }
}
