/*
 * Rewrites a Weld bean deployment archive class with Javassist so that it can be scanned again at
 * runtime for new bean classes. process imports packages into the pool, adds state fields, makes
 * beansXml writable, then adds _scan and the methods of two interfaces. The jrSet* methods fill
 * the fields that _scan reads. __rescan calls _scan and passes the beans.xml URLs it finds to the
 * archive's BeansXmlMonitor. Until a resource root is set, _scan returns null and __rescan does
 * nothing.
 */
package org.zeroturnaround.jrebel.weld.jboss.cbp;

import java.lang.reflect.Modifier;
import java.net.URL;

import org.jboss.weld.bootstrap.BeansXmlMonitor;
import org.jboss.weld.bootstrap.JbossJrDirScanner;
import org.jboss.weld.bootstrap.JrBeanDeploymentArchive;
import org.jboss.weld.bootstrap.JrJbossBeanDeploymentArchive;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Adds WildFly specific rescanning mechanism, used to detect new CDI beans
 *
 */
public class JbossBeanDeploymentArchiveCBP extends JavassistClassBytecodeProcessor {

  /**
   * Source snippet spliced into every generated body; it compiles only because process imports
   * org.zeroturnaround.javarebel into the pool.
   */
  private static final String JR_LOG = "LoggerFactory.getLogger(\"Weld\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports must come before any CtField.make or CtNewMethod.make call, because the
    // generated source uses short names such as BeansXmlMonitor, VirtualFile, WeakReference,
    // Iterator, Set and URL.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.weld.glassfish");
    cp.importPackage("org.jboss.weld");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("org.jboss.as.weld.deployment");
    cp.importPackage("org.jboss.vfs");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("java.io");
    cp.importPackage("java.lang.ref");

    // Add new fields
    ctClass.addField(CtField.make("private BeansXmlMonitor _beansXmlMonitor = new BeansXmlMonitor();", ctClass));

    //vfs root
    ctClass.addField(CtField.make("private org.jboss.vfs.VirtualFile _resourceRoot;", ctClass));
    ctClass.addField(CtField.make("private org.jboss.vfs.VirtualFile _beansXmlFile;", ctClass));
    // Last modification time of beans.xml that has been seen so far; 0 means none has been
    // recorded yet, and only then does jrSetBeansXmlFile store a time.
    ctClass.addField(CtField.make("private long _beansXmlFileModified = 0L;", ctClass));
    // Read only by the two-argument parse call, which needs the deployment unit for property
    // replacement; the weak reference does not keep the unit reachable.
    ctClass.addField(CtField.make("private WeakReference _deploymentUnit = null;", ctClass));

    // The generated _scan assigns a new parse result to beansXml, and that source compiles only if
    // the field is not final.
    CtField beansXml = ctClass.getDeclaredField("beansXml");
    beansXml.setModifiers(beansXml.getModifiers() & ~Modifier.FINAL); // remove final access modifier

    // _scan must be added before __rescan is compiled, since __rescan calls this._scan().
    addScanMethod(cp, ctClass);

