/*
 * Makes a module extension context's bean class scan include classes from rebel source
 * directories. It picks one scanning method: internalGetBeanClasses, else getBeanClasses, else
 * getBeanClassNames, and process throws NotFoundException if none is declared. For the first two,
 * reads of this object's classFinders during an active companion monitor return a finder that also
 * covers each source directory. In getBeanClassNames, results of calls named entries pass through
 * WLUtils.appendRebelClasses. Separately, a declared getBeanClasses also drops its cache while
 * rescanning and wraps its Iterator-returning entries calls the same way.
 */
package org.zeroturnaround.jrebel.weld1.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weld1.weblogic.WLUtils;

public class ModuleExtensionContextImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

	// Public methods -----------------------------------------------------------------------------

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
		cp.importPackage("java.io");

		CtMethod internalGetBeanClassesMethod = null;
		CtMethod getBeanClassNamesMethod = null;

		try {
			internalGetBeanClassesMethod = ctClass.getDeclaredMethod("internalGetBeanClasses");
		} catch (NotFoundException e) {
			// try fallback
			try {
				internalGetBeanClassesMethod = ctClass.getDeclaredMethod("getBeanClasses");
			}catch(NotFoundException ex) {
				getBeanClassNamesMethod = ctClass.getDeclaredMethod("getBeanClassNames");
			}
		}

		if (internalGetBeanClassesMethod != null) {
			internalGetBeanClassesMethod.instrument(new ExprEditor() {
				@Override
				public void edit(FieldAccess f) throws CannotCompileException {
					// During an active monitor the classFinders read is replaced by a finder over
					// the original finder and the rebel source directories so their classes are
					// scanned too; with no sources the original finder is used.
					if (f.isReader() && "classFinders".equals(f.getFieldName())) {
						// The $0 check leaves reads of classFinders on other objects untouched.
						String replaceWith =
							"{" +
							"  if (!JrInjectionArchiveCompanion.isMonitorActive()" +
							"  || $0 != this) {" +
							"    $_ = $proceed($$);" +
							"  } else {" +
							"    File[] sources = JrInjectionArchiveCompanion.getCompanion().getRebelSourceFiles();" +
							"    if (sources != null && sources.length > 0) {" +
							"      MultiClassFinder mcf = new MultiClassFinder();" +
							"      mcf.addFinder($proceed($$));" +
							"      for (int i=0; i<sources.length; i++) {" +
							"        mcf.addFinder(new DirectoryClassFinder(sources[i]));" +
							"      }" +
							"      $_ = mcf;" +
							"    } else {" +
							"      $_ = $proceed($$);" +
							"    }" +
							"  }" +
							"}";
						f.replace(replaceWith);
					}
				}
			});
		}

		if (getBeanClassNamesMethod != null) {
			// The JavassistUtil helper is given the call name entries and code that passes the
			// proceeded result through appendRebelClasses.
			getBeanClassNamesMethod.instrument(
				new JavassistUtil.MethodCallReplaceEditor("entries", "{" +
						"  $_ = " + WLUtils.class.getName() + ".appendRebelClasses($proceed($$));" +
						"}")
			);
		}

		// This check is separate from the choice above: when getBeanClasses was the fallback, it
		// gets both the classFinders edit and these changes.
		if (JavassistUtil.hasDeclaredMethod(ctClass, "getBeanClasses")) {
			CtMethod method = ctClass.getDeclaredMethod("getBeanClasses");
			// While a rescan is under way, the body starts with no cached value.
			method.insertBefore("{  if (JrInjectionArchiveCompanion.isRescanning()) {    cacheOfBeanClasses = null;  }}");

			method.instrument(new ExprEditor() {
				@Override
				public void edit(MethodCall m) throws CannotCompileException {
					try {
						// Only entries calls that resolve to a method returning java.util.Iterator
						// are wrapped; a call whose target cannot be resolved is left as it is.
						if ("entries".equals(m.getMethodName()) &&
								"java.util.Iterator".equals(m.getMethod().getReturnType().getName())) {
							m.replace("{" +
									"  $_ = " + WLUtils.class.getName() + ".appendRebelClasses($proceed($$));" +
									"}");
						}
					} catch (NotFoundException e) {
						// ignore
					}
				}
			});
		}
	}

}
