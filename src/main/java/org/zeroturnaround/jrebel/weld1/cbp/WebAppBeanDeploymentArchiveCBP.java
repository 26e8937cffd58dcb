/*
 * Patches Weld's servlet bean deployment archive so it records what it scanned and can scan those
 * directories again later. It picks the constructor taking a ServletContext and Bootstrap, or else
 * scan(ServletContext), and rewrites the scanResources and scanDirectories calls inside it. The
 * rewritten scanResources call records the scanner and the rebel source directories behind jar
 * beans.xml files. The rewritten scanDirectories call replaces its file argument with
 * WEB-INF/classes plus rebel source directories. The stored scanner, directory list, urls and
 * bootstrap then feed the JrBeanDeploymentArchive methods added at the end.
 */
package org.zeroturnaround.jrebel.weld1.cbp;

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
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class WebAppBeanDeploymentArchiveCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Weld");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("org.jboss.weld.environment.servlet.deployment");
    cp.importPackage("org.jboss.weld.environment.servlet.util");
    cp.importPackage(ResourceUtils.class.getName());

    // The patched constructor or scan method fills _bootstrap, _scanner, _files and _urls. The
    // added __rescan and needsRescan methods read them afterwards.
    ctClass.addField(CtField.make("private Logger jrLogger = LoggerFactory.getLogger(\"Weld\");", ctClass));
    ctClass.addField(CtField.make("private org.jboss.weld.bootstrap.api.Bootstrap _bootstrap;", ctClass));
    ctClass.addField(CtField.make("private Set _urls;", ctClass));
    ctClass.addField(CtField.make("private URLScanner _scanner;", ctClass));
    ctClass.addField(CtField.make("private List _files;", ctClass));
    // The monitor and classpathManager are the two change sources that needsRescan consults. Every
    // directory that is scanned or monitored is also added to classpathManager.
    ctClass.addField(CtField.make(
        "private final BeansXmlMonitor _beansXmlMonitor = new BeansXmlMonitor();", ctClass));
    ctClass.addField(CtField.make(
        "private final BdaClasspathManager classpathManager = new BdaClasspathManager();",
      ctClass));
    // This flag is sticky: once needsRescan sees a change it stays true until __rescan clears it.
    ctClass.addField(CtField.make("private boolean _needsRescan = false;", ctClass));

    CtClass urlScanner = cp.getCtClass("org.jboss.weld.environment.servlet.deployment.URLScanner");
    // scanDirectories with 3 args also takes the classes and urls
    final int scanArgCount = urlScanner.getDeclaredMethod("scanDirectories").getParameterTypes().length;

    // hasBootstrap records which target was found, because only the constructor has a Bootstrap as
    // its second parameter.
    CtBehavior methodOrConstructor = null;
    boolean hasBootstrap = false;
    try {
      // constructor taking the bootstrap
      methodOrConstructor = ctClass.getDeclaredConstructor(cp.get(new String[] { "javax.servlet.ServletContext", "org.jboss.weld.bootstrap.api.Bootstrap" }));
      hasBootstrap = true;
    } catch (NotFoundException e) {}

    // otherwise the scan method
    if (methodOrConstructor == null)
      try { methodOrConstructor = ctClass.getDeclaredMethod("scan", cp.get(new String[] { "javax.servlet.ServletContext" }));
      } catch (NotFoundException e) {}


    // With neither target found, the class stays unpatched and gains no JrBeanDeploymentArchive
    // methods.
    if(methodOrConstructor == null){
      log.info("Skipped patching WebAppBeanDeploymentArchive, no suitable constructor or method.");
      return;
    }

    
    if (hasBootstrap) {
      methodOrConstructor.insertBefore("_bootstrap = $2;");
    }
    // The local variable holds the servlet context for the whole body, so the rewritten
    // scanDirectories call can resolve WEB-INF/classes from it.
    methodOrConstructor.addLocalVariable("_servletContext", cp.get("javax.servlet.ServletContext"));
    // _files gets a new empty list on each run, so directories found by an earlier run are not
    // carried over.
    methodOrConstructor.insertBefore("{" //
      + "  _servletContext = $1;" //
      + "  _files = new ArrayList();" //
      + "}");
    methodOrConstructor.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Method calls with any other name are left unchanged.
        if ("scanResources".equals(m.getMethodName())) {

          // The original scan runs first. Then each META-INF/beans.xml exposed to the integration
          // is checked. For every one inside a jar, each existing directory that the jar maps to
          // through its rebel sources is added to classpathManager and _files. Those directories
          // are monitored for rescans but not scanned here.
          m.replace("" //
            + "{" //
            + "  $_ = $proceed($$);" //
            + "  _scanner = $0;" //
            + "  Enumeration beanXMLs = IntegrationFactory.getInstance().getTransparentResources(Reflections.getClassLoader(), \"META-INF/beans.xml\");" //
            + "  while (beanXMLs.hasMoreElements()) {" //
            + "    URL beansXMLUrl = (URL) beanXMLs.nextElement();" //
            + "    if (ResourceUtils.isJarURL(beansXMLUrl)) {" //
            + "      URL jarUrl = ResourceUtils.extractJarFileURL(beansXMLUrl);" //
            + "      RebelSource[] rebelSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(jarUrl);" //
            + "      if (rebelSources != null) {" //
            + "        for (int i = 0; i < rebelSources.length; i++) {" //
            + "          File dir = rebelSources[i].getDir();" //
            + "          if (dir != null && dir.isDirectory()) {" //
            + "            jrLogger.info(\"Monitoring JRebel folder '{}' for annotated classes\", dir);" //
            + "            classpathManager.addDir(dir);" //
            + "            _files.add(dir);" //
            + "          }" //
            + "        }" //
            + "      }" //
            + "    }" //
            + "  }" //
            + "}");

        } else if ("scanDirectories".equals(m.getMethodName())) {

          // The original file array is discarded. The scan instead covers WEB-INF/classes, when
          // the servlet context resolves it to a directory, plus each existing rebel source
          // directory. All of these are also appended to _files and classpathManager, so __rescan
          // and needsRescan see the same set. The 3-argument form stores the url set in _urls and
          // monitors it; the other form monitors the archive's beansXml.
          m.replace("" //
            + "{" //
            + "  List list = new ArrayList();" //
            + "  File webInfClasses = Servlets.getRealFile(_servletContext, \"/WEB-INF/classes\");" //
            + "  if (webInfClasses != null && webInfClasses.isDirectory()) {" //
            + "    list.add(webInfClasses);" //
            + "    classpathManager.addDir(webInfClasses);" //
            + "  }" //
            + "  RebelSource[] rebelSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(webInfClasses);" //
            + "  if (rebelSources != null) {" //
            + "    for (int j = 0; j < rebelSources.length; j++) {" //
            + "      RebelSource rebelSource = rebelSources[j];" //
            + "      File dir = rebelSource.getDir();" //
            + "      if (dir != null && dir.isDirectory()) {" //
            + "        jrLogger.info(\"Scanning JRebel folder '{}' for annotated classes\", dir);" //
            + "        list.add(dir);" //
            + "        classpathManager.addDir(dir);" //
            + "      }" //
            + "    }" //
            + "  }" //
            + "  File[] files = (File[])list.toArray(new File[list.size()]);" //
            + "  _files.addAll(list);" //

            + (scanArgCount == 3 ? "_urls = $3; $_ = $proceed(files, $2, $3);" : "$_ = $proceed(files);")

            + (scanArgCount == 3 ? "this._beansXmlMonitor.addMonitoredResources(_urls);"
                : "this._beansXmlMonitor.addMonitoredResources(this.beansXml);") + "}");

        }
      }
    });

    // The same arity and bootstrap flag are passed on, so the added methods call scanDirectories
    // and parse in the form this Weld version provides.
    implementJrBeanDeploymentArchive(cp, ctClass, scanArgCount, hasBootstrap);
  }


  /**
   * The method bodies are compiled for the detected scanDirectories arity and for whether a
   * bootstrap was captured.
   */
  private void implementJrBeanDeploymentArchive(ClassPool cp,CtClass cc, int scanMehodArgCnt, boolean bootstrapAvailable) throws NotFoundException, CannotCompileException {
    cc.addInterface(cp.get(JrBeanDeploymentArchive.class.getName()));
    // __processed only resets classpathManager; the _needsRescan flag is left as it is.
    cc.addMethod(CtNewMethod
      .make("public void __processed() {" //
        + "  classpathManager.reset();" //
        + "}", cc));
    // The flag is cleared first. Then all recorded directories are scanned again with the scanner
    // captured in scanResources. If a bootstrap was captured, beans.xml is then parsed again from
    // _urls.
    cc.addMethod(CtNewMethod
      .make("" //
        + "public void __rescan() {" //
        + "  _needsRescan = false;" //
        + "  if (_files != null) {" //
        + "    jrLogger.info(\"Scanning classpath for annotations\");"
        + (scanMehodArgCnt == 3 ? "    _scanner.scanDirectories((File[]) _files.toArray(new File[0]), this.classes, _urls);"

        : "    _scanner.scanDirectories((File[]) _files.toArray(new File[0]));")

        + "  } else {" //
        + "    jrLogger.info(\"No directories to scan for annotations\");" //
        + "  }"


        // re-parse beans.xml when the bootstrap is known
        + (bootstrapAvailable ? "  this.beansXml = _bootstrap.parse(_urls);" : "")

        + "}", cc));
    // Either change source can set the flag, but neither can clear it. Once it is true it stays
    // true until __rescan runs, even if later checks find nothing new.
    cc.addMethod(CtNewMethod
      .make("" //
        + "public boolean needsRescan() {" //
        + "  _needsRescan = _needsRescan || _beansXmlMonitor.isBeansXmlModified() || classpathManager.needsRescan();" //
        + "  return _needsRescan;" //
        + "}", cc));

    // no-op
    cc.addMethod(CtNewMethod.make("public void jrRepopulateEJBDescriptors(){}", cc));
    // never repopulate during early reload
    cc.addMethod(CtNewMethod.make("public boolean jrRepopulateDuringEarlyReload(){" +
                                  "  return false;" +
                                  "}",
                                  cc));
  }

}
