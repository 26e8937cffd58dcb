package org.zeroturnaround.jrebel.weld1.servlet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** rebel.weld.bean_add=false (a JVM of its own): a class added to WEB-INF/classes does not become a bean. */
public class BeanAddOffTest {

  @Test
  public void addedClassIsNotDeployed() throws Exception {
    // Set before the web app starts. Its own JVM keeps the setting out of other tests.
    System.setProperty("rebel.weld.bean_add", "false");
    WebApp app = new WebApp(new String[0], WebApp.GREETER, WebApp.PLAIN);
    try {
      app.compile(WebApp.NEW_BEAN);
      assertEquals("none", app.probe("NewBean")[0]);
    } finally {
      app.stop();
    }
  }
}
