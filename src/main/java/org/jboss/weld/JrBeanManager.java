package org.jboss.weld;

/**
 * Extra bean manager hooks, including a flag for the after-bean-discovery event.
 */
public interface JrBeanManager {

	public void cleanupBeanNameCache();

	public boolean isAfterBeanDiscoveryFired();

	public void afterBeanDiscoveryFired();

}
