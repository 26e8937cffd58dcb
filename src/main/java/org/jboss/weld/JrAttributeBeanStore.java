package org.jboss.weld;

/**
 * Implemented by a bean store so that a single bean instance can be removed from it.
 */
public interface JrAttributeBeanStore {

	/**
	 * id is the key of the single instance to remove.
	 */
	public void remove(String id);

}
