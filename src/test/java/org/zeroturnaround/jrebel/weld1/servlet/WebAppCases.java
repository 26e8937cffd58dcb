package org.zeroturnaround.jrebel.weld1.servlet;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * What the Weld 1.1 and Weld 1.0 servlet tests share: a subclass starts app with WebApp.GREETER,
 * PLAIN, FANCY and the servlet(false) mapped as SERVLETS.
 */
public abstract class WebAppCases {

  protected static WebApp app;

  @AfterClass
  public static void stop() throws Exception {
    // Runs once, after the last case of the subclass.
    app.stop();
  }

  @Test
  public void alternativeEnabledInBeansXmlIsChosenAtNextRequest() throws Exception {
    assertEquals("plain", app.probe("Greeter")[0]);
    app.beansXml("<beans><alternatives><class>app.FancyGreeter</class></alternatives></beans>");
    // The same probe after beans.xml is rewritten, with no restart in between.
    assertEquals("fancy", app.probe("Greeter")[0]);
  }

  @Test
  public void servletIsInjectedFromNewMetadataAfterItsClassChanges() throws Exception {
    assertEquals("null", app.get("first"));
    app.compile(WebApp.servlet(true));
    // the request after the change (Tomcat creates a servlet before the host's filter runs), then
    // a new instance of the changed servlet class: the injector builds its injection target anew
    assertEquals(app.probe("Greeter")[0], app.get("second"));
  }
}
