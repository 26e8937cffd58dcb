/*
 * Instruments an EJB module injection archive so its bean class scan runs under a companion object
 * created at construction and can be run again on demand. It adds a companion field, the
 * JrBeanRescanCallback and JrInjectionArchive interfaces, a getCompanion accessor and a rescan
 * method. When the class declares getBeanClasses or getBeanClassNames, that method is wrapped: it
 * drops its cache while the companion reports rescanning and runs inside the companion's monitor.
 * When it declares neither, a getBeanClasses that delegates to rescan is added. Each constructor
 * ends by creating the companion, registering the archive as its rescan callback and running a
 * first scan.
 */
package org.zeroturnaround.jrebel.weld1.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld1.weblogic.JrBeanRescanCallback;
import org.zeroturnaround.jrebel.weld1.weblogic.JrInjectionArchive;
import org.zeroturnaround.jrebel.weld1.weblogic.JrInjectionArchiveCompanion;
import org.zeroturnaround.jrebel.weld1.weblogic.WLUtils;

public class EjbModuleInjectionArchiveCBP extends CacheAwareJavassistClassBytecodeProcessor {

	// Public methods ----------------------------------------------------------------------------

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
		throws Exception {

		cp.importPackage("org.jboss.weld.bootstrap");
		cp.importPackage("com.oracle.injection.integration");
		cp.importPackage("weblogic.application.utils.annotation");
		cp.importPackage("weblogic.utils.classloaders");
		cp.importPackage("weblogic.utils.jars");

		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.jrebel.weld1.weblogic");
		cp.importPackage("com.talnolio.javarebel.util.monitor");
		cp.importPackage("java.net");
		cp.importPackage("java.util");

		// Stays null until the constructor code below fills it; each added method checks for null
		// and then runs the scan without entering the monitor.
		ctClass.addField(CtField.make("private JrInjectionArchiveCompanion _injectionArchiveCompanion = null;", ctClass));
		ctClass.addInterface(cp.get(JrBeanRescanCallback.class.getName()));
		ctClass.addInterface(cp.get(JrInjectionArchive.class.getName()));

		boolean isWLS12 = false;
		boolean isWLS13 = false;

		try {
			// First we try to detect MiddleWare platform version. If it is < WLS 13 we instrument getBeanClasses methods
			// in other case getBeanClassNames methods will be instrumented.
			ctClass.getDeclaredMethod("getBeanClasses");
			// getBeanClasses is checked first, so a class declaring both methods is handled as
			// isWLS12 only.
			isWLS12 = true;
		}
		catch (NotFoundException e) {
			try {
				ctClass.getDeclaredMethod("getBeanClassNames");
				isWLS13 = true;
			}
			catch (NotFoundException e1) {
				// Nothing
			}
		}

		ctClass.addMethod(
			CtMethod.make(
				"public JrInjectionArchiveCompanion getCompanion() {" +
				"  return _injectionArchiveCompanion;" +
				"}",
				ctClass
			)
		);

		if (!isWLS12 && !isWLS13) {
			ctClass.addMethod(
				CtMethod.make(
					"public Collection getBeanClasses() {" +
					"  return rescan();" +
					"}",
					ctClass
				)
			);
		}else if(isWLS12) {
			CtMethod getBeanClassesMethod = ctClass.getDeclaredMethod("getBeanClasses");
			// The original body is kept under _getBeanClasses and the old name gets a wrapper
			// around it, so existing callers pass through the wrapper. Nulling cacheOfBeanClasses
			// while rescanning means the copied body runs with no cached value. Exiting the
			// monitor in finally keeps enter and exit paired even when the scan throws.
			ctClass.addMethod(CtNewMethod.copy(getBeanClassesMethod, "_getBeanClasses", ctClass, null));

			getBeanClassesMethod.setBody(
				"{" +
				"  if (JrInjectionArchiveCompanion.isRescanning()) {" +
				"   cacheOfBeanClasses = null;" +
				"  }" +
				" if (_injectionArchiveCompanion == null) {" +
				"    return _getBeanClasses();" +
				"  } else {" +
				"    try {" +
				"      _injectionArchiveCompanion.enterMonitor();" +
				"      return _getBeanClasses();" +
				"    } finally {" +
				"      _injectionArchiveCompanion.exitMonitor();" +
				"    }" +
				"  }" +
				"}"
			);
		} else if (isWLS13) {
			
			CtMethod getBeanClassNamesMethod = ctClass.getDeclaredMethod("getBeanClassNames");
			// Same wrapping as the getBeanClasses case, with cacheOfBeanClassNames cleared
			// instead.
			ctClass.addMethod(CtNewMethod.copy(getBeanClassNamesMethod, "_getBeanClassNames", ctClass, null));
			
			getBeanClassNamesMethod.setBody(
					"{" +
					"  if (JrInjectionArchiveCompanion.isRescanning()) {" +
					"    cacheOfBeanClassNames = null;" +
					"  }" +
					"  if (_injectionArchiveCompanion == null) {" +
					"    return _getBeanClassNames();" +
					"  } else {" +
					"    try {" +
					"      _injectionArchiveCompanion.enterMonitor();" +
					"      return _getBeanClassNames();" +
					"    } finally {" +
					"      _injectionArchiveCompanion.exitMonitor();" +
					"    }" +
					"  }" +
					"}"
				);
			
		}

		// With getBeanClasses or getBeanClassNames declared here, rescan calls the wrapped local
		// method; otherwise it calls super, since the added getBeanClasses itself calls rescan and
		// a local call would recurse.
		String methodCall = (isWLS12 || isWLS13 ? "" : "super.") + (!isWLS13 ? "getBeanClasses()" : "getBeanClassNames()");

		// Example: with isWLS12, rescan calls the wrapped getBeanClasses(), so a rescan with a
		// companion enters the monitor twice, here and in the wrapper. With isWLS13 it calls
		// getBeanClassNames(). With neither, it calls super.getBeanClasses().
		ctClass.addMethod(
			CtMethod.make(
				"public List rescan() {" +
				"  if (_injectionArchiveCompanion == null) {" +
				"    return " + methodCall + ";" +
				"  } else {" +
				"    try {" +
				"      _injectionArchiveCompanion.enterMonitor();" +
				"      return " + methodCall + ";" +
				"    } finally {" +
				"      _injectionArchiveCompanion.exitMonitor();" +
				"    }" +
				"  }" +
				"}",
				ctClass
			)
		);

		// Runs at the end of each constructor; the null check keeps a constructor chained through
		// this(...) from building a second companion. beans.xml is looked up without and then with
		// a leading slash, and a null URL is passed on as is. The first scan call comes after the
		// companion is set, so it already takes the monitor path. The resource monitor is left in
		// finally even if the setup throws.
		String initCode =
			"{" +
			"  URL urlToBeansXML = null;" +
			"  URL rebelXMLURL = null;" +
			"  if (_injectionArchiveCompanion == null) {" +
			"    try {" +
			"      MiscIntegrationFactory.getInstance().enterResourceMonitor();" +
			"      urlToBeansXML = this.m_moduleContext.getVirtualJarFile().getResource(\"META-INF/beans.xml\");" +
			"      if(urlToBeansXML == null) {" +
			"        urlToBeansXML = this.m_moduleContext.getVirtualJarFile().getResource(\"/META-INF/beans.xml\");" +
			"      }" +
			"      RebelSource[] rebelSources = " + WLUtils.class.getName() + ".getRebelSources(this.m_moduleContext.getVirtualJarFile().getRootFiles()); " +
			"      _injectionArchiveCompanion = " + JrInjectionArchiveCompanion.class.getName() + ".createEjbJarCompanion(urlToBeansXML, rebelSources);" +
			"      _injectionArchiveCompanion.setRescanCallback(this);" +
			(isWLS13 ? "getBeanClassNames();" : "getBeanClasses();") +
			"    } finally {" +
			"      MiscIntegrationFactory.getInstance().exitResourceMonitor();" +
			"    }" +
			"  }" +
			"}";

		for (CtConstructor c : ctClass.getDeclaredConstructors()) {
			c.insertAfter(initCode);
		}
	}

}
