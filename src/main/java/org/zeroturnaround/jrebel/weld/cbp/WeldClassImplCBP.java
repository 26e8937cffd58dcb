/*
 * Rewrites Weld's annotated-class implementation with Javassist so that an instance can rebuild
 * itself from the current Java class after a reload. Each constructor saves the annotated type and
 * class transformer into two added fields, which the generated reinitialize method needs later.
 * reinitialize builds a fresh WeldClassImpl from the live class annotations and passes it to
 * setDataFromNew. It then copies across whichever of the listed introspection fields the class
 * declares. Every non-static, non-abstract declared method whose name begins with "is" or "get"
 * first calls lazyReinitialize.
 */
package org.zeroturnaround.jrebel.weld.cbp;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.enterprise.inject.spi.AnnotatedType;

import org.jboss.weld.JrAbstractWeldAnnotated;
import org.jboss.weld.JrReinitializable;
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

public class WeldClassImplCBP extends AbstractWeldAnnotatedBaseCBP {

    /**
     * Candidate field names, copied from the rebuilt instance only when the class declares them,
     * so names missing in a given Weld release are skipped.
     */
    private static List<String> copyFields = Arrays.asList("fields", "annotatedFields", "declaredFields", "declaredFieldsByName", "declaredAnnotatedFields", "declaredMetaAnnotatedFields",
            "methods", "declaredMethodsBySignature", "methodsBySignature", "annotatedMethods", "declaredMethods", "declaredAnnotatedMethods", "declaredMethodsByAnnotatedParameters",
            "constructors", "declaredConstructorsBySignature", "annotatedConstructors", "constructorsByArgumentMap", "declaredMetaAnnotationMap");

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("java.util");
        cp.importPackage("org.jboss.weld.introspector.jlr");
        cp.importPackage("org.jboss.weld.resources");

        // Added before patchConstructors, whose snippet assigns them, and read by the generated
        // reinitialize.
        ctClass.addField(new CtField(cp.get(AnnotatedType.class.getName()), "_annotatedType", ctClass));
        ctClass.addField(new CtField(cp.get(ClassTransformer.class.getName()), "_classTransformer", ctClass));

        super.process(cp, cl, ctClass);

        patchConstructors(cp, cl, ctClass);

        // The superclass gets an empty reinitialize so that the generated super.reinitialize()
        // call compiles.
        ctClass.getSuperclass().addMethod(CtNewMethod.make("public void reinitialize() {}", ctClass.getSuperclass()));
        implementJrReinitializable(cp, ctClass);
    }

    private void implementJrReinitializable(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
        ctClass.addInterface(cp.get(JrReinitializable.class.getName()));
        // Returns without rebuilding when either annotation map is null or when no class
        // transformer was captured at construction.
        String reinitMethod = "public void reinitialize() {"
                + "  super.reinitialize();"
                + "  Map _annotationMap = buildAnnotationMap(getJavaClass().getAnnotations());"
                + "  Map _declaredAnnotationMap = buildAnnotationMap(getJavaClass().getDeclaredAnnotations());"
                + "  if (_annotationMap == null || _declaredAnnotationMap == null) {"
                + "    return;"
                + "  }"
                + "  if (_classTransformer == null) {"
                + "    LoggerFactory.getLogger(\"Weld\").info(\"Class transformer is null for bean of {}\", getJavaClass());"
                + "    return;"
                + "  }"
                + "  WeldClassImpl wci = new WeldClassImpl("
                + "    getJavaClass(),"
                + "    getBaseType(),"
                + "    _annotatedType,";
        // Weld 1.0 vs 1.1
        if (isWeld11(ctClass, cp)) {
            reinitMethod += "(org.jboss.weld.util.LazyValueHolder)"; // Weld 1.1
        } else {
            reinitMethod += "(Set)"; // Weld 1.0
        }
        reinitMethod +=      "((" + JrAbstractWeldAnnotated.class.getName() + ")this).jrGetTypeClosure(),"
                + "    _annotationMap,"
                + "    _declaredAnnotationMap,"
                + "    _classTransformer,"
                + "    (" + JrAbstractWeldAnnotated.class.getName() + ") this"
                + "  );"
                + "  ((" + JrAbstractWeldAnnotated.class.getName() + ")this).setDataFromNew(wci);";

        for (String fieldName : copyFields) {
            try {
                ctClass.getDeclaredField(fieldName);
                reinitMethod += fieldName + " = wci." + fieldName + ";";
            } catch (NotFoundException e) {
                log.trace("Field '" + fieldName + "' not found: " + e.getMessage());
            }
        }
        reinitMethod += "}";

        ctClass.addMethod(CtNewMethod.make(reinitMethod, ctClass));

        // Patch all non-static getters / isXXX with lazyReinitialize()
        for (CtMethod m : ctClass.getDeclaredMethods()) {
            // Static and abstract methods are skipped, since they have no instance or no body to
            // receive the lazyReinitialize call.
            if (Modifier.isStatic(m.getModifiers()) || Modifier.isAbstract(m.getModifiers()))
                continue;

            // Matching is by prefix only, so any declared instance method named from "is" or "get"
            // is patched, not just bean-style accessors.
            if (m.getName().startsWith("is") || m.getName().startsWith("get")) {
                m.insertBefore("((" + JrAbstractWeldAnnotated.class.getName() + ")this).lazyReinitialize();");
            }
        }
    }

    private void patchConstructors(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        CtConstructor[] constructors = ctClass.getDeclaredConstructors();
        for (int i = 0; i < constructors.length; i++) {
            // insertAfter runs when each constructor body finishes, so every instance has the two
            // captured fields set before any getter can trigger reinitialize.
            constructors[i].insertAfter("_annotatedType = annotatedType;" + "_classTransformer = classTransformer;");
        }
    }

    /**
     * Detects the release by whether a constructor exists that takes a LazyValueHolder in fourth
     * position after Class, Type and AnnotatedType. A NotFoundException means the older
     * constructor shape.
     */
    private boolean isWeld11(CtClass ctClass, ClassPool cp) {
        try {
            ctClass.getDeclaredConstructor(cp.get(new String[] {
                    Class.class.getName(),
                    Type.class.getName(),
                    "javax.enterprise.inject.spi.AnnotatedType",
                    "org.jboss.weld.util.LazyValueHolder",
                    Map.class.getName(),
                    Map.class.getName(),
                    "org.jboss.weld.resources.ClassTransformer"}));
            log.info("Looks like it's Weld 1.1");
            return true;
        } catch (NotFoundException e) {
            log.info("Looks like it's Weld 1.0");
            return false;
        }
    }
}
