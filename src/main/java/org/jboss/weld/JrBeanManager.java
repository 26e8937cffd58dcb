/*
 * Declares extra bean-manager operations: clearing a bean-name cache, reading and setting an
 * after-bean-discovery flag, and listing reinjectable objects.
 */
package org.jboss.weld;

import java.util.List;

public interface JrBeanManager {

	public void cleanupBeanNameCache();

	public boolean isAfterBeanDiscoveryFired();

	public void afterBeanDiscoveryFired();

	@SuppressWarnings("rawtypes")
	public List getReinjectableJCDIs();

}
