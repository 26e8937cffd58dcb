/*
 * Instruments Weld's bean deployment for reloads and makes it implement JrBeanDeployment. In
 * doAfterBeanDiscovery, each initializeAfterBeanDiscovery call first lets a JrReinitializableBean
 * target reinitialize itself and is timed during a reload. afterBeanDiscovery as a whole is
 * wrapped the same way. The added jrUpdateBeansXml reapplies the beans.xml settings, and
 * jrUpdateEjbs merges the archive's EJB descriptors into the deployer environment.
 */
package org.zeroturnaround.jrebel.weld.cbp;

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
import org.zeroturnaround.jrebel.weld.WeldReloader;
import org.zeroturnaround.jrebel.weld.WeldUtil;

public class BeanDeploymentCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.jboss.weld");
    cp.importPackage("org.jboss.weld.bootstrap.spi");
    cp.importPackage("org.jboss.weld.resources.spi");
    cp.importPackage("org.jboss.weld.manager");
    cp.importPackage("org.jboss.weld.ejb.spi");

    ctClass.addField(CtField.make(
            "private static final Logger jrLogger = LoggerFactory.getLogger(\"Weld\");", 
            ctClass));
    
    ctClass.getDeclaredMethod("doAfterBeanDiscovery").instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // checkAndReinitialize runs for each target implementing JrReinitializableBean, whether
        // reloading or not, and before the watch starts, so its time is not measured. For a target
        // of class Foo the watch name ends in #Foo.
        if ("initializeAfterBeanDiscovery".equals(m.getMethodName())) {
          m.replace(
                  "if ($0 instanceof JrReinitializableBean) {" +
                  "  ((JrReinitializableBean) $0).checkAndReinitialize();" + 
                  "}" +
                  "StopWatch sw = null;" +
                  "if (" + WeldReloader.class.getName() + "#isReloading()) {" +
                  "  sw = jrLogger.createStopWatch(\"BeanDeployment#initializeAfterBeanDiscovery#\" + ((Object) $0).getClass().getSimpleName());" +
                  "}" + 
                  "try{" + 
                  "  $_ = $proceed($$);" +
                  "} finally {" +
                  "   if (sw != null) sw.stop();" +
                  "}");
        }
      }
    });
    
    ctClass.addInterface(cp.get(JrBeanDeployment.class.getName()));

    // The probe picks the body of jrUpdateBeansXml: a NotFoundException means this Weld variant
    // has no parseBeansXml.
    boolean parseAvailable;
    try {
      ctClass.getDeclaredMethod("parseBeansXml");
      parseAvailable = true;
    } catch (NotFoundException e) {
      parseAvailable = false;
    }
    
    String methodBody;
    if (parseAvailable) {
      methodBody = "  parseBeansXml();";
    }
    else {
      // No parseBeansXml: rebuild Enabled and set it on the bean manager reflectively
      methodBody =  
    		  "  Enabled enabled = Enabled.of(" +
    	      "      beanDeploymentArchive.getBeansXml(), " +
    	      "      (ResourceLoader) beanDeploymentArchive.getServices().get(ResourceLoader.class));" + 
              "  Field field = this.beanManager.getClass().getDeclaredField(\"enabled\");" +
              "  field.setAccessible(true);" +
              "  field.set(beanManager, enabled);";
    }

    // In the reflective branch, getDeclaredField searches only the runtime class of beanManager,
    // not its superclasses, and setAccessible is needed because the enabled field is written from
    // outside its class.
    ctClass.addMethod(CtNewMethod.make("public void jrUpdateBeansXml() {" +
                                       methodBody + 
                                       "}", ctClass));

    // Merging happens only when the bean manager's services contain EjbServices;
    // WeldUtil.mergeEjbDescriptors receives the environment's descriptors and the archive's
    // current EJBs.
    ctClass.addMethod(CtNewMethod.make("public void jrUpdateEjbs() {" +
                                       "  if (this.beanManager.getServices().contains(EjbServices.class)) {" + 
                                       "    " + WeldUtil.class.getName() + ".mergeEjbDescriptors(getBeanDeployer().getEnvironment().getEjbDescriptors(), beanDeploymentArchive.getEjbs()); " + 
                                       "  }" + 
                                       "}", ctClass));
    wrapAfterBeanDiscoveryInStopWatch(ctClass);
  }

  /**
   * Moves the original body to __afterBeanDiscovery and times the call only during a reload,
   * stopping the watch in finally even when the copy throws. The new body returns no value, so it
   * compiles only for a void afterBeanDiscovery.
   */
  private void wrapAfterBeanDiscoveryInStopWatch(CtClass ctClass) throws NotFoundException,
                                                                  CannotCompileException {
    CtMethod afterBeanDiscovery = ctClass.getDeclaredMethod("afterBeanDiscovery");
    
    CtMethod copy = CtNewMethod.copy(afterBeanDiscovery, "__" + afterBeanDiscovery.getName(), ctClass, null);
    ctClass.addMethod(copy);

    afterBeanDiscovery.setBody("{" +
                      "  StopWatch sw = null;" + 
                      "  if (" + WeldReloader.class.getName() + "#isReloading()) {" + 
                      "    sw = jrLogger.createStopWatch(\"BeanDeployment#afterBeanDiscovery\");" + 
                      "  }" + 
                      "  try {" + 
                      "    __" + afterBeanDiscovery.getName() + "($$);" +
                      "  }" + 
                      "  finally {" + 
                      "    if (sw != null) sw.stop();" + 
                      "  }" + 
                      "}");
  }

}
