package org.zeroturnaround.jrebel.weld1.servlet;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.zeroturnaround.jrebel.weld1.Sources;

/**
 * An exploded web application run by weld-servlet in an embedded container, each request through
 * the host's HostFilter. Servlet app.Probe answers "bean=X" with the toString of a reference of
 * bean type app.X (or "none"), then "|" and the number of AfterBeanDiscovery events app.Ext saw.
 */
public class WebApp {

  /**
   * The class is loaded through the servlet's own loader, so newly compiled app classes are found.
   * If no bean matches, the output is "none"; if an exception occurs, the output is its toString.
   * The "|" and the Ext.abd count are always appended.
   */
  private static final String PROBE = "package app;"
      + "public class Probe extends javax.servlet.http.HttpServlet {"
      + "  protected void doGet(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse res) throws java.io.IOException {"
      + "    String out = \"\";"
      + "    try {"
      + "      if (req.getParameter(\"bean\") != null) {"
      + "        Class c = Class.forName(\"app.\" + req.getParameter(\"bean\"), true, getClass().getClassLoader());"
      + "        javax.enterprise.inject.spi.BeanManager bm = Ext.bm;"
      + "        java.util.Set beans = bm.getBeans(c, new java.lang.annotation.Annotation[0]);"
      + "        javax.enterprise.inject.spi.Bean b = beans.isEmpty() ? null : bm.resolve(beans);"
      + "        out = b == null ? \"none\" : String.valueOf(bm.getReference(b, c, bm.createCreationalContext(b)));"
      + "      }"
      + "    } catch (Exception e) { out = e.toString(); }"
      + "    res.getWriter().print(out + \"|\" + Ext.abd);"
      + "  }"
      + "}";

  /**
   * Each AfterBeanDiscovery stores the manager, increments the count and adds a CustomContext.
   * Probe reads both static fields.
   */
  private static final String EXT = "package app;"
      + "import javax.enterprise.event.Observes;"
      + "import javax.enterprise.inject.spi.*;"
      + "public class Ext implements Extension {"
      + "  public static BeanManager bm;"
      + "  public static int abd;"
      + "  void abd(@Observes AfterBeanDiscovery e, BeanManager m) { bm = m; abd++; e.addContext(new CustomContext()); }"
      + "}";

  /** A context the extension adds for pseudo-scope app.Custom. */
  private static final String CUSTOM = "package app; @javax.inject.Scope @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME) public @interface Custom {}";
  /**
   * get with a CreationalContext creates a new instance on every call and stores nothing. get
   * without one always returns null.
   */
  private static final String CUSTOM_CONTEXT = "package app; import javax.enterprise.context.spi.*;"
      + "public class CustomContext implements Context {"
      + "  public Class getScope() { return Custom.class; }"
      + "  public Object get(Contextual c, CreationalContext cc) { return c.create(cc); }"
      + "  public Object get(Contextual c) { return null; }"
      + "  public boolean isActive() { return true; }"
      + "}";

  public static final String GREETER = "package app; public interface Greeter {}";
  public static final String PLAIN = "package app; public class PlainGreeter implements Greeter { public String toString() { return \"plain\"; } }";
  /**
   * An alternative that "<beans/>" does not enable, so Greeter resolves to PlainGreeter until
   * beans.xml enables FancyGreeter.
   */
  public static final String FANCY = "package app; @javax.enterprise.inject.Alternative public class FancyGreeter implements Greeter { public String toString() { return \"fancy\"; } }";
  public static final String NEW_BEAN = "package app; public class NewBean { public String toString() { return \"new\"; } }";
  /**
   * CLIENT refers to NewBean, so it must be compiled together with NEW_BEAN or after it.
   */
  public static final String CLIENT = "package app; public class Client { @javax.inject.Inject NewBean bean; public String toString() { return \"client of \" + bean; } }";

  /**
   * Entries have the form servletName=className; both names map to app.Injected.
   */
  public static final String[] SERVLETS = { "first=Injected", "second=Injected" };

  /** Servlet app.Injected, mapped twice (SERVLETS): it prints its Greeter field, injected or not. */
  public static String servlet(boolean inject) {
    // With inject false, the field is never set and the servlet prints "null".
    return "package app; public class Injected extends javax.servlet.http.HttpServlet {"
        + (inject ? "@javax.inject.Inject " : "") + "Greeter greeter;"
        + "protected void doGet(javax.servlet.http.HttpServletRequest q, javax.servlet.http.HttpServletResponse r) throws java.io.IOException {"
        + "  r.getWriter().print(greeter);"
        + "}}";
  }

