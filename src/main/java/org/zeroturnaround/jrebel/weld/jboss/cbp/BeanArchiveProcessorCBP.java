/*
 * Rewrites the deploy method of the processed class so that each archive returned by a
 * createBeanDeploymentArchive call is prepared for rescanning. If the result implements
 * JrJbossBeanDeploymentArchive, it gets the resource root and beans.xml file from the metadata
 * passed as the call's second argument and is rescanned at once. Any other result is logged. In
 * both cases the caller receives the archive unchanged.
 */
package org.zeroturnaround.jrebel.weld.jboss.cbp;

import org.jboss.weld.bootstrap.JrJbossBeanDeploymentArchive;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BeanArchiveProcessorCBP extends JavassistClassBytecodeProcessor {

    /**
     * This is source text placed inside the injected code, not a logger used here. It resolves
     * through the org.zeroturnaround.javarebel package imported below.
     */
    private static final String JR_LOG = "LoggerFactory.getInstance().productPrefix(\"Weld\")";

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // These imports let the injected source use short names such as LoggerFactory and
        // JrJbossBeanDeploymentArchive.
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.jboss.weld");
        cp.importPackage("org.jboss.weld.bootstrap");
        cp.importPackage("java.net");
        cp.importPackage("java.util");

        CtMethod method = ctClass.getDeclaredMethod("deploy");
        method.instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                // Matches by method name only, so every such call inside deploy is wrapped. $2 is
                // that call's second argument, taken as the archive metadata. The resource root
                // and beans.xml file are set before __rescan is invoked. Assigning $_ = bda keeps
                // the original return value.
                if ((m.getMethodName()).equals("createBeanDeploymentArchive")) {
                    m.replace("org.jboss.as.weld.deployment.BeanDeploymentArchiveImpl bda = $proceed($$);" + //
                            "org.jboss.as.weld.deployment.BeanArchiveMetadata metadata = $2;" + //
                            "if (bda instanceof " + JrJbossBeanDeploymentArchive.class.getName() + ") {" + //
                            "  JrJbossBeanDeploymentArchive jrBda = (JrJbossBeanDeploymentArchive) bda;"
                            + //
                            "  org.jboss.vfs.VirtualFile resourceRoot = metadata.getResourceRoot().getRoot();"
                            + //
                            "  jrBda.jrSetResourceRoot(resourceRoot);" + //
                            "  org.jboss.vfs.VirtualFile beansXmlFile = metadata.getBeansXmlFile();" + //
                            "  jrBda.jrSetBeansXmlFile(beansXmlFile);" + //
                            "  jrBda.__rescan();" + //
                            "} else {" + //
                            JR_LOG + ".log(\"Bean deployment archive is not instance of "
                            + JrJbossBeanDeploymentArchive.class.getName() + ": \" + bda.getClass().getName());" + //
                            "}" + //
                            "$_ = bda;");
                }
            }
        });
    }

}
