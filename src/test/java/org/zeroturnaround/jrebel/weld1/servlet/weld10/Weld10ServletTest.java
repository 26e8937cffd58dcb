package org.zeroturnaround.jrebel.weld1.servlet.weld10;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.jrebel.weld1.servlet.WebApp;
import org.zeroturnaround.jrebel.weld1.servlet.WebAppCases;

/**
 * Weld 1.0 (weld-servlet 1.0.1) in Tomcat 6, servlets injected through its WeldAnnotationProcessor
 * (weld-tomcat-support): the processors take their Weld 1.0 branches (beans.xml parsed again by
 * the deployment, WeldAnnotationProcessor's injectionTargets).
 */
public class Weld10ServletTest extends WebAppCases {

  @BeforeClass
  public static void start() throws Exception {
    // Started once for the whole class. Every case shares it, and WebAppCases.stop stops it.
    app = new Tomcat6WebApp(WebApp.SERVLETS, WebApp.GREETER, WebApp.PLAIN, WebApp.FANCY, WebApp.servlet(false));
  }

  @Test
  public void addedClassBecomesBeanAtNextRequest() throws Exception {
    // Compiled into the running app. The next request must see the new bean without a restart.
    app.compile(WebApp.NEW_BEAN, WebApp.CLIENT);
    assertEquals("client of new", app.probe("Client")[0]);
  }
}
