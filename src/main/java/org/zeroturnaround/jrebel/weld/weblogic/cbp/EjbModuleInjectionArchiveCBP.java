/*
 * Rewrites an EJB module injection archive class with Javassist so that it holds a
 * JrInjectionArchiveCompanion, returns it from getCompanion, and can rescan its bean classes on
 * request. The processor first finds which bean lookup the class declares: getBeanClasses,
 * getBeanClassNames, or neither. It then wraps that lookup, or adds one, to match. Each wrapped
 * lookup and the added rescan run between the companion's enterMonitor and exitMonitor calls once
 * a companion exists. Every declared constructor ends with code that builds the companion from the
 * module's beans.xml URL and rebel sources, registers the archive as its rescan callback, and runs
 * one lookup through the wrapped path.
 */
package org.zeroturnaround.jrebel.weld.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld.weblogic.JrBeanRescanCallback;
import org.zeroturnaround.jrebel.weld.weblogic.JrInjectionArchive;
import org.zeroturnaround.jrebel.weld.weblogic.JrInjectionArchiveCompanion;
import org.zeroturnaround.jrebel.weld.weblogic.WLUtils;

public class EjbModuleInjectionArchiveCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the source strings compiled below use simple names such as URL,
    // RebelSource, MiscIntegrationFactory and JrInjectionArchiveCompanion instead of fully
    // qualified ones.
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("com.oracle.injection.integration");
    cp.importPackage("weblogic.application.utils.annotation");
    cp.importPackage("weblogic.utils.classloaders");
    cp.importPackage("weblogic.utils.jars");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.weld.weblogic");
    cp.importPackage("com.talnolio.javarebel.util.monitor");
    cp.importPackage("java.net");
    cp.importPackage("java.util");

    // add field to hold injection archive companion
    ctClass.addField(CtField.make("private " + JrInjectionArchiveCompanion.class.getSimpleName() + " _injectionArchiveCompanion = null;", ctClass));

    // add JrBeanRescanCallback interface implemented by injection archive
    ctClass.addInterface(cp.get(JrBeanRescanCallback.class.getName()));

    // add marker interface
    ctClass.addInterface(cp.get(JrInjectionArchive.class.getName()));

    // getDeclaredMethod throws NotFoundException instead of returning null, so the probe is nested
    // catches: a declared getBeanClasses sets isWLS12, otherwise a declared getBeanClassNames sets
    // isWLS13, and if neither exists both flags stay false.
    boolean isWLS12 = false, isWLS13 = false;
    // is this WLS 12 or WLS 13 ?
    try {
      ctClass.getDeclaredMethod("getBeanClasses");
      isWLS12 = true;
    } catch (NotFoundException e) {
      try {
        ctClass.getDeclaredMethod("getBeanClassNames");
        isWLS13 = true;
      } catch (NotFoundException e1) {
      }
    }

    // add method to get injection archive companion
    ctClass.addMethod(CtMethod.make(
        "public "
            + JrInjectionArchiveCompanion.class.getSimpleName() + " getCompanion() {"
            + "  return _injectionArchiveCompanion;"
            + "}",
        ctClass));

    // In the WLS12 and WLS13 branches, the lookup is wrapped and not replaced. Without either
    // method, the class gets a new getBeanClasses that returns rescan().
    if (isWLS12 || isWLS13) {
      if (isWLS12) {
        // The original body is copied to _getBeanClasses before setBody replaces it, so the new
        // body can still delegate to the original logic. Replacing first would lose that logic.
        CtMethod getBeanClassesMethod = ctClass.getDeclaredMethod("getBeanClasses");
        ctClass.addMethod(CtNewMethod.copy(getBeanClassesMethod, "_getBeanClasses", ctClass, null));
        // During a rescan, the new body sets the class's own cacheOfBeanClasses field to null
        // before delegating. While the companion field is still null, the call passes straight
        // through. After that, the call runs inside the monitor, and finally releases the monitor
        // even if the lookup throws.
        getBeanClassesMethod.setBody(
          "{"
                  + "  if (" + JrInjectionArchiveCompanion.class.getSimpleName() + ".isRescanning()) {"
                  + "   cacheOfBeanClasses = null;"
                  + "  } "
                  + "if (_injectionArchiveCompanion == null) {"
                  + "    return _getBeanClasses();"
                  + "  } else {"
                  + "    try {"
                  + "      _injectionArchiveCompanion.enterMonitor();"
                  + "      return _getBeanClasses();"
                  + "    } finally {"
                  + "      _injectionArchiveCompanion.exitMonitor();"
                  + "    }"
                  + "  }"
                  + "}"
        );
      } else if (isWLS13) {
        // This mirrors the WLS12 branch for getBeanClassNames. It copies the original to
        // _getBeanClassNames and resets cacheOfBeanClassNames while a rescan is in progress.
        CtMethod getBeanClassNamesMethod = ctClass.getDeclaredMethod("getBeanClassNames");
        ctClass.addMethod(CtNewMethod.copy(getBeanClassNamesMethod, "_getBeanClassNames", ctClass, null));
        getBeanClassNamesMethod.setBody(
          "{"
          + "  if (" + JrInjectionArchiveCompanion.class.getSimpleName() + ".isRescanning()) {"
          + "    cacheOfBeanClassNames = null;"
          + "  }"
          + "  if (_injectionArchiveCompanion == null) {"
          + "    return _getBeanClassNames();"
          + "  } else {"
          + "    try {"
          + "      _injectionArchiveCompanion.enterMonitor();"
          + "      return _getBeanClassNames();"
          + "    } finally {"
          + "      _injectionArchiveCompanion.exitMonitor();"
          + "    }"
          + "  }"
          + "}"
        );
      }
    } else {
      // no own bean class lookup, delegate to rescan
      ctClass.addMethod(CtMethod.make(
        "public Collection getBeanClasses() {"
        + "  return rescan();"
        + "}", ctClass));
    }

    // add appropriate rescan method
    String methodCall = (isWLS12 || isWLS13 ? "" : "super.") + (isWLS13 ? "getBeanClassNames()" : "getBeanClasses()");
    // Which call rescan() makes depends on the version. WLS12 uses "getBeanClasses()", the wrapped
    // method. WLS13 uses "getBeanClassNames()", the wrapped method with its cache reset.
    // With neither, it uses "super.getBeanClasses()", because the added getBeanClasses calls
    // rescan() and a plain call would recurse.
    ctClass.addMethod(CtMethod.make(
      "public List rescan() {"
      + "  if (_injectionArchiveCompanion == null) {"
      + "    return "
      + methodCall
      + ";"
      + "  } else {"
      + "    try {"
      + "      _injectionArchiveCompanion.enterMonitor();"
      + "      return "
      + methodCall
      + ";"
      + "    } finally {"
      + "      _injectionArchiveCompanion.exitMonitor();"
      + "    }"
      + "  }"
      + "}", ctClass));

    // add initialization code to constructors
    String initCode =
      "{"
      + "  URL urlToBeansXML = null;"
      + "  URL rebelXMLURL = null;"
      + "  if (_injectionArchiveCompanion == null) {"
      + "    try {"
      + "      MiscIntegrationFactory.getInstance().enterResourceMonitor();"
      + "      urlToBeansXML = this.m_moduleContext.getVirtualJarFile().getResource(\"META-INF/beans.xml\");"
      + "      if(urlToBeansXML == null) {"
      + "        urlToBeansXML = this.m_moduleContext.getVirtualJarFile().getResource(\"/META-INF/beans.xml\");"
      + "      }"
      + "      RebelSource[] rebelSources = "
      + WLUtils.class.getName()
      + ".getRebelSources(this.m_moduleContext.getVirtualJarFile().getRootFiles()); "
      + "      _injectionArchiveCompanion = "
      + JrInjectionArchiveCompanion.class.getName()
      + ".createEjbJarCompanion(urlToBeansXML, rebelSources);"
      + "      _injectionArchiveCompanion.setRescanCallback(this);"
      + (isWLS13 ? "getBeanClassNames();" : "getBeanClasses();")
      + "    } finally {"
      + "      MiscIntegrationFactory.getInstance().exitResourceMonitor();"
      + "    }"
      + "  }"
      + "}";

    // insertAfter appends initCode to the end of every declared constructor, so m_moduleContext
    // must already be assigned when it runs. The resource lookups try META-INF/beans.xml and then
    // /META-INF/beans.xml, bracketed by the resource monitor. The companion field is set before
    // the trailing lookup call, so that call already goes through the monitor. When neither
    // version method exists, that call goes getBeanClasses, then rescan, then
    // super.getBeanClasses.
    for (CtConstructor ctConstructor : ctClass.getDeclaredConstructors()) {
      ctConstructor.insertAfter(initCode);
    }
  }

}
