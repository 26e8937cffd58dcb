/*
 * Makes a bean manager class implement JrWeldBeanManager and, at the end of each declared
 * constructor, passes its managed-instance map to the WeldReloader service in m_weldManager's
 * services, when that service exists.
 */
package org.zeroturnaround.jrebel.weld1.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld1.WeldReloader;
import org.zeroturnaround.jrebel.weld1.weblogic.JrWeldBeanManager;

public class WeldEjbBeanManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception
	{
		// Javassist's importPackage also accepts a fully qualified class name, which imports just
		// that class.
		cp.importPackage(WeldReloader.class.getName());
		cp.importPackage(JrWeldBeanManager.class.getName());
		// implement JrWeldBeanManager interface
		ctClass.addInterface(cp.get(JrWeldBeanManager.class.getName()));
		// add the hook into constructor(s)
		for (CtConstructor ctConstructor : ctClass.getDeclaredConstructors()) {
			// The instanceof test also rejects null, so no service means no call.
			ctConstructor.insertAfter(
				"{"
				+"  Object reloader = m_weldManager.getServices().get(WeldReloader.class);"
				+"  if (reloader != null && reloader instanceof WeldReloader) {"
				+"    ((WeldReloader)reloader).setJrManagedInstanceMap(((JrWeldBeanManager)this).jrGetManagedInstanceMap());"
				+"  }"
				+"}");
		}
	}
}
