package org.jboss.weld;

import org.jboss.weld.manager.BeanManagerImpl;

/**
 * Implemented by {@code AbstractBean} so that a bean whose class changed can be reinitialized.
 *
 * @see org.zeroturnaround.jrebel.weld1.cbp.AbstractBeanCBP
 */
public interface JrReinitializableBean {

	public boolean isClassDirty();

	public void reinitBean();

	public void checkAndReinitialize();

	/**
	 * Lets a reload reach the manager this bean belongs to.
	 */
	public BeanManagerImpl getBeanManager();

}
