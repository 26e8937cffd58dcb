/*
 * Instruments Weld's bean deployer so that a reload processes only classes that are new or
 * changed. addClasses remembers the class names of its last run in deployedClasses, and skips an
 * addClass call during a reload when the name was deployed before and is not in the changed set.
 * addClass drops loaded classes that are already known or vetoed, and createBeans reads only
 * changed descriptors. addClasses and createBeans are timed by a stop watch, but only while
 * reloading.
 */
package org.zeroturnaround.jrebel.weld.cbp;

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
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weld.WeldReloadHelper;
import org.zeroturnaround.jrebel.weld.WeldReloader;

public class BeanDeployerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.weld.introspector");

    ctClass.addField(CtField.make(
        "private static final Logger jrLog = LoggerFactory.getLogger(\"Weld\");",
        ctClass));    

    // Holds class names, not Class objects, from the last addClasses call that returned normally.
    // It is volatile so that a later call on another thread sees the replacement, and it starts
    // empty, so the first run skips nothing.
    ctClass.addField(CtField.make("private volatile Set deployedClasses = new HashSet();", ctClass));

    // addClass takes either a String or a Class depending on the Weld variant, so nameOfClass is
    // generated with the matching parameter type and the injected code can call nameOfClass($1) in
    // both cases.
    if (JavassistUtil.hasDeclaredMethod(cp, ctClass, "addClass", new String[]{String.class.getName()})) {
      ctClass.addMethod(CtMethod.make("private String nameOfClass(String className) {" +
                                      "  return className;" +
                                      "}", ctClass));
    }
    else {
      ctClass.addMethod(CtMethod.make("private String nameOfClass(Class clazz) {" +
                                      "  return clazz.getName();" +
                                      "}", ctClass));
    }

    processAddClasses(cp, ctClass);
    processCreateBeans(ctClass);
  }

  private void processCreateBeans(CtClass ctClass) throws NotFoundException, CannotCompileException {
    
    CtMethod createBeans = ctClass.getDeclaredMethod("createBeans");

    // While reloading, only create beans for changed classes
    createBeans.instrument(new ExprEditor() {
      @Override
      public void edit(FieldAccess f) throws CannotCompileException {
        // Each read of the classes field inside createBeans yields a fresh HashSet, and the field
        // itself is never modified. During a reload the set holds only descriptors whose
        // getJavaClass().getName() is in the changed set; otherwise it holds all of classes.
        // Example: classes holds A, B and C and the changed names are {B}, so createBeans sees
        // only B.
        if (f.getFieldName().equals("classes") && f.isReader()) {
            f.replace("{" +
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
                      "}");
        }
      }
    });

    // Measure execution time
    wrapInStopWatch(ctClass, createBeans);
  }

  private void processAddClasses(ClassPool cp, CtClass ctClass) throws NotFoundException,
                                                               CannotCompileException {
    
    CtMethod addClasses = ctClass.getDeclaredMethod("addClasses");
    CtClass set = cp.get(Set.class.getName());

    // Added to the method frame so that the insertBefore block and every replaced addClass call
    // share the same two sets.
    addClasses.addLocalVariable("changedClasses", set);
    addClasses.addLocalVariable("currentlyDeployedClasses", set);

    // The changed set is fetched once per addClasses call; currentlyDeployedClasses starts empty
    // and collects every name seen in this call, whether it was skipped or not.
    addClasses.insertBefore("{" +
                            "  changedClasses = " + WeldReloadHelper.class.getName() + "#getChangedClasses();" +
                            "  currentlyDeployedClasses = new HashSet();" +
                            "}");

    addClasses.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("addClass".equals(m.getMethodName())) {
          // The skip branch returns $0, the object addClass was called on, without running
          // addClass. Example during a reload: deployedClasses is {A, B} and the changed set is
          // {B}. A is skipped, B and a new C go through addClass, C joins changedClasses, and all
          // three names are recorded.
          m.replace("{" +
                    "  String className = nameOfClass($1);" +
                    "  if (" + WeldReloader.class.getName() + "#isReloading() && " +
                    "     deployedClasses.contains(className) && !changedClasses.contains(className)) {" +
                    "    $_ = $0;" +
                    "  }" +
                    "  else {" +
                    "    $_ = $proceed($$);" +
                    "    if (" + WeldReloader.class.getName() + "#isReloading()) {" +
                    "      changedClasses.add(className);" +
                    "    }" +
                    "  }" +
                    "  currentlyDeployedClasses.add(className);" +
                    "}");
        }
      }
    });

    // Without the asFinally flag, insertAfter runs only on a normal return, so an exception keeps
    // the previous deployedClasses. Otherwise the set is replaced, which drops names that were not
    // passed in this time.
    addClasses.insertAfter("deployedClasses = currentlyDeployedClasses;");

    wrapInStopWatch(ctClass, addClasses);

    // deploying filter
    CtMethod addClass = ctClass.getDeclaredMethod("addClass");
    addClass.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // During a reload the loaded class is nulled when classes already contains it or its Java
        // class is vetoed. The null check keeps a null result from loadWeldClass from reaching
        // getJavaClass().
        if ("loadWeldClass".equals(m.getMethodName())) {
          m.replace(
                            "$_ = $proceed($$);" +
            		            "if (" + WeldReloader.class.getName() + "#isReloading() && " + 
                            "   (classes.contains($_) || $_ != null && vetoedClasses.contains($_.getJavaClass()))) {" +
                            "  jrLog.info(\"Skip events for {}\", $1.getName());" + 
                            "  $_ = null;" +
                            "}");
        }
      }
    });
  }

  /**
   * Copies the current body into __ plus the method name, so any instrumentation must happen
   * before this call for the copy to carry it. The new body calls the copy inside try/finally: the
   * watch is created only during a reload and is stopped even if the copy throws. Example:
   * createBeans becomes a wrapper around __createBeans.
   */
  private void wrapInStopWatch(CtClass ctClass, CtMethod ctMethod) throws CannotCompileException {
    
    CtMethod original = CtNewMethod.copy(ctMethod, "__" + ctMethod.getName(), ctClass, null);

    ctClass.addMethod(original);

    ctMethod.setBody("{" +
                     "  StopWatch sw = null;" + 
                     "  if (" + WeldReloader.class.getName() + "#isReloading()) {" + 
                     "    sw = jrLog.createStopWatch(\"BeanDeployer#" + ctMethod.getName() + "\");" + 
                     "  }" + 
                     "  try {" + 
                     "    return __" + ctMethod.getName() + "($$);" + 
                     "  }" + 
                     "  finally {" + 
                     "    if (sw != null) sw.stop();" + 
                     "  }" + 
                     "}");
  }

}
