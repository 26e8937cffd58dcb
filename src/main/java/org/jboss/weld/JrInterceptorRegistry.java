package org.jboss.weld;

/**
 * Implemented by an interceptor registry so that the cached interception model of a type can be
 * dropped.
 */
public interface JrInterceptorRegistry {

	/**
	 * key is the key the cached interception model is stored under.
	 */
	public void remove(Object key);

}
