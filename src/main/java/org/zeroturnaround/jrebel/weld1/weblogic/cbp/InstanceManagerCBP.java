/*
 * Makes an instance manager class implement JrManagedInstance and turns its getInjectionTarget and
 * getCreationalContext methods public.
 */
package org.zeroturnaround.jrebel.weld1.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld1.weblogic.JrManagedInstance;

public class InstanceManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("org.zeroturnaround.jrebel.weld1.weblogic");

		ctClass.addInterface(cp.get(JrManagedInstance.class.getName()));

		// we need to open this since we read these in JrManagedInstance
		ctClass.getDeclaredMethod("getInjectionTarget").setModifiers(Modifier.PUBLIC);
		// setModifiers replaces the whole modifier set, so any other flag these methods had, such
		// as static or final, is cleared as well.
		ctClass.getDeclaredMethod("getCreationalContext").setModifiers(Modifier.PUBLIC);
	}
}
