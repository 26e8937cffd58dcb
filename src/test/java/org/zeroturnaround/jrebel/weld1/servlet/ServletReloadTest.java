package org.zeroturnaround.jrebel.weld1.servlet;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Weld 1.1 in a servlet container (Jetty 7): classes added to WEB-INF/classes, beans.xml edits and
 * servlet class changes are taken at the next request.
 */
public class ServletReloadTest extends WebAppCases {

  static final String CUSTOM_SCOPED = "package app; @Custom public class Counter { public String toString() { return \"counter\"; } }";

  @BeforeClass
  public static void start() throws Exception {
    // CUSTOM_SCOPED makes a bean whose scope has no context except the one Ext adds.
    app = new WebApp(WebApp.SERVLETS, WebApp.GREETER, WebApp.PLAIN, WebApp.FANCY, CUSTOM_SCOPED, WebApp.servlet(false));
  }

  @Test
  public void addedClassBecomesBeanAtNextRequest() throws Exception {
    // Read first, since the shared app may already have been redeployed by earlier cases.
    int discoveries = Integer.parseInt(app.probe("Greeter")[1]);
    app.compile(WebApp.NEW_BEAN, WebApp.CLIENT);
    // rescanned and redeployed: AfterBeanDiscovery fired again (rebel.weld.refire_events)
    assertEquals("client of new", app.probe("Client")[0]);
    assertEquals(discoveries + 1, Integer.parseInt(app.probe("Client")[1]));
    // nothing changed since: the archive is not rescanned, nothing redeployed
    assertEquals(discoveries + 1, Integer.parseInt(app.probe("NewBean")[1]));
    // the context the extension adds again in that AfterBeanDiscovery is not added twice
    assertEquals("counter", app.probe("Counter")[0]);
  }
}
