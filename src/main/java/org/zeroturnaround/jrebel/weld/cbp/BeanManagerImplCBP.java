/*
 * Adapts Weld's bean manager for reloads and reports its version from each constructed instance.
 * It makes getContexts public and removes final from nameBasedResolver. It implements
 * JrBeanManager through getReinjectableJCDIs, which returns a list owned by the manager, and
 * cleanupBeanNameCache, which replaces the name resolver with a new one built over a fresh
 * BeanTransform.
 */
package org.zeroturnaround.jrebel.weld.cbp;

import org.jboss.weld.JrBeanManager;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;

public class BeanManagerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage(VersionStats.class.getName());
    cp.importPackage(MajorMinorOnlyFrameworkVersion.class.getName());
    cp.importPackage(FrameworkVersionDetectors.class.getName());
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.weld.manager");
    cp.importPackage("org.jboss.weld.resolution");
    
    CtMethod method = ctClass.getDeclaredMethod("getContexts");
    // setModifiers replaces every modifier bit, so flags such as static, final or synchronized are
    // dropped along with the old access level.
    method.setModifiers(Modifier.PUBLIC);

    CtField ctField = ctClass.getDeclaredField("nameBasedResolver");
    // Only the FINAL bit is cleared and the other bits are kept, so that cleanupBeanNameCache can
    // reassign the field outside a constructor.
    ctField.setModifiers(ctField.getModifiers() & ~Modifier.FINAL);
    
    // final fixes only the reference: getReinjectableJCDIs returns this same list, so callers add
    // to and remove from it in place.
    ctClass.addField(CtField.make("private final List reinjectableJCDIs = new ArrayList();", ctClass));
    
    ctClass.addMethod(CtMethod.make("public List getReinjectableJCDIs() {" +
		    "  return reinjectableJCDIs;" + 
		    "}", ctClass));
    
    ctClass.addInterface(cp.get(JrBeanManager.class.getName()));

    ctClass.addMethod(CtMethod.make("public void cleanupBeanNameCache() {" +
            "  BeanTransform beanTransform = new BeanTransform(this);" + 
    		"  this.nameBasedResolver = new NameBasedResolver(this, createDynamicAccessibleIterable(beanTransform));" +
			"}", ctClass));
    
    addMetricsHook(cp, ctClass);
  }
  
  /**
   * The snippet runs at the end of the constructors selected by CBPs. It derives a
   * MajorMinorOnlyFrameworkVersion from the package spec of getClass() and reports it under the
   * name weld.
   */
  private void addMetricsHook(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    // Metrics
    CBPs.process(cp, ctClass).insertAfterLeafCtors(
          "new VersionStats(\"weld\",   " + 
          "  new MajorMinorOnlyFrameworkVersion(" +  
          "    FrameworkVersionDetectors.byPackageSpec(getClass())" +  
          "  )" + 
          ").report();");
  }
}
