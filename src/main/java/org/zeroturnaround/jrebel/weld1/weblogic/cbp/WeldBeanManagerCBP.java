package org.zeroturnaround.jrebel.weld1.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld1.weblogic.JrWeldBeanManager;

/**
 * Makes the WebLogic bean manager a JrWeldBeanManager that hands out its map of managed instances
 * (instance to InstanceManager), which WeldEjbBeanManagerCBP passes on to the WeldReloader.
 */
public class WeldBeanManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception
	{
		CtClass map = cp.get("java.util.Map");
		CtField instances = null;
		// The map is the field whose declared generic type names the nested InstanceManager.
		for (CtField field : ctClass.getDeclaredFields()) {
			String signature = field.getGenericSignature();
			// Matching on the generic signature finds the map whatever the field is called. A null
			// signature means the field carries no generic type and is skipped.
			if (signature != null && signature.contains("InstanceManager") && field.getType().subtypeOf(map)) {
				instances = field;
				break;
			}
		}
		// Without the field the added method would have nothing to return, so the class is not
		// patched.
		if (instances == null) {
			throw new NotFoundException("No map of InstanceManager in " + ctClass.getName());
		}
		ctClass.addInterface(cp.get(JrWeldBeanManager.class.getName()));
		// The method returns the field itself, not a copy, so callers see later changes to the
		// map.
		ctClass.addMethod(CtNewMethod.make(
			"public java.util.Map jrGetManagedInstanceMap() {"
			+ "  return " + instances.getName() + ";"
			+ "}", ctClass));
	}
}
