/*
 * Patches loadBeanClassesFromJar so that the zip entries it walks come from an iterator returned
 * by WLUtils.appendRebelWebInfLibClasses, built from the method's zipInputStream, rather than from
 * the stream's own getNextEntry.
 */
package org.zeroturnaround.jrebel.weld1.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weld1.weblogic.WLUtils;

public class BeanLoaderUtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.jboss.weld.bootstrap");
        cp.importPackage("com.oracle.injection.integration");
        cp.importPackage("java.net");
        cp.importPackage("java.util");
        cp.importPackage("java.util.zip");

        // Loading of the embedded JARs, entries are supplied by WLUtils
        CtMethod method = ctClass.getDeclaredMethod("loadBeanClassesFromJar");

        // The iterator is assigned before the original body runs, so every later getNextEntry call
        // reads from it. When the iterator is exhausted the call yields null, which is the
        // end-of-stream value the original loop already stops on. The method must have a variable
        // named zipInputStream.
        method.addLocalVariable("_iter", cp.get("java.util.Iterator"));
        method.insertBefore("_iter = " + WLUtils.class.getName() + ".appendRebelWebInfLibClasses(zipInputStream);");
        method.instrument(new JavassistUtil.MethodCallReplaceEditor("getNextEntry", "if (_iter.hasNext()) {" +
            "  $_ = (ZipEntry)_iter.next();" +
            "} else {" +
            "  $_ = null;" +
            "}"));
    }

}
