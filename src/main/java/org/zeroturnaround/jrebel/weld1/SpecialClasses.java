package org.zeroturnaround.jrebel.weld1;

/**
 * Classes the reloader treats specially, named so that they need not be on the class path.
 */
public enum SpecialClasses {

  /**
   * Request scoped holder of the current servlet objects; context cleanup keeps it.
   */
  IMPLICIT_SERVLET_OBJECT_HOLDER("org.jboss.solder.servlet.event.ImplicitServletObjectsHolder");

  private final String name;

  private SpecialClasses(String name) {
    this.name = name;
  }

  /**
   * This is the fully qualified name, compared as a string, so the class never needs to be loaded.
   */
  public String getName() {
    return name;
  }
}
