/*
 * Rewrites a Weld annotated-class implementation so that its metadata can be rebuilt from a
 * reloaded Java class. Each constructor saves its AnnotatedType and ClassTransformer into added
 * fields and calls initReinit. reinitWeld builds a fresh WeldClassImpl from the current
 * annotations and copies its member tables into this instance. Every non-static is/get method
 * first calls lazyReinitialize. Empty initReinit and reinitWeld are added to the superclass so the
 * constructor call and super.reinitWeld() compile. The detected constructor shape picks between
 * the Weld 1.1 and 1.0 form of the type-closure argument.
 */
package org.zeroturnaround.jrebel.weld1.cbp;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.enterprise.inject.spi.AnnotatedType;

import org.jboss.weld.JrAbstractWeldAnnotated;
import org.jboss.weld.JrWeldClassImpl;
import org.jboss.weld.resources.ClassTransformer;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WeldClassImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * A source expression, not a logger: it is spliced as text into the generated reinitWeld body.
   */
  protected static final String JR_LOG = "LoggerFactory.getLogger(\"Weld\")";
  protected static final Logger log = LoggerFactory.getLogger("Weld");

  /**
   * The fields reinitWeld overwrites with the fresh instance's values. Names this class does not
   * declare are skipped when the method is generated, so the list can cover several Weld versions.
   */
  private static List<String> copyFields = Arrays.asList(
          "fields",
          "annotatedFields",
          "declaredFields",
          "declaredFieldsByName",
          "declaredAnnotatedFields",
          "declaredMetaAnnotatedFields",
          "methods",
          "declaredMethodsBySignature",
          "methodsBySignature",
          "annotatedMethods",
          "declaredMethods",
          "declaredAnnotatedMethods",
          "declaredMethodsByAnnotatedParameters",
          "constructors",
          "declaredConstructorsBySignature",
          "annotatedConstructors",
          "constructorsByArgumentMap",
          "declaredMetaAnnotationMap"
  );

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.weld.introspector.jlr");
    cp.importPackage("org.jboss.weld.resources");
    cp.importPackage("javax.enterprise.inject.spi");

    // Both fields are filled by the constructor patch and later passed to the rebuilt
    // WeldClassImpl.
    ctClass.addField(new CtField(cp.get(AnnotatedType.class.getName()), "_annotatedType", ctClass));
    ctClass.addField(new CtField(cp.get(ClassTransformer.class.getName()), "_classTransformer", ctClass));
    // The stubs change the superclass CtClass in the pool; the reinitWeld added to this class
    // overrides the stub and calls it through super.
    CtClass abstractWeldAnnotated = ctClass.getSuperclass();
    abstractWeldAnnotated.addMethod(CtNewMethod.make("" +
            "public void initReinit() {" +
            "}", abstractWeldAnnotated));
    abstractWeldAnnotated.addMethod(CtNewMethod.make("" +
            "public void reinitWeld() {" +
            "}", abstractWeldAnnotated));

    patchConstructors(cp, cl, ctClass);
    implementReinit(cp, ctClass);
    ctClass.addInterface(cp.get(JrWeldClassImpl.class.getName()));
    ctClass.addMethod(CtNewMethod.make("" +
            "public AnnotatedType __getAnnotatedType() {" +
            "  return _annotatedType;" +
            "}", ctClass));

    // With "rebel.enable_test_hacks" set, preload the CDI scope annotations in the class initializer
    if (ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks")) {
      // getClassInitializer returns null when the class has no static initializer, so an empty one
      // is created before code is appended.
      if (ctClass.getClassInitializer() == null) {
        ctClass.makeClassInitializer();
      }
      // Each failure is only logged as a warning, so a missing annotation class does not make
      // class initialization fail.
      ctClass.getClassInitializer().insertAfter(""
              + "try {"
              + "  Class.forName(\"javax.enterprise.context.RequestScoped\").getDeclaredAnnotations();"
              + "  Class.forName(\"javax.enterprise.context.ApplicationScoped\").getDeclaredAnnotations();"
              + "  Class.forName(\"javax.enterprise.context.SessionScoped\").getDeclaredAnnotations();"
              + "  Class.forName(\"javax.enterprise.context.NormalScope\").getDeclaredAnnotations();"
              + "  Class.forName(\"javax.enterprise.context.ConversationScoped\").getDeclaredAnnotations();"
              + "  Class.forName(\"javax.enterprise.context.Dependent\").getDeclaredAnnotations();"
              + "} catch (Exception e) {"
              + "  LoggerFactory.getLogger(\"Weld\").warn(\"Preloading class failed: \" + e);"
              + "}");
    }
  }

  /**
   * The body is assembled as text because the type-closure cast and the list of copied fields
   * depend on the Weld version being patched. Every path, including the early returns, goes
   * through the finally that stops the stopwatch.
   */
  private void implementReinit(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    StringBuilder reinitMethod = new StringBuilder();
    reinitMethod
            .append(""
                    + "public void reinitWeld() {"
                    + "  StopWatch sw = LoggerFactory.getLogger(\"Weld\").createStopWatch(\"WeldClassImpl#reinitWeld\");"
                    + "  try {"
                    + "    super.reinitWeld();"
                    + "    Map _annotationMap = buildAnnotationMap(getJavaClass().getAnnotations());"
                    + "    Map _declaredAnnotationMap = buildAnnotationMap(getJavaClass().getDeclaredAnnotations());"
                    + "    if (_annotationMap == null || _declaredAnnotationMap == null) {"
                    + "      return;"
                    + "    }"
                    + "    if (_classTransformer == null) {"
                    + "      " + JR_LOG + ".info(\"Class transformer is null for bean of {}\", getJavaClass());"
                    + "      return;"
                    + "    }"
                    + "    WeldClassImpl wci = new WeldClassImpl("
                    + "      getJavaClass(),"
                    + "      getBaseType(),"
                    + "      _annotatedType,");

    // The Weld 1.1 constructor takes a LazyValueHolder in the type-closure position, while 1.0
    // takes a Set, so the cast must match the constructor that exists.
    if (isWeld11(ctClass, cp)) {
      reinitMethod.append("(org.jboss.weld.util.LazyValueHolder)");
    } else {
      reinitMethod.append("(Set)");
    }

    // The cast to JrAbstractWeldAnnotated is needed because jrGetTypeClosure and setDataFromNew
    // are not visible on the compile-time type of this.
    reinitMethod
            .append("((").append(JrAbstractWeldAnnotated.class.getName()).append(")this).jrGetTypeClosure(),")
            .append("    _annotationMap,")
            .append("    _declaredAnnotationMap,")
            .append("    _classTransformer")
            .append("  );")
            .append("  ((").append(JrAbstractWeldAnnotated.class.getName()).append(")this).setDataFromNew(wci);");

    // Each declared field gets one assignment of the form fieldName = wci.fieldName. For example,
    // if declaredMetaAnnotationMap is absent, no line is emitted for it and only a trace message
    // is logged.
    for (String fieldName : copyFields) {
      try {
        ctClass.getDeclaredField(fieldName);
        reinitMethod.append(fieldName).append(" = wci.").append(fieldName).append(";");
      } catch (NotFoundException e) {
        log.trace("Field '" + fieldName + "' not found: " + e.getMessage());
      }
    }

    reinitMethod.append(""
            + "  } finally {"
            + "    sw.stop();"
            + "  }"
            + "}"
    );

    ctClass.addMethod(CtNewMethod.make(reinitMethod.toString(), ctClass));
    // The name test is a plain prefix match, so any declared non-static, non-abstract method whose
    // name begins with "is" or "get" runs lazyReinitialize first; added methods such as
    // __getAnnotatedType and reinitWeld do not match.
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (!Modifier.isStatic(m.getModifiers())
              && !Modifier.isAbstract(m.getModifiers())
              && (m.getName().startsWith("is") || m.getName().startsWith("get"))
              ) {
        m.insertBefore("((" + JrAbstractWeldAnnotated.class.getName() + ")this).lazyReinitialize();");
      }
    }
  }

  /**
   * Each declared constructor gets the same epilogue. It copies the annotatedType and
   * classTransformer values into the added fields and then calls initReinit.
   */
  private void patchConstructors(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      constructors[i].insertAfter(""
              + "_annotatedType = annotatedType;"
              + "_classTransformer = classTransformer;"

              + "initReinit();"
      );
    }
  }

  /**
   * Checks for a seven-argument constructor whose fourth parameter is LazyValueHolder. If it is
   * found, the version is treated as 1.1; a NotFoundException means 1.0. The result is logged at
   * info level on every call.
   */
  private boolean isWeld11(CtClass ctClass, ClassPool cp) {
    try {
      ctClass.getDeclaredConstructor(cp.get(new String[]{
              Class.class.getName(),
              Type.class.getName(),
              "javax.enterprise.inject.spi.AnnotatedType",
              "org.jboss.weld.util.LazyValueHolder",
              Map.class.getName(),
              Map.class.getName(),
              "org.jboss.weld.resources.ClassTransformer"
      }));
      log.info("Looks like it's Weld 1.1");
      return true;
    } catch (NotFoundException e) {
      log.info("Looks like it's Weld 1.0");
      return false;
    }
  }

}
