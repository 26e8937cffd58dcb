package org.zeroturnaround.jrebel.weld1.servlet.weld10;

import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Embedded;
import org.zeroturnaround.jrebel.weld1.servlet.WebApp;

/** The web app in an embedded Tomcat 6, a container weld-servlet 1.0.1 supports. */
public class Tomcat6WebApp extends WebApp {

  public Tomcat6WebApp(String[] servlets, String... sources) throws Exception {
    super(servlets, sources);
  }

  @Override
  protected void start() throws Exception {
    Embedded tomcat = new Embedded();
    // Each start gets a fresh temporary home, so two runs share no Tomcat work files.
    tomcat.setCatalinaHome(Files.createTempDirectory("tomcat").toString());
    Engine engine = tomcat.createEngine();
    engine.setDefaultHost("localhost");
    // The host's app base is the parent of dir, and the context below uses dir itself as its doc
    // base.
    Host host = tomcat.createHost("localhost", dir.getParent());
    // the web app loader asks the system class loader first: Weld and the plugin load once, there
    Context context = tomcat.createContext("", dir.getPath());
    // no resource cache: it would hide an edit of WEB-INF/beans.xml for its time to live
    ((StandardContext) context).setCachingAllowed(false);
    // as <Listener className="...WeldLifecycleListener"/> in context.xml: servlets injected by Weld
    ((Lifecycle) context).addLifecycleListener((LifecycleListener) Class.forName("org.jboss.weld.environment.tomcat.WeldLifecycleListener").newInstance());
    // Context into host, host into engine, engine into the server: all three must be wired before
    // start.
    host.addChild(context);
    engine.addChild(host);
    tomcat.addEngine(engine);
    // Port 0 lets the system pick a free port. The real port is known only once the connector is
    // bound, so it is read after start.
    Connector connector = tomcat.createConnector("127.0.0.1", 0, false);
    tomcat.addConnector(connector);
    tomcat.start();
    // Kept so that stop() can reach the running server.
    server = tomcat;
    port = connector.getLocalPort();
  }

  @Override
  public void stop() throws Exception {
    ((Embedded) server).stop();
  }
}
