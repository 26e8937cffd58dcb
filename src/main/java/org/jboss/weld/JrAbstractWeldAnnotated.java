package org.jboss.weld;

/**
 * Implemented by {@code AbstractWeldAnnotated} so that its annotation data can be refreshed
 * after its class changed.
 *
 * @see org.zeroturnaround.jrebel.weld1.cbp.AbstractWeldAnnotatedCBP
 */
public interface JrAbstractWeldAnnotated {

	public void initReinit();

	public void reinitWeld();

	public void lazyReinitialize();

	public Object jrGetTypeClosure();

	/**
	 * Takes the refreshed annotation data from newCopy into this instance.
	 */
	public void setDataFromNew(Object newCopy);

}
