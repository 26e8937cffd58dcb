/*
 * With the property set before the app starts, the redeploy triggered by newly added classes still
 * makes Client resolvable. However, the AfterBeanDiscovery count stays at 1, its value from boot.
 */
package org.zeroturnaround.jrebel.weld1.servlet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** rebel.weld.refire_events=false (a JVM of its own): a redeploy fires no container event again. */
public class RefireOffTest {

  @Test
  public void redeployDoesNotFireAfterBeanDiscoveryAgain() throws Exception {
    System.setProperty("rebel.weld.refire_events", "false");
    WebApp app = new WebApp(new String[0], WebApp.GREETER, WebApp.PLAIN);
    try {
      assertEquals("1", app.probe("Greeter")[1]);
      app.compile(WebApp.NEW_BEAN, WebApp.CLIENT);
      assertEquals("client of new", app.probe("Client")[0]);
      assertEquals("1", app.probe("Client")[1]);
    } finally {
      app.stop();
    }
  }
}
