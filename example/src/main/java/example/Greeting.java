package example;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

/** An application-scoped bean, reached through its client proxy. */
@ApplicationScoped
public class Greeting {
  /**
   * Name is a dependent bean, so this bean keeps one Name instance for as long as it lives.
   */
  @Inject
  Name name;

  public String greet() {
    // name.get() runs on every call, so a reloaded Name body shows at the next greet.
    return "Hello, " + name.get() + "!";
  }
}
