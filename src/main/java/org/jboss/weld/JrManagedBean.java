package org.jboss.weld;

/**
 * Extends the {@code ManagedBean} functionality by enabling re-injection.
 * 
 * @see org.zeroturnaround.jrebel.weld.cbp.ManagedBeanCBP
 * @see org.zeroturnaround.jrebel.weld.cbp.BeanDeployerCBP
 * 
 */
public interface JrManagedBean extends JrReinitializable {

  /**
   * This is very much like JrReinitializable.reinitialize, except
   * we have to go through some hoops to handle the neccessary reflection
   * on the proper objects in context.
   */
  public void jrReinject();

  public boolean isDirty();

  public void reinitBean();

}
