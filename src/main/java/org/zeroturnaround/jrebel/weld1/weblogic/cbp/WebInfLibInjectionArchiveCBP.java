/*
 * Rewrites the bytecode of the class it receives so that each instance carries a companion object
 * and exposes it through the JrInjectionArchive interface. process adds a field, fills it at the
 * end of every declared constructor while the companion monitor is active, then adds the interface
 * and a getter that returns the field.
 */
package org.zeroturnaround.jrebel.weld1.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld1.weblogic.JrInjectionArchive;

/**
 * BPI for weld's WebInfLibInjectionArchive, integration with JavaRebel
 */
public class WebInfLibInjectionArchiveCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception
	{
		// These imports let the Javassist compiler resolve the simple names used in the source
		// strings below, such as JrInjectionArchiveCompanion.
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.jboss.weld.bootstrap");
		cp.importPackage("com.oracle.injection.integration");
		cp.importPackage("org.zeroturnaround.jrebel.weld1.weblogic");
		cp.importPackage("java.net");
		cp.importPackage("java.util");
		// add companion field
		ctClass.addField(CtField.make("private JrInjectionArchiveCompanion _injectionArchiveCompanion = null;", ctClass));
		// add code to constructor
		for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
			// insertAfter appends the block to the end of each constructor, so the companion is
			// fetched once per instance; if the monitor is inactive the field stays null and
			// getCompanion returns null.
			constructor.insertAfter(
				"{"
				+"  if (JrInjectionArchiveCompanion.isMonitorActive()) {"
				+"    _injectionArchiveCompanion = JrInjectionArchiveCompanion.getCompanion();"
				+"  }"
				+"}");
		}
		// implement JrInjectionArchive interface
		ctClass.addInterface(cp.get(JrInjectionArchive.class.getName()));
		// implement getCompanion method
		ctClass.addMethod(CtMethod.make("public JrInjectionArchiveCompanion getCompanion() {"
			+"  return _injectionArchiveCompanion;"
			+"}", ctClass));
	}

}
