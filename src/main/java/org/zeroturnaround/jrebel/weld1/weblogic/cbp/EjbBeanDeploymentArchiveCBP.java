/*
 * Adds to a deployment-archive class a method, jrRepopulateEJBDescriptors, that appends adapters
 * for a given injection archive's EJB descriptors to the class's m_ejbDescriptors collection. It
 * first gathers the bean classes of the descriptors already held, each cast to
 * WeldEjbDescriptorAdapter. It then wraps only the archive descriptors whose EJB class is not in
 * that set. Existing entries are never removed or replaced.
 */
package org.zeroturnaround.jrebel.weld1.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class EjbBeanDeploymentArchiveCBP extends CacheAwareJavassistClassBytecodeProcessor {

	// Public methods ----------------------------------------------------------------------------

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
		throws Exception {

		// These registrations let the method source below use short names such as Set, Iterator,
		// EjbDescriptor and InjectionArchive.
		cp.importPackage("java.util");
		cp.importPackage("com.oracle.injection.ejb.EjbDescriptor");
		cp.importPackage("com.oracle.injection.InjectionArchive");
		cp.importPackage("com.oracle.injection.provider.weld.WeldEjbDescriptorAdapter");
	
		// Adds descriptors for EJB classes that are not yet known to this archive.
	
		ctClass.addMethod(
			CtNewMethod.make(
				"protected void jrRepopulateEJBDescriptors(InjectionArchive injectionArchive) {" +
				"  Set ejbClasses = new HashSet();" +
				"  for (Iterator it = m_ejbDescriptors.iterator(); it.hasNext();) {" +
				"    WeldEjbDescriptorAdapter decoratedDescriptor = (WeldEjbDescriptorAdapter) it.next();" +
				"    ejbClasses.add(decoratedDescriptor.getBeanClass());" +
				"  }" +
				"  for (Iterator it = injectionArchive.getEjbDescriptors().iterator(); it.hasNext();) {" +
				"    EjbDescriptor descriptor = (EjbDescriptor) it.next();" +
				"    if (!ejbClasses.contains(descriptor.getEJBClass())) {" +
				"      m_ejbDescriptors.add(new WeldEjbDescriptorAdapter(descriptor));" +
				"    }" +
				"  }" +
				"}",
				ctClass
			)
		);
	}

}
