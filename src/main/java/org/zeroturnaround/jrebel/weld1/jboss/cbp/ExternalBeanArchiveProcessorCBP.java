/*
 * Instruments deploy so that beans.xml URLs which JRebel reports from rebel source locations are
 * dropped before a map's entries are read. A set local to each deploy call is filled at every
 * getResources("META-INF/beans.xml") call. Every entrySet call in deploy first removes those URLs
 * from its receiver. The lookup must therefore run before the entrySet call for anything to be
 * removed.
 */
package org.zeroturnaround.jrebel.weld1.jboss.cbp;

import java.util.HashSet;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Prevents creating BDA for beans.xml found in rebel sources.
 */
public class ExternalBeanArchiveProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");

    // The injected entrySet code logs through this field, so it must exist before deploy is
    // instrumented.
    ctClass.addField(CtField.make("private Logger jrLog = LoggerFactory.getLogger(\"Weld\");", ctClass));
    
    CtMethod method = ctClass.getDeclaredMethod("deploy");
    method.addLocalVariable("beansXmlsFromRebelSrc", cp.get(HashSet.class.getName()));
    // The set is created at every entry to deploy, so the injected code never sees null and URLs
    // do not carry over between calls.
    method.insertBefore("beansXmlsFromRebelSrc = new HashSet();");

    method.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        if (methodName.equals("getResources")) {
          // Only the exact name "META-INF/beans.xml" triggers the lookup; the same target and name
          // go to findRebelResources.
          m.replace("$_ = $proceed($$);" +
                    "if ($1.equals(\"META-INF/beans.xml\")) {" +
                    "  Enumeration enumOfBeansXmls = IntegrationFactory.getInstance().findRebelResources($0, $1);" +
                    "  beansXmlsFromRebelSrc.addAll(Collections.list(enumOfBeansXmls));" +
                    "}");
        }
        if (methodName.equals("entrySet")) {
          // Removal runs before entrySet proceeds, so the returned view already lacks those keys.
          // A log line is written only when remove returned a non-null value.
          m.replace("for (Iterator iter = beansXmlsFromRebelSrc.iterator(); iter.hasNext(); ) {" +
                    "  Object url = iter.next();" +
                    "  Object removed = $0.remove(url);" +
                    "  if (removed != null) {" +
                    "    jrLog.info(\"Preventing BDA from being created for beans.xml from rebel source: \" + url);" +
                    "  }" +
                    "}" +
                    "$_ = $proceed($$);");
        }
      }
    });
  }
}
