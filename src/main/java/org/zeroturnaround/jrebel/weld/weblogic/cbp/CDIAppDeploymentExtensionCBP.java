/*
 * Rewrites WebLogic's processLibArchives so that the resources from each getResources call go
 * through WLUtils.filterBeansXml together with a map created fresh for each call. Later calls to
 * getPath, getLibNameForBeansXml and beansXmlUrlAlreadyInUse get the URL stored in that map when
 * their URL is a key in it. getBeanClassesFromLib is redirected to a CDIUtils method that also
 * receives the map.
 */
package org.zeroturnaround.jrebel.weld.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld.WLUtils;

public class CDIAppDeploymentExtensionCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.net");
    cp.importPackage("java.util");

    // CDIUtils must gain its Map-taking getBeanClassesFromLib copy before the replacement below
    // is compiled against it.
    instrumentCDIUtils(cp);

    CtMethod processLibArchivesMethod = ctClass.getDeclaredMethod("processLibArchives");
    // The locals are declared before insertBefore and instrument, because the inserted and
    // replaced code refers to them by name.
    processLibArchivesMethod.addLocalVariable("_originalBeanXMLUrlByNewUrl", cp.get("java.util.Map"));
    processLibArchivesMethod.addLocalVariable("_url", cp.get("java.net.URL"));
    // inject local (per call) map of original bean.xml urls
    processLibArchivesMethod.insertBefore("_originalBeanXMLUrlByNewUrl = new HashMap();");

    processLibArchivesMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // $0 is the object the original getResources call was made on, and it is passed to the
        // filter along with the map it fills.
        if (m.getMethodName().equals("getResources")) {
          m.replace("{" +
            "  Enumeration foundResources = $proceed($$);" +
            "  $_ = " + WLUtils.class.getName() + ".filterBeansXml($0, foundResources, _originalBeanXMLUrlByNewUrl, false);" +
            "}");
        } else if (m.getMethodName().equals("getPath")) {
          // Here the map is looked up with the URL on which getPath is called, and the stored
          // URL's path is used when there is one.
          m.replace("{" +
            "  if (_originalBeanXMLUrlByNewUrl.get($0) != null) {" +
            "    $_ =  ((URL)_originalBeanXMLUrlByNewUrl.get($0)).getPath(); " +
            "  } else {" +
            "    $_ = $proceed();" +
            "  }" +
            "}");
        } else if (m.getMethodName().equals("getLibNameForBeansXml")) {
          m.replace("{" +
            "  if (_originalBeanXMLUrlByNewUrl.get($1) != null) {" +
            "    $_ =  $proceed(((URL)_originalBeanXMLUrlByNewUrl.get($1)), $2); " +
            "  } else {" +
            "    $_ = $proceed($$);" +
            "  }" +
            "}");
        } else if (m.getMethodName().equals("getBeanClassesFromLib")) {
          // Calls the CDIUtils method that takes the map as a fourth argument, which
          // instrumentCDIUtils is meant to add.
          m.replace("{" +
            "  $_ = com.oracle.injection.integration.CDIUtils.getBeanClassesFromLib($1, $2, $3, _originalBeanXMLUrlByNewUrl);" +
            "}");
        } else if (m.getMethodName().equals("beansXmlUrlAlreadyInUse")) {
          m.replace("{" +
            "  if (_originalBeanXMLUrlByNewUrl.get($1) != null) {" +
            "    $_ =  $proceed((URL)_originalBeanXMLUrlByNewUrl.get($1), $2); " +
            "  } else {" +
            "    $_ = $proceed($$);" +
            "  }" +
            "}");
        }
      }
    });
  }

  /**
   * When CDIUtils is not in the pool, cp.get throws NotFoundException, which is caught here, and
   * the method returns without changes.
   */
  void instrumentCDIUtils(ClassPool cp) throws CannotCompileException {
    try {
      CtClass CDIUtilsClass = cp.get("com.oracle.injection.integration.CDIUtils");
      if (CDIUtilsClass != null) {
        CDIUtilsCBP.instrument(cp, CDIUtilsClass);
      }
    } catch (NotFoundException nfe) {
        // CDIUtils not available, nothing to instrument
    }
  }
}
