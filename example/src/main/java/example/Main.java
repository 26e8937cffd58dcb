package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.jboss.weld.JrWeldBootstrap;
import org.jboss.weld.bootstrap.WeldBootstrap;
import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.zeroturnaround.javarebel.stub.Host;

/**
 * Does the host's part: boots Weld SE over this class directory (a bean archive), prints what the
 * beans say, then runs one host request per line read from standard input until its end.
 */
public class Main {
  public static void main(String[] args) throws Exception {
    Weld weld = new Weld();
    final WeldContainer container = weld.initialize();
    // True only if the loaded WeldBootstrap implements JrWeldBootstrap.
    System.out.println("WeldPlugin enabled: " + JrWeldBootstrap.class.isAssignableFrom(WeldBootstrap.class));
    Runnable work = new Runnable() {
      public void run() {
        // The bean is looked up again on every run, so a reload between requests is seen.
        System.out.println(container.instance().select(Greeting.class).get().greet());
      }
    };
    work.run();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    // Every line, even an empty one, is one request. End of input ends the loop and shuts Weld
    // down.
    while (in.readLine() != null) {
      Host.request(null, null, work);
    }
    weld.shutdown();
  }
}
