package org.jboss.weld;

/**
 * Implemented by a bean deployment so that jrUpdateBansXml can be called on it.
 */
public interface JrBeanDeployment {

	public void jrUpdateBansXml();

	public void jrUpdateBeansXml();

	public void jrUpdateEjbs();

}
