package org.zeroturnaround.jrebel.weld1.weblogic;

/**
 * Interface used to unwrap the attached companion object from InjectionArchive.
 * 
 * 
 */
public interface JrInjectionArchive {
  /**
   * Returns the companion attached to this archive.
   */
  JrInjectionArchiveCompanion getCompanion();
}
