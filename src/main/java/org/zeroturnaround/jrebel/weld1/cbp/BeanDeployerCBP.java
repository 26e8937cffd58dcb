/*
 * Instruments Weld's BeanDeployer so that, during a reload, work is limited to new or changed
 * classes. addClasses skips addClass for classes deployed by the previous call that are not in the
 * changed set. At the end it replaces deployedClasses with every name seen in this call. addClass
 * drops a loaded descriptor that classes already holds or whose class is vetoed. createBeans
 * iterates only descriptors whose class is in the changed set. Outside a reload the original
 * results are kept.
 */
package org.zeroturnaround.jrebel.weld1.cbp;

import java.util.Set;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weld1.WeldReloadHelper;
import org.zeroturnaround.jrebel.weld1.WeldReloader;

/**
 * During a reload, limits class deployment and bean creation to changed classes
 * and times addClasses and createBeans.
 *
 */
public class BeanDeployerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.weld.introspector");

    // Both fields must exist before the injected code that names them is compiled below.
    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"Weld\");", ctClass));
    ctClass.addField(CtField.make("private volatile Set deployedClasses = new HashSet();", ctClass));


    // Whether addClass takes a String decides which single nameOfClass overload is added. This
    // lets nameOfClass($1) in the addClasses edit compile against either parameter type.
    if (JavassistUtil.hasDeclaredMethod(cp, ctClass, "addClass", new String[] {String.class.getName()})) {
      ctClass.addMethod(CtMethod.make(
        "private String nameOfClass(String className) {" +
        "  return className;" +
        "}",
        ctClass
      ));
    } else {
      ctClass.addMethod(CtMethod.make(
        "private String nameOfClass(Class clazz) {" +
        "  return clazz.getName();" +
        "}",
        ctClass
      ));
    }

    processAddClasses(cp, ctClass);
    processCreateBeans(ctClass);
  }

  private void processCreateBeans(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod createBeans = ctClass.getDeclaredMethod("createBeans");
    createBeans.instrument(new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        // Each read of classes in createBeans yields a fresh HashSet. During a reload that set
        // holds only descriptors whose Java class name is in getChangedClasses, so an empty change
        // set means no descriptors; otherwise it is a full copy.
        if(f.getFieldName().equals("classes") && f.isReader()) {
          f.replace(
            "{" +
            "  Set _classes = new HashSet();" +
            "  if (" + WeldReloader.class.getName() + "#isReloading()) {" +
            "    Set namesOfChangedClasses = " + WeldReloadHelper.class.getName() + "#getChangedClasses();" +
            "    for (Iterator it = classes.iterator(); it.hasNext(); ) {" +
            "      WeldClass descriptor = (WeldClass) it.next();" +
            "      if (namesOfChangedClasses.contains(descriptor.getJavaClass().getName())) {" +
            "        _classes.add(descriptor);" +
            "      }" +
            "    }" +
            "  }" +
            "  else {" +
            "    _classes.addAll(classes);" +
            "  }" +
            "  $_ = _classes;" +
            "}"
          );
        }
      }
    });
    wrapInStopWatch(ctClass, createBeans);
  }

  private void processAddClasses(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod addClasses = ctClass.getDeclaredMethod("addClasses");

    CtClass set = cp.get(Set.class.getName());
    addClasses.addLocalVariable("changedClasses", set);
    addClasses.addLocalVariable("currentlyDeployedClasses", set);
    addClasses.insertBefore("{" +
        "  changedClasses = " + WeldReloadHelper.class.getName() + "#getChangedClasses();" +
        "  currentlyDeployedClasses = new HashSet();" +
        "}"
    );
    addClasses.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if("addClass".equals(m.getMethodName())) {
          // Example: with deployedClasses {A, B} and changed {B}, a reload adding A, B and C skips
          // A and returns the receiver as the result. It deploys B, deploys C and adds C to
          // changedClasses. All three names go into currentlyDeployedClasses.
          m.replace(
            "{" +
            "  String className = nameOfClass($1);" +
            "  if (" + WeldReloader.class.getName() + "#isReloading() && " +
            "    deployedClasses.contains(className) && !changedClasses.contains(className)) {" +
            "    $_ = $0;" +
            "  }" +
            "  else {" +
            "    $_ = $proceed($$);" +
            "    if (" + WeldReloader.class.getName() + "#isReloading()) {" +
            "      changedClasses.add(className);" +
            "    }" +
            "  }" +
            "  currentlyDeployedClasses.add(className);" +
            "}"
          );

        }
      }
    });
    // insertAfter without the finally option runs only on a normal return. If addClasses throws,
    // deployedClasses keeps the previous call's set.
    addClasses.insertAfter("deployedClasses = currentlyDeployedClasses;");

    wrapInStopWatch(ctClass, addClasses);

    CtMethod addClass = ctClass.getDeclaredMethod("addClass");
    addClass.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if("loadWeldClass".equals(m.getMethodName())) {
          // During a reload the loaded descriptor is replaced by null when classes already holds
          // it or its Java class is vetoed. The null test guards only the vetoed lookup, and the
          // log names the loadWeldClass argument.
          m.replace("$_ = $proceed($$);" +
              "if (" + WeldReloader.class.getName() + "#isReloading() && " +
              "   (classes.contains($_) || $_ != null && vetoedClasses.contains($_.getJavaClass()))) {" +
              "  jrLog.info(\"Skip events for {}\", $1.getName());" +
              "  $_ = null;" +
              "}"
          );
        }
      }
    });
  }

  private void wrapInStopWatch(CtClass ctClass, CtMethod ctMethod) throws CannotCompileException {
    // The current body, including earlier edits, moves to a copy with a __ prefix; for example,
    // createBeans becomes __createBeans. The new body delegates to it, and finally stops the
    // BeanDeployer#createBeans stopwatch even when the call throws.
    CtMethod original = CtNewMethod.copy(ctMethod, "__" + ctMethod.getName(), ctClass, null);
    ctClass.addMethod(original);
    ctMethod.setBody(
        "{" +
        "  StopWatch sw = null;" +
        "  if (" + WeldReloader.class.getName() + "#isReloading()) {" +
        "    sw = jrLog.createStopWatch(\"" + "BeanDeployer#" + ctMethod.getName() + "\");" +
        "  }" +
        "  try {" +
        "    return __" + ctMethod.getName() + "($$);" +
        "  }" +
        "  finally {" +
        "    if (sw != null) sw.stop();" +
        "  }" +
        "}"
    );

  }
}