  protected final File dir;
  private final File classes;
  protected Object server;
  protected int port;

  /** Writes the web app with the given classes and servlets (names of app classes, each mapped to /name), and starts it. */
  public WebApp(String[] servlets, String... sources) throws Exception {
    dir = Files.createTempDirectory("webapp").toFile();
    classes = new File(dir, "WEB-INF/classes");
    // The four fixed sources come first, then the caller's; two sources give an array of six.
    String[] all = new String[sources.length + 4];
    all[0] = PROBE;
    all[1] = EXT;
    all[2] = CUSTOM;
    all[3] = CUSTOM_CONTEXT;
    System.arraycopy(sources, 0, all, 4, sources.length);
    Sources.compile(classes, all);
    // This service file is how Weld finds and loads app.Ext.
    write(new File(classes, "META-INF/services/javax.enterprise.inject.spi.Extension"), "app.Ext");
    write(new File(dir, "WEB-INF/beans.xml"), "<beans/>");
    StringBuilder xml = new StringBuilder("<web-app xmlns='http://java.sun.com/xml/ns/javaee' version='2.5'>"
        + "<listener><listener-class>org.jboss.weld.environment.servlet.Listener</listener-class></listener>"
        + "<filter><filter-name>host</filter-name><filter-class>org.zeroturnaround.javarebel.stub.HostFilter</filter-class></filter>"
        + "<filter-mapping><filter-name>host</filter-name><url-pattern>/*</url-pattern></filter-mapping>");
    String[] names = new String[servlets.length + 1];
    names[0] = "Probe";
    System.arraycopy(servlets, 0, names, 1, servlets.length);
    for (int i = 0; i < names.length; i++) {
      // "first=Injected" splits into [first, Injected], giving servlet first, class app.Injected
      // and URL /first. "Probe" has no '=', so s is [Probe] and s[s.length - 1] is Probe again.
      String[] s = names[i].split("=");
      xml.append("<servlet><servlet-name>" + s[0] + "</servlet-name><servlet-class>app." + s[s.length - 1] + "</servlet-class></servlet>"
          + "<servlet-mapping><servlet-name>" + s[0] + "</servlet-name><url-pattern>/" + s[0] + "</url-pattern></servlet-mapping>");
    }
    write(new File(dir, "WEB-INF/web.xml"), xml + "</web-app>");

    start();
  }

  /** Runs the web app in Jetty 7. */
  protected void start() throws Exception {
    Server jetty = new Server();
    SelectChannelConnector connector = new SelectChannelConnector();
    // No port is set, so the connector picks a free one; it can only be read after jetty.start.
    connector.setHost("127.0.0.1");
    jetty.addConnector(connector);
    // Weld, the plugin and the host come from the system class loader (the web app loader finds
    // them only in its parent); the app's classes from WEB-INF/classes.
    jetty.setHandler(new WebAppContext(dir.getPath(), "/"));
    jetty.start();
    server = jetty;
    port = connector.getLocalPort();
  }

  public void compile(String... sources) throws IOException {
    Sources.compile(classes, sources);
  }

  /** Rewrites WEB-INF/beans.xml, its last-modified time moved forward. */
  public void beansXml(String content) throws IOException {
    File f = new File(dir, "WEB-INF/beans.xml");
    long before = f.lastModified();
    write(f, content);
    // Moves the timestamp 2000 ms past the old value, so the new time differs from the old one
    // even if the rewrite lands within the file system's timestamp granularity.
    f.setLastModified(before + 2000);
  }

  /** The toString of a reference of bean type app.NAME, or "none"; and the AfterBeanDiscovery count. */
  public String[] probe(String bean) throws IOException {
    // "|" is escaped because split takes a regex; for example "plain|1" gives ["plain", "1"].
    return get("Probe?bean=" + bean).split("\\|");
  }

  public String get(String path) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + path).openConnection();
    // For status 400 or above the body comes from the error stream, so error pages are still
    // returned as text.
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    // The "\A" delimiter makes the whole stream one token; an empty body yields "".
    Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
    String body = s.hasNext() ? s.next() : "";
    s.close();
    return body;
  }

  public void stop() throws Exception {
    ((Server) server).stop();
  }

  private static void write(File f, String content) throws IOException {
    // Parent directories are created, because paths such as META-INF/services may not exist yet.
    f.getParentFile().mkdirs();
    Writer w = new FileWriter(f);
    w.write(content);
    w.close();
  }
}
