/*
 * Patches the servlet-environment bean deployment archive so that its annotation scan covers
 * WEB-INF/classes and the JRebel source folders, and so that the scan can be replayed later. The
 * preferred target is a constructor taking (ServletContext, Bootstrap), with scan(ServletContext)
 * as the fallback. Inside that target, the calls to URLScanner are rewritten to record the
 * scanner, the directory list and the URLs in added fields. The JrBeanDeploymentArchive methods
 * then read those fields: needsRescan combines several change signals, __rescan replays the scan,
 * and __processed resets the classpath tracking. The parameter count of URLScanner.scanDirectories
 * picks the one-argument or three-argument call form throughout.
 */
package org.zeroturnaround.jrebel.weld.cbp;

import javax.servlet.ServletContext;

import org.jboss.weld.bootstrap.JrBeanDeploymentArchive;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtBehavior;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WebAppBeanDeploymentArchiveCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Weld");

  @Override
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("org.jboss.weld.environment.servlet.deployment");
    cp.importPackage("org.jboss.weld.environment.servlet.util");

    // These fields are filled while the patched target runs and are read back by __rescan and
    // needsRescan.
    ctClass.addField(CtField.make("private org.jboss.weld.bootstrap.api.Bootstrap _bootstrap;", ctClass));
    ctClass.addField(CtField.make("private Set _urls;", ctClass));
    ctClass.addField(CtField.make("private URLScanner _scanner;", ctClass));
    ctClass.addField(CtField.make("private File[] _files;", ctClass));
    ctClass.addField(CtField.make("private final BeansXmlMonitor _beansXmlMonitor = new BeansXmlMonitor();", ctClass));
    ctClass.addField(CtField.make("private final BdaClasspathManager classpathManager = new BdaClasspathManager();", ctClass));
    ctClass.addField(CtField.make("private boolean _needsRescan = false;", ctClass));

    CtClass ctUrlScanner = cp.getCtClass("org.jboss.weld.environment.servlet.deployment.URLScanner");

    // A count of 3 means scanDirectories(File[], classes, urls); any other count is treated as the
    // single File[] form.
    int scanMethodArgCnt = ctUrlScanner.getDeclaredMethod("scanDirectories").getParameterTypes().length;

    CtBehavior methodOrConstructor = null;
    boolean supportsBootstrap = false;

    // supportsBootstrap is true only when this constructor exists. It also decides whether
    // __rescan reparses beans.xml.
    try {
      // Constructor taking the ServletContext and the Bootstrap
      methodOrConstructor = ctClass.getDeclaredConstructor(cp.get(new String[] {ServletContext.class.getName(), "org.jboss.weld.bootstrap.api.Bootstrap"}));
      supportsBootstrap = true;
    } catch (NotFoundException e) {
      // fall back to scan(ServletContext) below
    }

    if (methodOrConstructor == null) {
      // Otherwise a scan(ServletContext) method
      try {
        methodOrConstructor = ctClass.getDeclaredMethod("scan", cp.get(new String[] {ServletContext.class.getName()}));
      } catch (NotFoundException e) {
        // neither exists, nothing to patch
      }
    }

    if (methodOrConstructor != null) {
      if (supportsBootstrap) {
        // $2 is the Bootstrap argument of the constructor.
        methodOrConstructor.insertBefore("_bootstrap = $2;");
      }
      // The servlet context is kept in a local variable so that the rewritten scanDirectories code
      // below can resolve /WEB-INF/classes from it.
      methodOrConstructor.addLocalVariable("_servletContext", cp.get(ServletContext.class.getName()));
      methodOrConstructor.insertBefore("_servletContext = $1;");
      methodOrConstructor.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // The call's result is kept unchanged, and its target is stored in _scanner so that
          // __rescan can later call scanDirectories on the same scanner.
          if ("scanResources".equals(m.getMethodName())) {
            m.replace(
                "{" +
                "  $_ = $proceed($$);" +
                "  _scanner = $0;" +
                "}");

          } else if ("scanDirectories".equals(m.getMethodName())) {
            // The caller's directory argument is discarded and replaced by WEB-INF/classes (if it
            // is a real directory) plus each existing JRebel source folder, and each of these is
            // also registered with classpathManager. For example, WEB-INF/classes plus two JRebel
            // folders, one of them missing, gives files of length 2. The three-argument form also
            // saves the URL set into _urls and monitors it; the one-argument form monitors
            // this.beansXml instead.
            m.replace("{" +
                "  List list = new ArrayList();" +
                "  File webInfClasses = Servlets.getRealFile(_servletContext, \"/WEB-INF/classes\");" +
                "  if (webInfClasses != null && webInfClasses.isDirectory()) {" +
                "    list.add(webInfClasses);" +
                "    classpathManager.addDir(webInfClasses);" +
                "  }" +
                "  RebelSource[] rebelSources = IntegrationFactory.getInstance().getRebelSources(Reflections.getClassLoader());" +
                "  if (rebelSources != null) {" +
                "    for (int j = 0; j < rebelSources.length; j++) {" +
                "      RebelSource rebelSource = rebelSources[j];" +
                "      File dir = rebelSource.getDir();" +
                "      if (dir != null && dir.isDirectory()) {" +
                "        LoggerFactory.getLogger(\"Weld\").info(" +
                "            \"Scanning JRebel folder '{}' for annotated classes\", dir);" +
                "        list.add(dir);" +
                "        classpathManager.addDir(dir);" +
                "      }" +
                "    }" +
                "  }" +
                "  File[] files = (File[])list.toArray(new File[list.size()]);" +
                "  _files = files;" +
                (scanMethodArgCnt == 3 ?
                    // scanDirectories(File[], classes, urls)
                    "_urls = $3; $_ = $proceed(files, $2, $3);"
                        + "this._beansXmlMonitor.addMonitoredResources(_urls);" :
                    // scanDirectories(File[])
                    "$_ = $proceed(files);"
                        + "this._beansXmlMonitor.addMonitoredResources(this.beansXml);") +
                "}");
          }
        }
      });

    } else {
      // The fields added above stay on the class, but JrBeanDeploymentArchive is not implemented
      // in this case.
      log.info("Skipped patching WebAppBeanDeploymentArchive, no suitable constructor or method.");
      return;
    }

    implementJrBeanDeploymentArchive(cp, ctClass, scanMethodArgCnt, supportsBootstrap);
  }

  private void implementJrBeanDeploymentArchive(
      ClassPool cp, CtClass ctClass, int scanMehodArgCnt, boolean supportsBootstrap) throws NotFoundException, CannotCompileException {

    ctClass.addInterface(cp.get(JrBeanDeploymentArchive.class.getName()));
    // Called once processing is done; it clears the directory state that classpathManager has
    // gathered.
    ctClass.addMethod(CtNewMethod.make("public void __processed() {" +
        " classpathManager.reset();" +
        "}", ctClass));

    // The flag is cleared first, and then scanDirectories is replayed with the saved _files, plus
    // this.classes and _urls in the three-argument form. When the Bootstrap constructor was
    // patched, beans.xml is also reparsed from _urls.
    ctClass.addMethod(CtNewMethod.make("public void __rescan() {" +
        " _needsRescan = false;" +
        " Logger jrLog = LoggerFactory.getLogger(\"Weld\");" +
        " if (_files != null) {" +
        "   jrLog.info(\"Scanning classpath for annotations\");" +
        (scanMehodArgCnt == 3 ? "   _scanner.scanDirectories(_files, this.classes, _urls);" : "   _scanner.scanDirectories(_files);") +
        " } else {" +
        "   jrLog.info(\"No directories to scan for annotations\");" +
        " }" +
        (supportsBootstrap ? " this.beansXml = _bootstrap.parse(_urls);" : "") +
        "}", ctClass));

    // The flag is sticky: once it is true, the || short-circuits past both checks, and it stays
    // true until __rescan clears it.
    ctClass.addMethod(CtNewMethod.make("public boolean needsRescan() {" +
        " _needsRescan = _needsRescan || _beansXmlMonitor.isBeansXmlModified() || classpathManager.needsRescan();" +
        " return _needsRescan;" +
        "}", ctClass));

    // EJB descriptor repopulation is a no-op here, and early-reload repopulation is always
    // declined.
    ctClass.addMethod(CtNewMethod.make("public void jrRepopulateEJBDescriptors(){}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public boolean jrRepopulateDuringEarlyReload(){ return false; }", ctClass));
  }

}
