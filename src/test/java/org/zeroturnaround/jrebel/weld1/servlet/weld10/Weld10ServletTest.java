package org.zeroturnaround.jrebel.weld1.servlet.weld10;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.jrebel.weld1.servlet.WebApp;

/**
 * Weld 1.0 (weld-servlet 1.0.1) in Tomcat 6, servlets injected through its WeldAnnotationProcessor
 * (weld-tomcat-support): the processors take their Weld 1.0 branches.
 */
public class Weld10ServletTest {

  private static WebApp app;

  @BeforeClass
  public static void start() throws Exception {
    app = new Tomcat6WebApp(WebApp.SERVLETS, WebApp.GREETER, WebApp.PLAIN, WebApp.FANCY, WebApp.servlet(false));
  }

  @AfterClass
  public static void stop() throws Exception {
    app.stop();
  }

  @Test
  public void addedClassBecomesBeanAtNextRequest() throws Exception {
    app.compile(WebApp.NEW_BEAN, WebApp.CLIENT);
    assertEquals("client of new", app.probe("Client")[0]);
  }

  /** On Weld 1.0 the deployment parses beans.xml again (parseBeansXml). */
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
    // the request after the change (Tomcat creates a servlet before the host's filter runs), then
    // a new instance of the changed servlet class: WeldAnnotationProcessor builds its target anew
    assertEquals(app.probe("Greeter")[0], app.get("second"));
  }
}
