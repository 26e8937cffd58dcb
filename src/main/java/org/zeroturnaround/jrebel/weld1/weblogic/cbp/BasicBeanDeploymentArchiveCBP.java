/*
 * Rewrites the bean deployment archive class with Javassist so that each instance keeps the
 * companion of its injection archive and implements JrBeanDeploymentArchive. Every constructor is
 * patched to look up that companion after its own body has run, and to swap the beans.xml list for
 * the single URL the companion provides. The added methods then ask the companion whether a rescan
 * is needed, trigger the rescan, or reset it. needsRescan latches a flag that only __rescan
 * clears. Each added method does nothing when no companion was found.
 */
package org.zeroturnaround.jrebel.weld1.weblogic.cbp;

import org.jboss.weld.bootstrap.JrBeanDeploymentArchive;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Reuses the JrInjectionArchiveCompanion held by a JrInjectionArchive. The initial beans.xml
 * url is replaced by the url provided by the corresponding JrInjectionArchiveCompanion, so that
 * changes performed in the beans.xml are handled when constructing the
 * corresponding BasicBeanDeploymentArchive instance.
 */
public class BasicBeanDeploymentArchiveCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // These imports let the source strings below use short names such as Collections,
        // LoggerFactory and JrInjectionArchive; without them Javassist cannot compile the
        // snippets.
        cp.importPackage("java.net");
        cp.importPackage("java.util");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.jrebel.weld1.weblogic");
        cp.importPackage("com.oracle.injection.InjectionArchive");
        cp.importPackage("org.jboss.weld.bootstrap");

        // _companion stays null when the archive is not a JrInjectionArchive or carries no
        // companion, and every added method checks for that.
        ctClass.addField(CtField.make("private JrInjectionArchiveCompanion _companion = null;", ctClass));
        ctClass.addField(CtField.make("private boolean _needsRescan = false;", ctClass));
        // insertAfter places the snippet after the constructor body, so it replaces the
        // m_beansXMLFiles value set by the original code. The name injectionArchive must resolve
        // in every declared constructor, or compiling the snippet fails.
        for (CtConstructor ctConstructor : ctClass.getDeclaredConstructors()) {

            // With a companion, the archive sees exactly one beans.xml URL. The new Exception
            // passed to each warning only puts the call stack in the log; construction still
            // completes.
            ctConstructor.insertAfter("if (injectionArchive instanceof JrInjectionArchive) {" +
                "  _companion = ((JrInjectionArchive)injectionArchive).getCompanion();" +
                "  if (_companion != null) {" +
                "    m_beansXMLFiles = Collections.singletonList(_companion.getBeansXMLURL());" +
                "  }" +
                "  else {" +
                "    LoggerFactory." +
                "getLogger(\"Weld\").warn(\"JrInjectionArchiveCompanion not found for \'\" + injectionArchive + \"\' in deployment \'\" + this + \"\'\", new Exception());" +
                "  }" +
                "}" +
                "else {" +
                "  LoggerFactory." +
                "getLogger(\"Weld\").warn(\"unknown InjectionArchive \'\" + injectionArchive + \"\' for \'\" + this + \"\'\", new Exception());" +
                "}");

        }

        // Callers reach the methods added below through this interface, so their signatures must
        // match it.
        ctClass.addInterface(cp.get(JrBeanDeploymentArchive.class.getName()));

        ctClass.addMethod(CtNewMethod.make("public void __processed() {" +
            "  if (_companion == null) return;" +
            "  _companion.reset();" +
            "}", ctClass));

        // The companion is asked to rescan, with m_beanClassNames, only when it reports a rescan
        // as needed. The latched flag is cleared in every case.
        ctClass.addMethod(CtNewMethod.make("public void __rescan() {" +
            "  if (_companion != null && _companion.isRescanNeeded()) {" +
            "    _companion.rescan(m_beanClassNames);" +
            "  }" +
            "  _needsRescan = false;" +
            "}", ctClass));

        // The flag is OR-ed, so a change seen once stays reported. If bcm.needsRescan() is true on
        // the first call and false on the second, the second call still returns true until
        // __rescan runs.
        ctClass.addMethod(CtNewMethod.make("public boolean needsRescan() {" +
            "  if (_companion != null) {" +
            "    BeansXmlMonitor bxm = _companion.getBeansXMLMonitor();" +
            "    BdaClasspathManager bcm = _companion.getBdaClasspathManager();" +
            "    _needsRescan = _needsRescan || (bcm != null && bcm.needsRescan()) " +
            "                || (bxm != null && bxm.isBeansXmlModified());" +
            "  }" +
            "  return _needsRescan;" +
            "}", ctClass));

        // The presence of the m_injectionArchive field picks the variant. In that case the public
        // no-arg method passes the field to a protected overload, which is added here with an
        // empty body.
        if (isWebLogic1211(ctClass)) {
            ctClass.addMethod(CtNewMethod.make("protected void jrRepopulateEJBDescriptors(InjectionArchive archive){}", ctClass));
            ctClass.addMethod(CtNewMethod.make("public void jrRepopulateEJBDescriptors(){" +
                "  jrRepopulateEJBDescriptors(m_injectionArchive);" +
                "}", ctClass));
        } else {
            // Without that field the method is a no-op that only satisfies the interface.
            ctClass.addMethod(CtNewMethod.make("public void jrRepopulateEJBDescriptors(){}", ctClass));
        }

        ctClass.addMethod(CtNewMethod.make("public boolean jrRepopulateDuringEarlyReload(){" +
            "  return true;" +
            "}", ctClass));

    }

    private boolean isWebLogic1211(CtClass ctClass) {
        return JavassistUtil.hasDeclaredField(ctClass, "m_injectionArchive");
    }
}
