package org.zeroturnaround.jrebel.weld1.servlet;

import static org.junit.Assert.assertEquals;
import static org.zeroturnaround.jrebel.weld1.servlet.ServletReloadTest.probe;

import org.junit.Test;

/** rebel.weld.refire_events=false (a JVM of its own): a redeploy fires no container event again. */
public class RefireOffTest {

  @Test
  public void redeployDoesNotFireAfterBeanDiscoveryAgain() throws Exception {
    System.setProperty("rebel.weld.refire_events", "false");
    WebApp app = new WebApp(new String[0], ServletReloadTest.GREETER, ServletReloadTest.PLAIN);
    try {
      assertEquals("1", probe(app, "Greeter")[1]);
      app.compile(ServletReloadTest.NEW_BEAN, ServletReloadTest.CLIENT);
      assertEquals("client of new", probe(app, "Client")[0]);
      assertEquals("1", probe(app, "Client")[1]);
    } finally {
      app.stop();
    }
  }
}
