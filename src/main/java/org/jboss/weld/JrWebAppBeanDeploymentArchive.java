/*
 * Declares a rescan hook and a getter for a BeansXmlMonitor.
 */
package org.jboss.weld;

import org.zeroturnaround.jrebel.weld.BeansXmlMonitor;

public interface JrWebAppBeanDeploymentArchive {

	void __rescan();

	BeansXmlMonitor __getBeansXmlMonitor();
}