    implementJrBeanDeploymentArchive(cp, ctClass);
    implementJrJbossBeanDeploymentArchive(cp, ctClass);
  }

  /**
   * _scan scans the resource root URL with JbossJrDirScanner and parses beans.xml again when its
   * modification time differs from the stored one. It adds each found class name that is not
   * already in beanClasses, then returns the scanner. For example, with 100 stored and the file
   * now at 200, the file is parsed and 200 is stored; a later call that sees 200 skips parsing.
   */
  private void addScanMethod(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    // The parse variant is chosen once, when this class is processed, by checking whether
    // BeansXmlParser declares parse(URL); the generated method holds only one of the two calls.
    ctClass.addMethod(CtNewMethod.make(
        "public " + JbossJrDirScanner.class.getName() + " _scan() {" +
          "  if (this._resourceRoot == null) {" +
          "    " + JR_LOG + ".info(\"Resource root is null, nothing to rescan\");" +
          "    return null;" +
          "  }" +
          "  URL resourceRootUrl = this._resourceRoot.toURL();" +
          "  " + JbossJrDirScanner.class.getName() + " jrScanner = new JbossJrDirScanner();" +
          "  jrScanner.scan(resourceRootUrl);" +
          "  if (_beansXmlFile != null) {" +
          "    long modified = _beansXmlFile.getLastModified();" +
          "    if (modified != _beansXmlFileModified){" +
          "      _beansXmlFileModified = modified;" +

          //depending on wildfly version we have parser with beans xml url, or with url and spec descriptor property replacer
          (JavassistUtil.hasDeclaredMethod(cp, "org.jboss.as.weld.deployment.BeansXmlParser", "parse", new String[]{URL.class.getName()}) ?
          "  beansXml = new BeansXmlParser().parse(_beansXmlFile.toURL());" :
          "  beansXml = new BeansXmlParser().parse(_beansXmlFile.toURL(), org.jboss.as.ee.structure.SpecDescriptorPropertyReplacement.propertyReplacer((org.jboss.as.server.deployment.DeploymentUnit)_deploymentUnit.get()));") +

          "    }" +
          "  }" +
          "  for (Iterator iter = jrScanner.getClassNames().iterator(); iter.hasNext(); ) {" +
          "    String className = (String) iter.next();" +
          "    if (!this.beanClasses.contains(className)) {" +
          "      " + JR_LOG + ".info(\"Found new bean class: {}\", className);" +
          "      this.beanClasses.add(className);" +
          "    }" +
          "  }" +
          "  return jrScanner;" +
          "}",
        ctClass));
  }
  /**
   * Makes the archive report itself as always rescannable and expose its own monitor; __processed
   * has no effect here.
   */
  private void implementJrBeanDeploymentArchive(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrBeanDeploymentArchive.class.getName()));

    // Implement methods
    ctClass.addMethod(CtNewMethod.make(
        "public boolean __isRescannable() {" +
          "  return true;" +
          "}",
          ctClass));
    // __processed does nothing here
    ctClass.addMethod(CtNewMethod.make("public void __processed() { }", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public " + BeansXmlMonitor.class.getName() + " __getBeansXmlMonitor() {" +
          "  return this._beansXmlMonitor;" +
        "}",
        ctClass));

    // The archive's own beans.xml is added to the scanner's URL set, so the monitor watches it
    // together with any beans.xml files found under the resource root.
    ctClass.addMethod(CtNewMethod.make(
        "public void __rescan() {  " + JbossJrDirScanner.class.getName() + " jrScanner = this._scan();" +
          "  if (jrScanner != null) {" +
          "    Set beansXmlUrls = jrScanner.getBeansXmlUrls();" +
          "    if (_beansXmlFile != null) {" +
          "      beansXmlUrls.add(_beansXmlFile.toURL());" +
          "    }" +
          "    " + JR_LOG + ".trace(\"Creating monitored resources: \" + this.getClass().getName() + \"@\" + Integer.toHexString(hashCode()));" +
          "    this._beansXmlMonitor.createMonitoredResources(beansXmlUrls);" +
          "  }" +
          "}",
        ctClass));

  }

  /**
   * Both setters take Object and check the VirtualFile type at runtime, throwing
   * IllegalArgumentException for any other type; null passes the check and clears the field.
   */
  private void implementJrJbossBeanDeploymentArchive(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrJbossBeanDeploymentArchive.class.getName()));

    // Implement methods
    ctClass.addMethod(CtNewMethod.make(
        "public void jrSetResourceRoot(Object resourceRoot) {" +
          "  if (resourceRoot != null && !(resourceRoot instanceof org.jboss.vfs.VirtualFile)) {" +
          "    throw new IllegalArgumentException(\"Argument of type \" + resourceRoot.getClass().getName() " +
          "        + \" is not instance of org.jboss.vfs.VirtualFile\");" +
          "  }" +
          "  " + JR_LOG + ".info(\"Setting resource root: {}\", resourceRoot);" +
          "  this._resourceRoot = (VirtualFile) resourceRoot;" +
        "}",
        ctClass));

    // The modification time is stored only while it is still 0, so the first _scan does not parse
    // an unchanged file again. For example, setting a file with time 100 stores 100, and setting
    // it again later keeps 100, so a change is still detected.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrSetBeansXmlFile(Object beansXmlFile) {" +
          "  if (beansXmlFile != null && !(beansXmlFile instanceof org.jboss.vfs.VirtualFile)) {" +
          "    throw new IllegalArgumentException(\"Argument of type \" + beansXmlFile.getClass().getName() " +
          "        + \" is not instance of org.jboss.vfs.VirtualFile\");" +
          "  }" +
          "  " + JR_LOG + ".info(\"Setting beans.xml file: {}\", beansXmlFile);" +
          "  this._beansXmlFile = (VirtualFile) beansXmlFile;" +
          "  if (_beansXmlFile != null && _beansXmlFileModified == 0L)" +
          "    _beansXmlFileModified = _beansXmlFile.getLastModified();" +
        "}",
        ctClass));

    // A null argument is also wrapped, and get() then returns null.
    ctClass.addMethod(CtNewMethod.make("public void jrSetDeploymentUnit(Object deploymentUnit) {" +
      "  _deploymentUnit = new WeakReference(deploymentUnit);" +
    "}", ctClass));
  }

}
