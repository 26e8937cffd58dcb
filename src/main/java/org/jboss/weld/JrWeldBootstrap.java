package org.jboss.weld;

import java.util.Collection;

import javax.enterprise.context.spi.Context;

import org.jboss.weld.bootstrap.api.Bootstrap;
import org.jboss.weld.bootstrap.spi.Deployment;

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


}
