package org.jboss.weld;

import java.util.Iterator;

import org.jboss.weld.context.api.ContextualInstance;
import org.zeroturnaround.jrebel.weld1.WeldReloader;

/**
 * Implemented by Weld contexts so that a reload can list, read and remove their bean instances
 * and schedule them for cleanup.
 *
 * @see org.zeroturnaround.jrebel.weld1.cbp.AbstractContextCBP
 * @see org.zeroturnaround.jrebel.weld1.cbp.AbstractMapContextCBP
 */
public interface JrContext {

	/**
	 * Lists the ids of the instances this context holds. Each id works with __getBeanInstance and
	 * removeBeanInstance.
	 */
	public Iterator<String> __contextualIdIterator();

	public ContextualInstance<Object> __getBeanInstance(String id);

	public void removeBeanInstance(String id);

	/**
	 * Registers this context with reloader so that its instances are cleaned up later.
	 */
	public void jrScheduleForCleanup(WeldReloader reloader);

}
