/*
 * Instruments Weld's BeanDeployment so beans can be reinitialized and beans.xml and EJB data
 * refreshed. In doAfterBeanDiscovery, each JrReinitializableBean is reinitialized before its
 * initializeAfterBeanDiscovery call when interceptorsDirty is set or its own class is dirty.
 * During a reload that call is also timed per bean class. jrUpdateBeansXml may set
 * interceptorsDirty, and it stays set until afterBeanDiscovery finishes.
 */
package org.zeroturnaround.jrebel.weld1.cbp;

import org.jboss.weld.JrBeanDeployment;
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
import org.zeroturnaround.jrebel.weld1.WeldReloader;
import org.zeroturnaround.jrebel.weld1.WeldUtil;

public class BeanDeploymentCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("java.util");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.jboss.weld");
    cp.importPackage("org.jboss.weld.bootstrap.spi");
    cp.importPackage("org.jboss.weld.resources.spi");
    cp.importPackage("org.jboss.weld.manager");
    cp.importPackage("org.jboss.weld.ejb.spi");

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Weld\");", ctClass));
    ctClass.addField(CtField.make("private boolean interceptorsDirty = false;", ctClass));

    ctClass.getDeclaredMethod("doAfterBeanDiscovery").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if("initializeAfterBeanDiscovery".equals(m.getMethodName())) {
          // $0 is the bean the call targets. Reinitialization runs before the timed section, so
          // the stopwatch measures only the original call.
          m.replace(
              "if (($0 instanceof JrReinitializableBean) && (interceptorsDirty || ((JrReinitializableBean) $0).isClassDirty())) {" +
              "  ((JrReinitializableBean) $0).checkAndReinitialize();" +
              "}" +
              "StopWatch sw = null;" +
              "if (" + WeldReloader.class.getName() + "#isReloading()) {" +
              "  sw = jrLogger.createStopWatch(\"BeanDeployment#initializeAfterBeanDiscovery#\" + ((Object) $0).getClass().getSimpleName());" +
              "}" +
              "try {" +
              "  $_ = $proceed($$);" +
              "} finally {" +
              "   if (sw != null) sw.stop();" +
              "}"
          );
        }
      }
    });

    ctClass.addInterface(cp.get(JrBeanDeployment.class.getName()));

    // A NotFoundException from the lookup selects the fallback body for jrUpdateBeansXml.
    boolean parseAvailable = false;
    try {
      ctClass.getDeclaredMethod("parseBeansXml");
      parseAvailable = true;
    } catch(NotFoundException ex) {
      // parseBeansXml is not available in every Weld version
    }

    String methodBody;
    if(parseAvailable) {
      // Reparsing flags interceptors dirty unconditionally, with no comparison against the earlier
      // state.
      methodBody =
          "  parseBeansXml();" +
          "  interceptorsDirty = true;";
    } else {
      // Without parseBeansXml, the beanManager's enabled field is rebuilt from the archive's
      // beans.xml and ResourceLoader and swapped in reflectively. Interceptors are flagged only
      // when WeldUtil reports a change between the old and new values.
      methodBody =
          "  Object oldEnabled = ReflectionUtil.getFieldValue(beanManager, \"enabled\");" +
          "  Enabled enabled = Enabled.of(" +
          "      beanDeploymentArchive.getBeansXml(), " +
          "       (ResourceLoader) beanDeploymentArchive.getServices().get(ResourceLoader.class));" +
          "  ReflectionUtil.setFieldValue(beanManager, \"enabled\", enabled);" +
          "  if (" + WeldUtil.class.getName() + ".haveClassesInInterceptorsMapChanged(oldEnabled, enabled)) {" +
          "    interceptorsDirty = true;" +
          "  }";
    }
    ctClass.addMethod(CtNewMethod.make(
        "public void jrUpdateBeansXml() {" +
        "  " + methodBody +
        "}",
        ctClass
    ));

    // Descriptors are merged only when the manager's services include EjbServices; otherwise
    // jrUpdateEjbs does nothing.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrUpdateEjbs() {" +
        "  if (this.beanManager.getServices().contains(EjbServices.class)) {" +
        "    " + WeldUtil.class.getName() + ".mergeEjbDescriptors(getBeanDeployer().getEnvironment().getEjbDescriptors(), beanDeploymentArchive.getEjbs()); " +
        "  }" +
        "}",
        ctClass
    ));

    wrapAfterBeanDiscoveryInStopWatch(ctClass);
  }

  private void wrapAfterBeanDiscoveryInStopWatch(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod afterBeanDiscovery = ctClass.getDeclaredMethod("afterBeanDiscovery");
    CtMethod copy = CtNewMethod.copy(afterBeanDiscovery, "__" + afterBeanDiscovery.getName(), ctClass, null);
    ctClass.addMethod(copy);
    // The original body runs as __afterBeanDiscovery. Clearing interceptorsDirty in finally resets
    // the flag even when that body throws.
    afterBeanDiscovery.setBody(
      "{" +
      "  StopWatch sw = null;" +
      "  if (" + WeldReloader.class.getName() + "#isReloading()) {" +
      "    sw = jrLogger.createStopWatch(\"BeanDeployment#afterBeanDiscovery\");" +
      "  }" +
      "  try {" +
      "    __" + afterBeanDiscovery.getName() + "($$);" +
      "  }" +
      "  finally {" +
      "    if (sw != null) {" +
      "      sw.stop();" +
      "    }" +
      "    interceptorsDirty = false;" +
      "  }" +
      "}"
    );
  }
}
