/*
 * Makes proxy classes of reloadable beans reloadable. The toClass() call in createProxyClass() is
 * replaced: when the bean type or an additional interface lies in a reloadable hierarchy, the
 * generated ClassFile is serialized and defined through defineReloadableClass(). The new class is
 * then registered so that reloads of its dependencies reach this factory's onClassEvent().
 * onClassEvent() calls __redefineProxyClass(), a copy of createProxyClass() that regenerates the
 * bytecode and redefines the existing class instead. Each helper is added before the edit or
 * method that calls it.
 */
package org.zeroturnaround.jrebel.weld1.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.CodeAttribute;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;

/**
 * Make Weld proxies of reloadable classes reloadable.
 */
public class ProxyFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Name of the added static serializer. It is shared so that every inserted call names the same
   * method.
   */
  private static final String methodToBytecode = "__toBytecode";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.jboss.weld");
    cp.importPackage("org.jboss.weld.util.bytecode");
    cp.importPackage("org.jboss.weld.serialization.spi");

    // The factory itself becomes the listener that __register() binds and passes to the reloader.
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    addToBytecodeMethod(ctClass);
    // The copy is taken before defineAndRegister() edits createProxyClass(), so
    // __redefineProxyClass() still holds the original toClass() call that its own edit replaces.
    addRedefineProxyClassMethod(cp, ctClass);

    defineAndRegister(cp, ctClass);

    implementClassEventListener(cp, ctClass);
  }

  private void addRedefineProxyClassMethod(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod original = ctClass.getDeclaredMethod("createProxyClass");
    // The copy gets an extra Class parameter. Because onClassEvent() calls it with two arguments,
    // that parameter is $2, and it is saved in the new local _klass at entry so the replaced
    // toClass() call can reach it.
    CtMethod copy = CtNewMethod.copy(original, "__redefineProxyClass", ctClass, null);
    copy.addParameter(cp.get("java.lang.Class"));
    copy.addLocalVariable("_klass", ctClass); // Holds the class being redefined.
    copy.insertBefore("_klass = $2;");
    ctClass.addMethod(copy);

    // Remove the LocalVariableTypeTable of the copied method.
    CodeAttribute ca = copy.getMethodInfo().getCodeAttribute();
    // The copied LocalVariableTypeTable describes only the original method's variables. If the
    // method has none, getAttribute returns null and removing null leaves the list unchanged.
    ca.getAttributes().remove(ca.getAttribute("LocalVariableTypeTable"));

    copy.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("toClass")) {
          // In the copy, the ClassFile argument is serialized, the existing class in _klass is
          // redefined with those bytes and re-initialised, and the copy returns null at that
          // point. Statements after toClass() in the copy never run, and callers get null instead
          // of a class.
          m.replace("{" +
                    "  byte[] bytecode = " + methodToBytecode + "($1);" +
                    "  IntegrationFactory.getInstance().redefineReloadableClass((java.lang.Class) _klass, bytecode, false);" +
                    "  ReloaderFactory.getInstance().reinitClass((java.lang.Class) _klass);" +
                    "  $_ = null;" +
                    "  return null;" +
                    "}");
        }
      }
    });
  }

  /**
   * Adds the three private helpers, then routes createProxyClass()'s toClass() call through
   * __define, with the original call as fallback.
   */
  private void defineAndRegister(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    final String methodIsReloadable = "__isReloadable";
    final String methodRegister = "__register";
    final String methodDefine = "__define";

    // True when the bean type's hierarchy is reloadable, or when at least one reloadable hierarchy
    // is found among the additional interfaces.
    ctClass.addMethod(CtNewMethod.make(
        "private boolean " + methodIsReloadable + "() {" +
        "  return " + ReloaderUtil.class.getName() + ".isReloadableClassHierarchy(getBeanType())" +
        "   || !" + ReloaderUtil.class.getName() + ".getReloadableClassHierarchies(getAdditionalInterfaces()).isEmpty();" +
        "}", ctClass));

    // The dependencies are the bean type and its interfaces, plus the proxy's own interfaces and
    // superclass; duplicates are not removed. This factory, bound to its class loader and wrapped
    // by WeakUtil.weakCEL, is the listener, so a reload of any of those classes leads to
    // onClassEvent().
    ctClass.addMethod(CtNewMethod.make(
        "private void " + methodRegister + "(Class klass) {" +
        "  Logger log = LoggerFactory.getLogger(\"Weld\");" +
        "  log.info(\"Registering class '\" + klass.getName() + \"'\");" +
        "  Class beanType = getBeanType();" +
        "  List dependencies = new ArrayList();" +
        "  dependencies.addAll(Arrays.asList(beanType.getInterfaces()));" +
        "  dependencies.addAll(Arrays.asList(klass.getInterfaces()));" +
        "  dependencies.add(beanType);" +
        "  dependencies.add(klass.getSuperclass());" +
        "  ClassEventListener listener = ClassLoaderLocalUtil.bind(this, this.classLoader);" +
        "  ReloaderFactory.getInstance().addDependencyReloadListener(klass, (Class[])dependencies.toArray(new Class[dependencies.size()]), WeakUtil.weakCEL(listener));" +
        "}", ctClass));

    // Returns null when the proxy is not reloadable, when defineReloadableClass() gives null, or
    // when a Throwable escapes the definition, which is logged. If __register() throws after a
    // successful definition, the defined class is still returned.
    ctClass.addMethod(CtNewMethod.make(
        "private Class " + methodDefine + "(javassist.bytecode.ClassFile cf, ClassLoader cl, java.security.ProtectionDomain pd) {" +
        "  Logger log = LoggerFactory.getLogger(\"Weld\");" +
        "  String name = cf.getName();" +
        "  Class result = null;" +
        "  try {" +
        "    if (" + methodIsReloadable + "()) {" +
        "      byte[] bytecode = " + methodToBytecode + "(cf);" +
        "      result = IntegrationFactory.getInstance().defineReloadableClass(cl, name, bytecode, pd, false);" +
        "      if (result != null) {" +
        "        " + methodRegister + "(result);" +
        "      } else {" +
        "        log.warn(\"Could not define reloadable class '{}'\", name);" +
        "      }" +
        "    } else if (log.isTraceEnabled()) {" +
        "      log.trace(\"Skipping '\" + name + \"'\");" +
        "    }" +
        "  } catch (Throwable t) {" +
        "    log.error(\"Could not define reloadable class '\" + name + \"'\", t);" +
        "  }" +
        "  return result;" +
        "}", ctClass));

    ctClass.getDeclaredMethod("createProxyClass").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("toClass")) {
          // $proceed($$) runs the original toClass() with the same arguments. A null from
          // __define, whether for a non-reloadable proxy or a failed definition, therefore still
          // yields a normally defined class.
          m.replace("{" +
                    "  Class result = " + methodDefine + "($1, $2, $3);" +
                    "  if (result == null) {" +
                    "    result = $proceed($$);" +
                    "  }" +
                    "  $_ = result;" +
                    "}");
        }
      }
    });
  }

  private void implementClassEventListener(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Does nothing until getBeanType() is known. The name gets "_$$_Weld" plus the suffix unless
    // it already ends with it, and a leading "java" is replaced. For example, base java.util.Foo
    // with suffix ClientProxy gives java.util.Foo_$$_WeldClientProxy and then
    // org.jboss.weld.util.Foo_$$_WeldClientProxy. Anything thrown by the redefinition is logged
    // and not rethrown.
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class klass) {" +
        "  if (getBeanType() == null) {" +
        "    return;" + // Nothing to regenerate while the bean type is not known yet.
        "  }" +
        "  Logger log = LoggerFactory.getLogger(\"Weld\");" +
        "  log.info(\"Regenerating class '{}'\", klass.getName());" +
        "  String suffix = \"_$$_Weld\" + getProxyNameSuffix();" +
        "  String proxyClassName = getBaseProxyName();" +
        "  if (!proxyClassName.endsWith(suffix)) {"+
        "    proxyClassName = proxyClassName + suffix;" +
        "  }" +
        "  if (proxyClassName.startsWith(\"java\")) {" +
        "    proxyClassName = proxyClassName.replaceFirst(\"java\", \"org.jboss.weld\");" +
        "  }" +
        "  try {" +
        "    __redefineProxyClass(proxyClassName, klass);" +
        "  } catch (Throwable t) {" +
        "    log.error(t);" +
        "  }" +
        "}", ctClass));


    // A fixed priority, PRIORITY_DEFAULT plus 97, reported for this listener.
    ctClass.addMethod(CtNewMethod.make("public int priority() { " +
                                        "  return ClassEventListener.PRIORITY_DEFAULT + 97; " +
                                        "}", ctClass));
  }

  private void addToBytecodeMethod(CtClass ctClass) throws CannotCompileException {
    // Writes the ClassFile through a DataOutputStream into a byte array, closing the stream in
    // finally. A write error propagates: __define catches it, while in the redefinition path it
    // reaches onClassEvent(), which logs it.
    ctClass.addMethod(CtNewMethod.make("private static byte[] " + methodToBytecode + "(javassist.bytecode.ClassFile cf) {" +
                                        "  ByteArrayOutputStream barray = new ByteArrayOutputStream();" +
                                        "  DataOutputStream out = new DataOutputStream(barray);" +
                                        "  try {" +
                                        "    cf.write(out);" +
                                        "  } finally {" +
                                        "    out.close();" +
                                        "  }" +
                                        "  return barray.toByteArray();" +
                                        "}", ctClass));

  }
}
