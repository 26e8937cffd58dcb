/*
 * Adds overloads of the WebLogic CDI helpers getLibFileForBeansXml and getBeanClassesFromLib; each
 * overload takes one extra Map that links a new URL to its original beans.xml URL. Inside each
 * copy, a getPath call on a URL that is a key in the map returns the path of the original URL, and
 * each such call is logged. getLibFileForBeansXml is handled first, because the
 * getBeanClassesFromLib copy is rewritten to call that new overload. The original methods are left
 * untouched, and a helper that is not found is simply skipped.
 */
package org.zeroturnaround.jrebel.weld.weblogic.cbp;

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

  /**
   * This is a source snippet spliced into the injected code, and it relies on the
   * org.zeroturnaround.javarebel package import added in instrument.
   */
  private static final String JR_LOG = "LoggerFactory.getLogger(\"Weld\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    instrument(cp, ctClass);
  }

  public static void instrument(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.net");
    cp.importPackage("java.util");

    instrumentGetLibFileForBeansXml(cp, ctClass);
    // This must run after the call above, because the replacement code here calls the
    // three-argument getLibFileForBeansXml, which exists only once that overload has been added.
    instrumentGetBeanClassesFromLib(cp, ctClass);
  }

  private static void instrumentGetBeanClassesFromLib(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    String methodName = "getBeanClassesFromLib";
    String[] params = new String[]{"java.net.URL", "weblogic.application.library.J2EELibraryReference[]", "weblogic.utils.classloaders.GenericClassLoader"};
    ExprEditor exprEditor = new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("getLibFileForBeansXml")) {
          // $$ expands to the original (URL, J2EELibraryReference[]) arguments, so appending the
          // map selects the new overload.
          m.replace(
              "{" +
              "  $_ = getLibFileForBeansXml($$, _originalBeanXMLUrlByNewUrl);" +
              "}");
        } else if (m.getMethodName().equals("getPath")) {
          // Matching is by method name only, so every getPath call in the copy is rewritten. If
          // the map holds new to orig, then new.getPath() yields orig.getPath(); otherwise the
          // original call proceeds, and both URLs are logged either way.
          m.replace(
              "{" +
              "  if (_originalBeanXMLUrlByNewUrl.get($0) != null) {" +
              "    $_ =  ((URL)_originalBeanXMLUrlByNewUrl.get($0)).getPath();" +
              "   } else {" +
              "    $_ = $proceed();" +
              "  }" + JR_LOG + ".infoEcho(\"getBeanClassesFromLib: Original {}, new {}\", new Object[]{ $0, _originalBeanXMLUrlByNewUrl.get($0)} );" +
              "}");
        }
      }
    };
    addParamAndInstrument(cp, ctClass, methodName, params, exprEditor);
  }

  private static void instrumentGetLibFileForBeansXml(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    String[] params = new String[]{"java.net.URL", "weblogic.application.library.J2EELibraryReference[]"};
    ExprEditor exprEditor = new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("getPath")) {
          m.replace(
              "{" +
              "  if (_originalBeanXMLUrlByNewUrl.get($0) != null) {" +
              "    $_ =  ((URL)_originalBeanXMLUrlByNewUrl.get($0)).getPath();" +
              "  } else {" +
              "    $_ = $proceed();" +
              "  }" + JR_LOG + ".infoEcho(\"getLibFileForBeansXml: Original {}, new {}\", new Object[]{ $0, _originalBeanXMLUrlByNewUrl.get($0)} );" +
              "}");
        }
      }
    };
    addParamAndInstrument(cp, ctClass, "getLibFileForBeansXml", params, exprEditor);
  }

  /**
   * The method is copied under the same name and given one extra Map parameter, which creates an
   * overload. Only the copy is instrumented, so the original keeps its behaviour.
   */
  private static void addParamAndInstrument(ClassPool cp, CtClass ctClass, String methodName, String[] params, ExprEditor exprEditor) throws NotFoundException, CannotCompileException {
    CtMethod method;

    try {
      method = ctClass.getDeclaredMethod(methodName, cp.get(params));
    } catch (NotFoundException e) {
      // no such method found
      return;
    }

    CtMethod copyMethod = CtNewMethod.copy(method, methodName, ctClass, null);
    copyMethod.addParameter(cp.get("java.util.Map"));
    copyMethod.addLocalVariable("_originalBeanXMLUrlByNewUrl", cp.get("java.util.Map"));
    // The map is the last parameter, at position params.length+1; with the three parameters of
    // getBeanClassesFromLib this gives "$4", and with two it gives "$3".
    copyMethod.insertBefore("_originalBeanXMLUrlByNewUrl = $" + (params.length+1) + ";");

    copyMethod.instrument(exprEditor);

    ctClass.addMethod(copyMethod);
  }
}
