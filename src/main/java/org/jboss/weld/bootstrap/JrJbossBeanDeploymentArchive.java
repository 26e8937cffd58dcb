package org.jboss.weld.bootstrap;

/**
 * Bean deployment archive of JBoss AS 7 that is told where its classes and beans.xml are.
 *
 * @see org.zeroturnaround.jrebel.weld1.jboss.cbp.JbossBeanDeploymentArchiveCBP
 */
public interface JrJbossBeanDeploymentArchive extends JrBeanDeploymentArchive {

	/**
	 * Object parameters keep JBoss AS types out of this interface's signatures.
	 */
	public void jrSetResourceRoot(Object resourceRoot);

	public void jrSetBeansXmlFile(Object beansXmlFile);

	public void jrSetDeploymentUnit(Object deploymentUnit);

}
