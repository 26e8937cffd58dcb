/*
 * Extends the bean deployment archive contract with rescanning, beans.xml monitoring, early-reload
 * repopulation, EJB descriptor repopulation and a __processed callback.
 */
package org.jboss.weld.bootstrap;

import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;

/**
 * Extension for {@link BeanDeploymentArchive}
 *
 */
public interface JrBeanDeploymentArchive extends BeanDeploymentArchive{

    public void __rescan();

    public BeansXmlMonitor __getBeansXmlMonitor();

    public boolean needsRescan();

    public boolean jrRepopulateDuringEarlyReload();

    public void jrRepopulateEJBDescriptors();

    public void __processed();

}
