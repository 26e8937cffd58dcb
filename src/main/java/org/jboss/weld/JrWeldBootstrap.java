/*
 * Extends the Weld Bootstrap contract with operations to rescan, reinitialize one class, test
 * whether a class is a known bean class, read the deployment, its contexts, bean classes,
 * per-archive bean deployments and deployment manager, and redeploy a chosen set of archives.
 */
package org.jboss.weld;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.enterprise.context.spi.Context;

import org.jboss.weld.bootstrap.BeanDeployment;
import org.jboss.weld.bootstrap.api.Bootstrap;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.Deployment;
import org.jboss.weld.manager.BeanManagerImpl;

/**
 * {@link Bootstrap} extended with additional methods.
 *
 */
public interface JrWeldBootstrap extends Bootstrap {

	public void jrRescan();

	public void jrReinitialize(Class<?> clazz);

	public boolean jrHasBeanClass(Class<?> clazz);

	public Deployment jrGetDeployment();

	public Collection<Context> jrGetContexts();

	public Collection<Class<?>> getBeanClasses();

	public Map<BeanDeploymentArchive, BeanDeployment> getBeanDeployments();

	public BeanManagerImpl getDeploymentManager();

	public Bootstrap redeployBeans(Set<BeanDeploymentArchive> toRedeploy);


}
