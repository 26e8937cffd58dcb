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

  static final String GREETER = "package app; public interface Greeter {}";
  static final String PLAIN = "package app; public class PlainGreeter implements Greeter { public String toString() { return \"plain\"; } }";
  static final String FANCY = "package app; @javax.enterprise.inject.Alternative public class FancyGreeter implements Greeter { public String toString() { return \"fancy\"; } }";
  static final String NEW_BEAN = "package app; public class NewBean { public String toString() { return \"new\"; } }";
  static final String CLIENT = "package app; public class Client { @javax.inject.Inject NewBean bean; public String toString() { return \"client of \" + bean; } }";

  static String servlet(boolean inject) {
    return "package app; public class Injected extends javax.servlet.http.HttpServlet {"
        + (inject ? "@javax.inject.Inject " : "") + "Greeter greeter;"
        + "protected void doGet(javax.servlet.http.HttpServletRequest q, javax.servlet.http.HttpServletResponse r) throws java.io.IOException {"
        + "  r.getWriter().print(greeter);"
        + "}}";
  }

  private static WebApp app;

  @BeforeClass
  public static void start() throws Exception {
    app = new WebApp(new String[] { "first=Injected", "second=Injected" }, GREETER, PLAIN, FANCY, servlet(false));
  }

  @AfterClass
  public static void stop() throws Exception {
    app.stop();
  }

  /** The bean's toString, or "none"; and the AfterBeanDiscovery count. */
  static String[] probe(WebApp app, String bean) throws Exception {
    return app.get("Probe?bean=" + bean).split("\\|");
  }

  @Test
  public void addedClassBecomesBeanAtNextRequestAndUnchangedArchiveIsNotRescanned() throws Exception {
    int discoveries = Integer.parseInt(probe(app, "Greeter")[1]);
    app.compile(NEW_BEAN, CLIENT);
    // rescanned and redeployed: AfterBeanDiscovery fired again (rebel.weld.refire_events)
    assertEquals("client of new", probe(app, "Client")[0]);
    assertEquals(discoveries + 1, Integer.parseInt(probe(app, "Client")[1]));
    assertEquals(discoveries + 1, Integer.parseInt(probe(app, "NewBean")[1]));
  }

  @Test
  public void alternativeEnabledInBeansXmlIsChosenAtNextRequest() throws Exception {
    assertEquals("plain", probe(app, "Greeter")[0]);
    app.beansXml("<beans><alternatives><class>app.FancyGreeter</class></alternatives></beans>");
    assertEquals("fancy", probe(app, "Greeter")[0]);
  }

  @Test
  public void servletIsInjectedFromNewMetadataAfterItsClassChanges() throws Exception {
    assertEquals("null", app.get("first"));
    app.compile(servlet(true));
    // a new instance of the changed servlet class: the injector builds its injection target anew
    assertEquals(probe(app, "Greeter")[0], app.get("second"));
  }
}
