package org.zeroturnaround.jrebel.weld1;

import java.util.Set;

/**
 * Holds the names of the classes changed since the last reload while a redeploy runs. Null outside
 * a redeploy.
 */
public class WeldReloadHelper {

  /**
   * volatile, so a value set by the reloading thread is seen by every other thread.
   */
  private static volatile Set<String> changedClasses;

  public static Set<String> getChangedClasses() {
    return changedClasses;
  }

  public static void setChangedClasses(Set<String> classes) {
    changedClasses = classes;
  }
}
