package org.zeroturnaround.jrebel.weld1.servlet;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Weld 1.1 in a servlet container: classes added to WEB-INF/classes, beans.xml edits and servlet
 * class changes are taken at the next request.
 */
public class ServletReloadTest {

  static final String CUSTOM_SCOPED = "package app; @Custom public class Counter { public String toString() { return \"counter\"; } }";

  private static WebApp app;

  @BeforeClass
  public static void start() throws Exception {
    app = new WebApp(WebApp.SERVLETS, WebApp.GREETER, WebApp.PLAIN, WebApp.FANCY, CUSTOM_SCOPED, WebApp.servlet(false));
  }

  @AfterClass
  public static void stop() throws Exception {
    app.stop();
  }

  @Test
  public void addedClassBecomesBeanAtNextRequest() throws Exception {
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

  @Test
  public void alternativeEnabledInBeansXmlIsChosenAtNextRequest() throws Exception {
    assertEquals("plain", app.probe("Greeter")[0]);
    app.beansXml("<beans><alternatives><class>app.FancyGreeter</class></alternatives></beans>");
    assertEquals("fancy", app.probe("Greeter")[0]);
  }

  @Test
  public void servletIsInjectedFromNewMetadataAfterItsClassChanges() throws Exception {
    assertEquals("null", app.get("first"));
    app.compile(WebApp.servlet(true));
    // the request after the change, then a new instance of the changed servlet class: the
    // injector builds its injection target anew
    assertEquals(app.probe("Greeter")[0], app.get("second"));
  }
}
