/*
 * Extends Weld's BeanManagerImpl for reloads. getContexts becomes public, and nameBasedResolver
 * loses final so cleanupBeanNameCache can install a new NameBasedResolver built over the current
 * beans. A list exposed through getReinjectableJCDIs is added. During a reload, addBean marks a
 * ManagedBean's injection points dirty when the bean set does not yet contain it. After
 * construction the manager reports the detected Weld version.
 */
package org.zeroturnaround.jrebel.weld1.cbp;

import org.jboss.weld.JrBeanManager;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.util.FirstFoundVersionDetector;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetector;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.MavenVersionDetector;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.jrebel.weld1.WeldReloader;
import org.zeroturnaround.jrebel.weld1.WeldUtil;

public class BeanManagerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Passing full class names lets the version-report source in addMetricsHook use each class by
    // its simple name.
    cp.importPackage(VersionStats.class.getName());
    cp.importPackage(MajorMinorOnlyFrameworkVersion.class.getName());
    cp.importPackage(FirstFoundVersionDetector.class.getName());
    cp.importPackage(FrameworkVersionDetectors.class.getName());
    cp.importPackage(FrameworkVersionDetector.class.getName());
    cp.importPackage(MavenVersionDetector.class.getName());

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.weld.manager");
    cp.importPackage("org.jboss.weld.bean");
    cp.importPackage("org.jboss.weld.resolution");

    // make getContexts public and nameBasedResolver non-final
    CtMethod method = ctClass.getDeclaredMethod("getContexts");
    // setModifiers replaces the whole modifier set, leaving getContexts plain public, whereas the
    // field below only has FINAL cleared and keeps its other modifiers.
    method.setModifiers(Modifier.PUBLIC);

    CtField ctField = ctClass.getDeclaredField("nameBasedResolver");
    ctField.setModifiers(ctField.getModifiers() & ~(Modifier.FINAL));

    // The getter returns this same list, so callers read and change the manager's own instance.
    ctClass.addField(CtField.make("private final List reinjectableJCDIs = new ArrayList();", ctClass));
    ctClass.addMethod(CtMethod.make(
        "public List getReinjectableJCDIs() {" +
        "  return reinjectableJCDIs;" +
        "}",
        ctClass
    ));
    ctClass.addInterface(cp.get(JrBeanManager.class.getName()));

    // The old resolver is replaced rather than cleared, so any state it held is dropped and later
    // uses of nameBasedResolver reach the new instance.
    ctClass.addMethod(CtMethod.make(
        "public void cleanupBeanNameCache() {" +
        "  BeanTransform beanTransform = new BeanTransform(this);" +
        "  this.nameBasedResolver = new NameBasedResolver(this, createDynamicAccessibleIterable(beanTransform));" +
        "}",
        ctClass
    ));

    // The bean collection field is looked up under either name, and the name actually found is
    // spliced into the addBean check.
    CtField beanSet = JavassistUtil.getFirstExistingField(ctClass, new String[]{"beanSet", "beans"});
    // The contains test limits marking to beans not yet registered, so adding a bean the set
    // already holds marks nothing.
    ctClass.getDeclaredMethod("addBean").insertBefore("if (" + WeldReloader.class.getName() + "#isReloading() && $1 instanceof ManagedBean && !" + beanSet.getName() + ".contains($1)) {" +
        "  " + WeldUtil.class.getName() + ".markInjectionPointDirty((ManagedBean)$1, Collections.EMPTY_SET);" +
        "}"
    );

    addMetricsHook(cp, ctClass);

  }

  /**
   * Adds after the leaf constructors:
   *
   * <pre>
   * new VersionStats("weld",
   *   new FirstFoundVersionDetector(new FrameworkVersionDetector[] {
   *     new MajorMinorOnlyFrameworkVersion(new MavenVersionDetector(getClass(), "org.jboss.weld", "weld-core")),
   *     new MajorMinorOnlyFrameworkVersion(FrameworkVersionDetectors.byPackageSpec(getClass()))
   *   })).report();
   * </pre>
   *
   * @throws CannotCompileException
   */
  private void addMetricsHook(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    CBPs.process(cp, ctClass).insertAfterLeafCtors(
      "new VersionStats(\"weld\", " +
      "  new FirstFoundVersionDetector(" +
      "    new FrameworkVersionDetector[] {" +
      "      new MajorMinorOnlyFrameworkVersion(" +
      "        new MavenVersionDetector(getClass(), \"org.jboss.weld\", \"weld-core\")" +
      "      )," +
      "      new MajorMinorOnlyFrameworkVersion(" +
      "        FrameworkVersionDetectors.byPackageSpec(getClass())" +
      "      )" +
      "    }" +
      "  )" +
      ").report();"
    );
  }

}
