package org.jboss.weld.bootstrap;

import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;

/**
 * This is interface that is implemented by all modified
 * BeanDeploymentArchiveImpl implementations.
 * 
 */
public interface JrWebAppBeanDeploymentArchive extends BeanDeploymentArchive {

	/**
	 * Rescan for beans.xml and bean classes.
	 */
	public void __rescan();
	
	/**
	 * Gives access to the monitor that watches the beans.xml files found for this archive.
	 */
	public BeansXmlMonitor __getBeansXmlMonitor();
	
}
