package org.zeroturnaround.jrebel.weld1.servlet.weld10;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.zeroturnaround.jrebel.weld1.servlet.WebApp;

/** Weld 1.0 (weld-servlet 1.0.1): a class added to WEB-INF/classes becomes a bean at the next request. */
public class Weld10ServletTest {

  @Test
  public void addedClassBecomesBeanAtNextRequest() throws Exception {
    WebApp app = new Tomcat6WebApp(WebApp.GREETER, WebApp.PLAIN);
    try {
      assertEquals("plain", app.probe("Greeter")[0]);
      app.compile(WebApp.NEW_BEAN, WebApp.CLIENT);
      assertEquals("client of new", app.probe("Client")[0]);
    } finally {
      app.stop();
    }
  }
}
