/*
 * Gives the root bean deployment archive class the JrBeanDeploymentArchive interface with fixed
 * answers. __processed, __rescan and jrRepopulateEJBDescriptors do nothing, while needsRescan and
 * jrRepopulateDuringEarlyReload return false.
 */
package org.zeroturnaround.jrebel.weld1.weblogic.cbp;

import org.jboss.weld.bootstrap.JrBeanDeploymentArchive;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class RootBeanDeploymentArchiveCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
		throws Exception {

		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.jboss.weld.bootstrap");
		cp.importPackage("java.net");
		cp.importPackage("java.util");

		// The root archive's jrRepopulateEJBDescriptors, added below, takes no arguments, unlike
		// the InjectionArchive-taking one added to EJB bean deployment archives in this document.
		ctClass.addInterface(cp.get(JrBeanDeploymentArchive.class.getName()));

		// No-op for the root archive.
		ctClass.addMethod(
			CtNewMethod.make(
				"public void __processed() {}",
				ctClass
			)
		);

		// No-op for the root archive.
		ctClass.addMethod(
			CtNewMethod.make(
				"public void __rescan() {}",
				ctClass
			)
		);

		// The root archive never needs a rescan.

		ctClass.addMethod(
			CtNewMethod.make(
				"public boolean needsRescan() {" +
				"  return false;" +
				"}",
				ctClass
			)
		);

		// Nothing to repopulate for the root archive.

		ctClass.addMethod(
			CtNewMethod.make(
				"public void jrRepopulateEJBDescriptors(){}",
				ctClass
			)
		);

		// Returns false, like needsRescan, so the root archive never asks to be repopulated during
		// an early reload.
		ctClass.addMethod(
			CtNewMethod.make(
				"public boolean jrRepopulateDuringEarlyReload(){" +
				"  return false;" +
				"}",
				ctClass
			)
		);
	}

}
