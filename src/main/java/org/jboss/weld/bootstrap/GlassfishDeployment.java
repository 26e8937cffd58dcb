package org.jboss.weld.bootstrap;

/**
 * Implemented by the GlassFish deployment so that a reload runs inside its invocation.
 *
 * @see org.zeroturnaround.jrebel.weld1.glassfish.cbp.GlassfishDeploymentImplCBP
 */
public interface GlassfishDeployment {

	/**
	 * Enters the invocation that was current at the last getBeanDeploymentArchives call made
	 * inside one.
	 */
	public void __enter();

	public void __exit();

}
