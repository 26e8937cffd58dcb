package org.jboss.weld.injection.spi;

/**
 * Implemented by an injection target so that it can remember the environment it was injected
 * with.
 *
 * @see org.zeroturnaround.jrebel.weld1.cbp.ManagedBeanInjectionTargetCBP
 */
public interface JrInjectionTarget {

	public Object getEnv();

	/**
	 * Keeps env so that getEnv can return it for a later reinjection.
	 */
	public void rememberEnv(Object env);

}
