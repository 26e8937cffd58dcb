package org.jboss.weld;

import javax.enterprise.inject.spi.AnnotatedType;

/**
 * Implemented by {@code WeldClassImpl} to expose the annotated type it was created from.
 *
 * @see org.zeroturnaround.jrebel.weld1.cbp.WeldClassImplCBP
 */
public interface JrWeldClassImpl {

	/**
	 * The annotated type this WeldClassImpl was created from.
	 */
	public AnnotatedType<?> __getAnnotatedType();

}
