/*
 * Turns the bean deployment archive class into one that can rescan its own resource root. Added
 * fields hold the resource root, beans.xml file and last-seen timestamp, a weakly held deployment
 * unit, a beans.xml monitor and a classpath manager. The JrJbossBeanDeploymentArchive setters fill
 * that state. __rescan calls the generated _scan, which adds newly found class names and reparses
 * a changed beans.xml, then hands the found beans.xml URLs to the monitor. needsRescan combines
 * the monitor, the manager and a sticky flag that only __rescan clears.
 */
package org.zeroturnaround.jrebel.weld1.jboss.cbp;

import java.net.URL;

import org.jboss.weld.bootstrap.JbossJrDirScanner;
import org.jboss.weld.bootstrap.JrBeanDeploymentArchive;
import org.jboss.weld.bootstrap.JrJbossBeanDeploymentArchive;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class JbossBeanDeploymentArchiveCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String JR_LOG = "LoggerFactory.getLogger(\"Weld\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.weld1.glassfish");
    cp.importPackage("org.jboss.weld");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("org.jboss.as.weld.deployment");
    cp.importPackage("org.jboss.vfs");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("java.io");
    cp.importPackage("java.lang.ref");

    // Each archive instance gets its own monitor and manager, so resources are tracked per
    // archive.
    ctClass.addField(CtField.make("private final BeansXmlMonitor _beansXmlMonitor = new BeansXmlMonitor();", ctClass));
    ctClass.addField(CtField.make("private final BdaClasspathManager classpathManager = new BdaClasspathManager();", ctClass));

    ctClass.addField(CtField.make("private org.jboss.vfs.VirtualFile _resourceRoot;", ctClass));
    ctClass.addField(CtField.make("private org.jboss.vfs.VirtualFile _beansXmlFile;", ctClass));
    // Zero means no timestamp recorded yet; jrSetBeansXmlFile stores one only then. Example: set
    // at time T1, file edited to T2, set again: the value stays T1, so _scan sees T2 != T1 and
    // reparses.
    ctClass.addField(CtField.make("private long _beansXmlFileModified = 0L;", ctClass));
    // Held weakly so the archive does not keep the deployment unit reachable. It is dereferenced
    // only by the property-replacer parse variant in _scan.
    ctClass.addField(CtField.make("private WeakReference _deploymentUnit = null;", ctClass));
    ctClass.addField(CtField.make("private boolean _needsRescan = false;", ctClass));

    // Make beansXml non-final so that _scan can reassign it
    CtField beansXml = ctClass.getDeclaredField("beansXml");
    // Only the FINAL bit is cleared; the other modifiers are kept.
    beansXml.setModifiers(beansXml.getModifiers() &~ Modifier.FINAL);

    addScanMethod(cp, ctClass);
    implementJrBeanDeploymentArchive(cp, ctClass);
    implementJrJbossBeanDeploymentArchive(cp, ctClass);
  }

  private void addScanMethod(ClassPool cp, CtClass ctClass) throws CannotCompileException {

    StringBuilder body = new StringBuilder();
    // Returns null when no resource root has been set, so callers must check the result.
    body.append("public ").append(JbossJrDirScanner.class.getName()).append(" _scan() {");
    body.append("  if (this._resourceRoot == null) {");
    body.append("    " + JR_LOG + ".info(\"Resource root is null, nothing to rescan\");");
    body.append("    return null;");
    body.append("  }");
    // The root is registered with the classpath manager on every scan, not only the first.
    body.append("  classpathManager.addResourceRoot(this._resourceRoot.toURL());");
    body.append("  URL resourceRootUrl = this._resourceRoot.toURL();");
    body.append("  ").append(JbossJrDirScanner.class.getName()).append(" jrScanner = new JbossJrDirScanner();");
    body.append("  jrScanner.scan(resourceRootUrl);");
    body.append("  if (_beansXmlFile != null) {");
    body.append("    long modified = _beansXmlFile.getLastModified();");
    // Any difference triggers a reparse, including an older timestamp; an unchanged file is never
    // reparsed.
    body.append("    if (modified != _beansXmlFileModified){");
    body.append("      _beansXmlFileModified = modified;");

    // The parse variant is chosen once, at instrumentation time, from whether BeansXmlParser
    // declares parse(URL); the generated method contains only one.
    if (JavassistUtil.hasDeclaredMethod(cp, "org.jboss.as.weld.deployment.BeansXmlParser", "parse", new String[]{URL.class.getName()})) {
      body.append("  beansXml = new BeansXmlParser().parse(_beansXmlFile.toURL());");
    } else {
      // parse variant that also takes a property replacer
      body.append("  beansXml = new BeansXmlParser().parse(_beansXmlFile.toURL()," +
                  " org.jboss.as.ee.structure.SpecDescriptorPropertyReplacement.propertyReplacer(" +
                  "(org.jboss.as.server.deployment.DeploymentUnit)_deploymentUnit.get()));");
    }

    body.append("    }");
    body.append("  }");
    body.append("  for (Iterator iter = jrScanner.getClassNames().iterator(); iter.hasNext(); ) {");
    body.append("    String className = (String) iter.next();");
    // Names are only ever added; the contains check skips duplicates, and classes gone from disk
    // stay in beanClasses.
    body.append("    if (!this.beanClasses.contains(className)) {");
    body.append("      " + JR_LOG + ".info(\"Found new bean class: {}\", className);");
    body.append("      this.beanClasses.add(className);");
    body.append("    }");
    body.append("  }");
    body.append("  return jrScanner;");
    body.append("}");

    ctClass.addMethod(CtNewMethod.make(body.toString(), ctClass));
  }

  private void implementJrBeanDeploymentArchive(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrBeanDeploymentArchive.class.getName()));

    // Resetting the classpath manager after processing stops its pending change from keeping
    // needsRescan true.
    String method =
      "public void __processed() {" +
      "  classpathManager.reset();" +
      "}";
    ctClass.addMethod(CtMethod.make(method, ctClass));

    StringBuilder body = new StringBuilder();
    body.append("public void __rescan() {");
    // The flag is cleared before scanning, so even a scan that returns null for a missing root
    // clears it.
    body.append("  _needsRescan = false;");
    body.append("  ").append(JbossJrDirScanner.class.getName()).append(" jrScanner = this._scan();");
    body.append("  if (jrScanner != null) {");
    body.append("    Set beansXmlUrls = jrScanner.getBeansXmlUrls();");
    body.append("    if (_beansXmlFile != null) {");
    // The beans.xml file URL is added to the set returned by getBeansXmlUrls, so the monitor also
    // watches it.
    body.append("      beansXmlUrls.add(_beansXmlFile.toURL());");
    body.append("    }");
    body.append("    " + JR_LOG + ".trace(\"Creating monitored resources: \" + this.getClass().getName() + \"@\" + Integer.toHexString(hashCode()));");
    body.append("    this._beansXmlMonitor.addMonitoredResources(beansXmlUrls);");
    body.append("  }");
    body.append("}");

    ctClass.addMethod(CtNewMethod.make(body.toString(), ctClass));

    method =
      "public boolean needsRescan() {" +
      "  _needsRescan = _needsRescan || _beansXmlMonitor.isBeansXmlModified() || classpathManager.needsRescan();" +
      "  return _needsRescan; }";
    ctClass.addMethod(CtMethod.make(method, ctClass));

    ctClass.addMethod(CtNewMethod.make("public void jrRepopulateEJBDescriptors(){}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public boolean jrRepopulateDuringEarlyReload(){" +
        " return false;}", ctClass));
  }

  private void implementJrJbossBeanDeploymentArchive(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrJbossBeanDeploymentArchive.class.getName()));

    StringBuilder body = new StringBuilder();
    body.append("public void jrSetResourceRoot(Object resourceRoot) {");
    // Null is accepted and clears the root, after which _scan logs and returns null.
    body.append("  if (resourceRoot != null && !(resourceRoot instanceof org.jboss.vfs.VirtualFile)) {");
    body.append("    throw new IllegalArgumentException(\"Argument of type \" + resourceRoot.getClass().getName()");
    body.append("         + \" is not instance of org.jboss.vfs.VirtualFile\");");
    body.append("  }");
    body.append("  " + JR_LOG + ".info(\"Setting resource root: {}\", resourceRoot);");
    body.append("  this._resourceRoot = (VirtualFile) resourceRoot;");
    body.append("}");
    ctClass.addMethod(CtNewMethod.make(body.toString(), ctClass));

    body = new StringBuilder();
    body.append("public void jrSetBeansXmlFile(Object beansXmlFile) {");
    body.append("  if (beansXmlFile != null && !(beansXmlFile instanceof org.jboss.vfs.VirtualFile)) {");
    body.append("    throw new IllegalArgumentException(\"Argument of type \" + beansXmlFile.getClass().getName()");
    body.append("         + \" is not instance of org.jboss.vfs.VirtualFile\");");
    body.append("  }");
    body.append("  " + JR_LOG + ".info(\"Setting beans.xml file: {}\", beansXmlFile);");
    body.append("  this._beansXmlFile = (VirtualFile) beansXmlFile;");
    // The timestamp is recorded only the first time a non-null file is set.
    body.append("  if (_beansXmlFile != null && _beansXmlFileModified == 0)");
    body.append("    _beansXmlFileModified = _beansXmlFile.getLastModified();");
    body.append("}");
    ctClass.addMethod(CtNewMethod.make(body.toString(), ctClass));

    ctClass.addMethod(CtNewMethod.make(
      "public void jrSetDeploymentUnit(Object deploymentUnit) {" +
      "  _deploymentUnit = new WeakReference(deploymentUnit);" +
      "}", ctClass));

  }

}
