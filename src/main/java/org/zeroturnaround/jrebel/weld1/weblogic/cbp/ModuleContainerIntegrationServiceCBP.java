/*
 * Makes a module container's EJB-resolving service rebuild its EJB reference resolvers when a
 * lookup misses after a reload. It adds fields for an application context, an injection container
 * and a dirty count taken from WeldReloader at construction, plus jrSetUp to store the first two.
 * In resolveEjb, each one-argument get call is followed by a check. A null result from
 * m_mapOfEjbReferenceResolvers triggers a resolver rebuild and a second lookup when setup has been
 * done and the global dirty count is ahead of the stored one.
 */
package org.zeroturnaround.jrebel.weld1.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld1.weblogic.JrModuleContainerIntegrationService;

public class ModuleContainerIntegrationServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
			throws Exception {

		cp.importPackage("com.oracle.injection");
		cp.importPackage("com.oracle.injection.integration");
		cp.importPackage("weblogic.application");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		cp.importPackage("org.jboss.weld.util.collections");
		cp.importPackage("org.zeroturnaround.jrebel.weld1.weblogic");
		cp.importPackage("org.zeroturnaround.jrebel.weld1");
		cp.importPackage("java.lang.ref");
		cp.importPackage("java.util");

		ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Weld\");", ctClass));
		ctClass.addField(CtField.make("private ApplicationContextInternal __applicationContextInternal;", ctClass));
		ctClass.addField(CtField.make("private InjectionContainer __injectionContainer;", ctClass));
		// The initializer runs once per instance, so each service compares against the count at
		// its own creation.
		ctClass.addField(CtField.make("private int __dirtyCount = WeldReloader.getDirtyCount();", ctClass));
		ctClass.addInterface(cp.get(JrModuleContainerIntegrationService.class.getName()));

		// Both arguments are typed Object and cast, so a value of the wrong type fails with
		// ClassCastException when jrSetUp is called.
		ctClass.addMethod(CtNewMethod.make(
				"public void jrSetUp(Object applicationContextInternal, Object injectionContainer) {" +
				"  __applicationContextInternal = (ApplicationContextInternal)applicationContextInternal;" +
				"  __injectionContainer = (InjectionContainer)injectionContainer;" +
				"}", ctClass));

		CtClass appDeploymentExtensionClass = cp.getCtClass("com.oracle.injection.integration.CDIAppDeploymentExtension");
		// The other class is prepared first because the replacement below calls
		// CDIAppDeploymentExtension.jrSetupEjbReferenceResolvers, and Javassist compiles that call
		// against the class held in this pool.
		CDIAppDeploymentExtensionCBP.implementJrSetupEjbReferenceResolvers(appDeploymentExtensionClass);

		CtMethod resolveEjbMethod = ctClass.getDeclaredMethod("resolveEjb");
		resolveEjbMethod.instrument(new ExprEditor() {
			public void edit(MethodCall m)
					throws CannotCompileException {
				try {
					// The parameter count keeps other get overloads out; the receiver check in the
					// injected code limits the retry to the resolver map.
					if ("get".equals(m.getMethodName()) && m.getMethod().getParameterTypes().length == 1) {
						// The stored count is updated before the rebuild, so a lookup that still
						// misses does not rebuild again until the global count rises. Example:
						// stored 2 and global 3 gives one rebuild and stored becomes 3; later
						// misses at 3 keep the null result.
						m.replace("{" +
								"  $_ = $proceed($$);" +
								"  if ($_ == null && $0 == m_mapOfEjbReferenceResolvers" +
								" && __applicationContextInternal != null && __injectionContainer != null" +
								" && __dirtyCount < WeldReloader.getDirtyCount()) {" +
								"    StopWatch sw = jrLogger.createStopWatch(\"ModuleContainerIntegrationService#resolveEjb\");" +
								"    try {" +
								"      __dirtyCount = WeldReloader.getDirtyCount();" +
								"      CDIAppDeploymentExtension.jrSetupEjbReferenceResolvers(__applicationContextInternal, __injectionContainer);" +
								"      $_ = $proceed($$);" +
								"    } finally {" +
								"      sw.stop();" +
								"    }" +
								"  } " +
								"}");
					}
				} catch (NotFoundException e) {
					// A failure to resolve the called method aborts the whole instrumentation
					// instead of skipping that call.
					throw new CannotCompileException(e);
				}
			}
		});
	}
}
