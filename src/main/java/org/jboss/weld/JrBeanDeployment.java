package org.jboss.weld;

/**
 * Implemented by a bean deployment so that jrUpdateBeansXml can be called on it.
 */
public interface JrBeanDeployment {

	public void jrUpdateBeansXml();

	public void jrUpdateEjbs();

}
