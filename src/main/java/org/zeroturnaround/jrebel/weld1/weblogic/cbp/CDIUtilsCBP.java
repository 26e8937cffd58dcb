/*
 * Rewrites a class so that path lookups on URLs met while reading beans.xml libraries can be
 * redirected through a URL-to-URL map. For getLibFileForBeansXml and getBeanClassesFromLib it adds
 * an overload with an extra java.util.Map parameter. Each overload's body copies the original,
 * with every getPath call edited to return the path of the URL mapped to the receiver when there
 * is one. Inside the new getBeanClassesFromLib overload, calls to getLibFileForBeansXml go to its
 * overload instead, so the map is passed down. The original methods stay as they were.
 */
package org.zeroturnaround.jrebel.weld1.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CDIUtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {

	// Constants ---------------------------------------------------------------------------------

	private static final String JR_LOG = "LoggerFactory.getLogger(\"Weld\")";

	// Public methods ----------------------------------------------------------------------------

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
		throws Exception {

		instrument(cp, ctClass);
	}

	public static void instrument(ClassPool cp, CtClass ctClass)
		throws NotFoundException, CannotCompileException {

		// These imports let the injected source strings use short names, such as URL in the cast
		// and the logger factory in JR_LOG.
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("java.net");
		cp.importPackage("java.util");

		// Order matters: the getBeanClassesFromLib overload is compiled with a call to
		// getLibFileForBeansXml(..., Map), which Javassist can only resolve once that overload has
		// been added to ctClass.
		instrumentGetLibFileForBeansXml(cp, ctClass);
		instrumentGetBeanClassesFromLib(cp, ctClass);
	}

	// Private methods ---------------------------------------------------------------------------

	private static void instrumentGetBeanClassesFromLib(ClassPool cp, CtClass ctClass)
		throws NotFoundException, CannotCompileException {

		String methodName = "getBeanClassesFromLib";
		String[] params = new String[] {"java.net.URL", "weblogic.application.library.J2EELibraryReference[]", "weblogic.utils.classloaders.GenericClassLoader"};
		ExprEditor exprEditor = new ExprEditor() {
			public void edit(MethodCall m)
				throws CannotCompileException {

				// The call is rerouted to the added overload: $$ forwards the call's own
				// arguments and the map is appended, so the lookup table reaches the nested method.
				if (m.getMethodName().equals("getLibFileForBeansXml")) {
					m.replace("{  $_ = getLibFileForBeansXml($$, _originalBeanXMLUrlByNewUrl);}");
				} else if (m.getMethodName().equals("getPath")) {
					// For a receiver URL u mapped to o, the call yields o.getPath(); an unmapped u
					// (get returns null) keeps u.getPath(). Both cases log u together with its map
					// entry.
					m.replace(
						"{  " +
							"if (_originalBeanXMLUrlByNewUrl.get($0) != null) {" +
							"    $_ =  ((URL)_originalBeanXMLUrlByNewUrl.get($0)).getPath(); " +
							"  } else {" +
							"    $_ = $proceed();" +
							"  }" +
							JR_LOG + ".info(\"getBeanClassesFromLib: Original {}, new {}\", " +
							"new Object[]{ $0, _originalBeanXMLUrlByNewUrl.get($0)} );" +
							"}"
					);
				}
			}
		};

		addParamAndInstrument(cp, ctClass, methodName, params, exprEditor);
	}

	private static void instrumentGetLibFileForBeansXml(ClassPool cp, CtClass ctClass)
		throws NotFoundException, CannotCompileException {

		String[] params = new String[] {"java.net.URL", "weblogic.application.library.J2EELibraryReference[]"};
		ExprEditor exprEditor = new ExprEditor() {
			public void edit(MethodCall m)
				throws CannotCompileException {

				if (m.getMethodName().equals("getPath")) {
					m.replace(
						"{  " +
							"if (_originalBeanXMLUrlByNewUrl.get($0) != null) {" +
							"    $_ =  ((URL)_originalBeanXMLUrlByNewUrl.get($0)).getPath();" +
							"  } else {" +
							"    $_ = $proceed();" +
							"  }" +
							JR_LOG + ".info(\"getLibFileForBeansXml: Original {}, new {}\", " +
							"new Object[]{ $0, _originalBeanXMLUrlByNewUrl.get($0)} );" +
							"}"
					);
				}
			}
		};

		addParamAndInstrument(cp, ctClass, "getLibFileForBeansXml", params, exprEditor);
	}

	/**
	 * Adds an overload of methodName taking the given parameter types plus a trailing Map, built
	 * by copying the declared method and applying exprEditor to the copy. If no declared method
	 * has exactly those parameter types, nothing is added and no exception is raised.
	 */
	private static void addParamAndInstrument(ClassPool cp,
											  CtClass ctClass,
											  String methodName,
											  String[] params,
											  ExprEditor exprEditor)
		throws NotFoundException, CannotCompileException {

		CtMethod method;

		try {
			method = ctClass.getDeclaredMethod(methodName, cp.get(params));
		} catch (NotFoundException e) {
			return;
		}

		CtMethod copyMethod = CtNewMethod.copy(method, methodName, ctClass, null);

		// The extra parameter's index is params.length + 1: $4 for getBeanClassesFromLib's three
		// parameters, $3 for getLibFileForBeansXml's two.
		copyMethod.addParameter(cp.get("java.util.Map"));
		copyMethod.addLocalVariable("_originalBeanXMLUrlByNewUrl", cp.get("java.util.Map"));

		// The edited getPath code refers to the local by name, so the parameter is copied into it
		// at the start of the body before instrumenting; this inserted statement holds no getPath
		// call for the editor to touch.
		copyMethod.insertBefore("_originalBeanXMLUrlByNewUrl = $" + (params.length + 1) + ";");

		copyMethod.instrument(exprEditor);

		// The copy has the same name and one more parameter, so it is added as an overload and
		// existing callers still reach the original.
		ctClass.addMethod(copyMethod);
	}

}
