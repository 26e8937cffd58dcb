package org.zeroturnaround.jrebel.weld1.weblogic;

/**
 * Interface which describes an object manager of various JEE modules.
 * 
 * 
 */
public interface JrModuleContainerIntegrationService {
  /**
   * Both arguments are untyped; implementations decide their meaning.
   */
  void jrSetUp(Object applicationContextInternal, Object injectionContainer);
};
