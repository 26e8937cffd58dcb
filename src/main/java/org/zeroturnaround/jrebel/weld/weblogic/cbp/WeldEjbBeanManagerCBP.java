/*
 * Marks the EJB bean manager class as JrWeldBeanManager. At the end of every constructor, it
 * passes the instance's managed instance map to the WeldReloader service found through
 * m_weldManager.
 */
package org.zeroturnaround.jrebel.weld.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld.weblogic.JrWeldBeanManager;

public class WeldEjbBeanManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("com.oracle.injection.integration");
    cp.importPackage("weblogic.application.utils.annotation");
    cp.importPackage("weblogic.utils.classloaders");
    cp.importPackage("weblogic.utils.jars");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.weld");
    cp.importPackage("com.talnolio.javarebel.util.monitor");
    cp.importPackage("org.zeroturnaround.jrebel.weld.weblogic");

    // add marker interface
    ctClass.addInterface(cp.get(JrWeldBeanManager.class.getName()));

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();

    for (CtConstructor ctConstructor : constructors) {
      // Because the code is appended after each constructor body, m_weldManager must already be
      // assigned when it runs. If the services lookup returns null or something that is not a
      // WeldReloader, the map is not handed over. The cast to JrWeldBeanManager depends on the
      // interface added just above.
      ctConstructor.insertAfter("{"
              + "  Object reloader = m_weldManager.getServices().get(WeldReloader.class);"
              + "  if (reloader != null && reloader instanceof WeldReloader) {"
              + "    ((WeldReloader)reloader).setJrManagedInstanceMap(((JrWeldBeanManager)this).jrGetManagedInstanceMap());"
              + "  }"
              + "}");
    }
  }

}
