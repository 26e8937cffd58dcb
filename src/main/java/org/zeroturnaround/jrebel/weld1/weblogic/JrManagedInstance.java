package org.zeroturnaround.jrebel.weld1.weblogic;

import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.InjectionTarget;

/**
 * An interface which describes a managed bean instance.
 * 
 * 
 */
public interface JrManagedInstance {

  InjectionTarget<Object> getInjectionTarget();

  /**
   * Context used together with getInjectionTarget for the same instance.
   */
  CreationalContext<Object> getCreationalContext();
}
