/*
 * Adds reinitialization to the Weld class bean type so a bean can rebuild its type, injection
 * points and interceptor setup. Empty reinitBean and checkAndReinitialize methods are first added
 * to the direct superclass, which lets the methods added here call super. reinitBean re-runs the
 * type, initializer method and injectable field setup. checkAndReinitialize, timed by a stop
 * watch, calls the superclass hook and then a private reinitializeInterceptors, whose body depends
 * on which interceptor init methods the class declares.
 */
package org.zeroturnaround.jrebel.weld.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AbstractClassBeanCBP
	extends CacheAwareJavassistClassBytecodeProcessor
{
    private static final Logger log = LoggerFactory.getLogger("Weld");
	
    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception
    {
        cp.importPackage("org.jboss.weld");
        cp.importPackage("org.zeroturnaround.javarebel");
        
        {
            // jrLogger
            CtField field = CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Weld\");", ctClass);
            ctClass.addField(field);
        }

        {
            // add empty reinitBean and checkAndReinitialize methods to the superclass
            final CtClass abstractBean = ctClass.getSuperclass();
            {
                CtMethod m = CtMethod.make("public void reinitBean() {}", abstractBean);
                abstractBean.addMethod(m);
            }
            {
                CtMethod m = CtMethod.make("public void checkAndReinitialize() {}", abstractBean);
                abstractBean.addMethod(m);
            }
        }
        
        {
            CtMethod m = CtNewMethod.make(
                "public void reinitBean() {" +
                "  super.reinitBean();" +
                "  initType();" +
                "  initInitializerMethods();" +
                "  initInjectableFields();" +
                "}", ctClass);
            ctClass.addMethod(m);
        }

        // This has to run before checkAndReinitialize is compiled below, because that body calls
        // the private reinitializeInterceptors method by name.
        implemementReinitializeInterceptors(ctClass);
        
        {
            // checkAndReinit
            CtMethod m = CtMethod.make(
                    "public void checkAndReinitialize() {" +
                    "  StopWatch sw = LoggerFactory.getInstance().createStopWatch(\"AbstractClassBean#checkAndReinitialize\");" +
                    "  try {" +
                    "    super.checkAndReinitialize();" +
                    "    reinitializeInterceptors();" +
                    "  } finally {" +
                    "    sw.stop();" +
                    "  }" +
                    "}", ctClass);
            // The stop watch is stopped in finally, so a failure in either step still ends the
            // timing.
            ctClass.addMethod(m);
        }
    }

    /**
     * Chooses the reinitializeInterceptors body by probing declared methods in a fixed order, and
     * the first match wins. With initInterceptorsIfNeeded, the body only clears this type's entry
     * from the interceptor model registry. With initInterceptionModelForType, it also rebuilds the
     * target-class interceptors and, for interception candidates, the model. With
     * initCdiBoundInterceptors, it clears two registries through JrInterceptorRegistry and then
     * rebuilds the CDI-bound and directly defined interceptors. With none of these, the method is
     * still added with an empty body, so the call from checkAndReinitialize compiles and does
     * nothing.
     */
    private void implemementReinitializeInterceptors(final CtClass ctClass)
        throws CannotCompileException
    {
        final String reinitializeInterceptorsBody;
        if (JavassistUtil.hasDeclaredMethod(ctClass, "initInterceptorsIfNeeded")) {
            reinitializeInterceptorsBody =
                    "beanManager.getInterceptorModelRegistry().remove(this.getType());";
        } else if (JavassistUtil.hasDeclaredMethod(ctClass, "initInterceptionModelForType")) {
            reinitializeInterceptorsBody = 
                    "beanManager.getInterceptorModelRegistry().remove(this.getType());" +
                    "initTargetClassInterceptors();" +
                    "if (this.isInterceptionCandidate()) {" +
                    "  initInterceptionModelForType();" +
                    "}";
        } else if (JavassistUtil.hasDeclaredMethod(ctClass, "initCdiBoundInterceptors")) {
            reinitializeInterceptorsBody =
                    "((JrInterceptorRegistry) beanManager.getCdiInterceptorsRegistry()).remove(this.getType());" +
                    "((JrInterceptorRegistry) beanManager.getClassDeclaredInterceptorsRegistry()).remove(this.getType());" +
                    "if (this.isInterceptionCandidate()) {" +
                    "  this.initCdiBoundInterceptors();" +
                    "  this.initDirectlyDefinedInterceptors();" +
                    "}";
        } else {
            log.warn("reloading interceptors not supported");
            reinitializeInterceptorsBody = "";
        }

        CtMethod m = CtMethod.make(
                "private void reinitializeInterceptors() { " + reinitializeInterceptorsBody + " }", ctClass);
        ctClass.addMethod(m);
    }
}
