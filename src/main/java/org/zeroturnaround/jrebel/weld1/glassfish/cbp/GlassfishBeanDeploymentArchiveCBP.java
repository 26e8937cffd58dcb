/*
 * Instruments a Weld 1 bean deployment archive class so that new bean classes and changed
 * beans.xml files can be merged in after deployment. process adds state fields, records whether
 * the archive is a bean archive, and stores the GlassFish 3.1 wUris versus 3.0 wUrls layout in
 * wUrisFieldExists. It then patches populate and getBeansXml and adds the JrBeanDeploymentArchive
 * methods; all three steps read that flag, so it must be set first. populate ends with an initial
 * __rescan(true); later, needsRescan and __rescan() find and add new classes.
 */
package org.zeroturnaround.jrebel.weld1.glassfish.cbp;

import org.jboss.weld.bootstrap.GlassfishJrDirScanner;
import org.jboss.weld.bootstrap.JrBeanDeploymentArchive;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class GlassfishBeanDeploymentArchiveCBP extends CacheAwareJavassistClassBytecodeProcessor {
  /**
   * Used while instrumenting; generated code builds its own logger through JR_LOG.
   */
  private static final Logger log = LoggerFactory.getLogger("Weld");
  /**
   * Source text spliced into generated snippets, resolved through the imported
   * org.zeroturnaround.javarebel package.
   */
  private static final String JR_LOG = "LoggerFactory.getLogger(\"Weld\")";

  /**
   * Per-processor state written in process and read by the later patch steps, so it only holds for
   * the class currently being processed.
   */
  private boolean wUrisFieldExists = false;


  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Classes that declare isCDIAnnotatedClass get no changes at all.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "isCDIAnnotatedClass") /* technically 2.0 */) {
      LoggerFactory.getLogger("Weld").info("Weld 1 BeanDeploymentArchiveImpl Skip: we have weld 2+");
      return; // weld 2.x detected thus return without affecting class bytes
    }

    // Import types
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.weld1.glassfish");
    cp.importPackage("org.jboss.weld");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("java.net");
    cp.importPackage("java.util");

    // Create new fields
    try {
      // The first added field doubles as a marker: a duplicate means the class was already
      // instrumented, and returning here stops every later field and method from being added
      // twice.
      ctClass.addField(CtField.make("private URI _archiveUri;", ctClass));
    } catch (DuplicateMemberException e) {
      return;
    }
    // Filled lazily by the patched getBeansXml and used for its parse calls.
    ctClass.addField(CtField.make("org.jboss.weld.bootstrap.WeldBootstrap _bootstrap;", ctClass));
    // Hold the beans.xml locations as populate left them, so each rescan merges from the original
    // set instead of from an earlier merge.
    ctClass.addField(CtField.make("private Set _originalWUris;", ctClass));
    ctClass.addField(CtField.make("private List _originalWUrls;", ctClass));
    ctClass.addField(CtField.make("private boolean _beanArchive = false;", ctClass));
    // Sticky flag: needsRescan only sets it, and __rescan clears it.
    ctClass.addField(CtField.make("private boolean _needsRescan = false;", ctClass));
    ctClass.addField(CtField.make("private final BeansXmlMonitor _beansXmlMonitor = new BeansXmlMonitor();", ctClass));
    ctClass.addField(CtField.make("private final BdaClasspathManager classpathManager = new BdaClasspathManager();", ctClass));

    String methodName = "collectRarInfo";
    try {
      // Any RAR archive counts as a bean archive.
      ctClass.getDeclaredMethod(methodName).insertBefore("this._beanArchive = true;");
    } catch (NotFoundException e) {
      //if method is not found it looks like Glassfish 3.0
      log.info("Method '{}' not found, looks like it is Glassfish 3.0", methodName);
    }

    methodName = "collectJarInfo";
    CtClass readableArchiveClass = cp.get("org.glassfish.api.deployment.archive.ReadableArchive");
    CtClass booleanClass = cp.get(boolean.class.getName());
    try {
      // $2 is the boolean parameter, copied as the bean archive flag.
      ctClass.getDeclaredMethod(methodName, new CtClass[] { readableArchiveClass, booleanClass }).insertBefore(
          "this._beanArchive = $2;");
    } catch (NotFoundException e) {
      //if method is not found it looks like Glassfish 3.0
      log.info("Method '{}' with 2 arguments not found, looks like it is Glassfish 3.0", methodName);
    }

    String fieldName = "wUris";
    try {
      // getDeclaredField only serves as an existence check; its result is discarded.
      ctClass.getDeclaredField(fieldName);
      this.wUrisFieldExists = true;
      log.info("Field '{}' exists, looks like it is Glassfish 3.1", fieldName);
    } catch (NotFoundException e) {
      this.wUrisFieldExists = false;
      log.info("Field '{}' does not exist, looks like it is Glassfish 3.0", fieldName);
    }

    implementJrBeanDeploymentArchive(cp, ctClass);
    patchPopulateMethod(ctClass);
    patchGetBeansXmlMethod(ctClass);

  }

  private void patchPopulateMethod(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod method = ctClass.getDeclaredMethod("populate");

    // Runs before populate's body, so the archive URI is known even if the body fails.
    // WEB-INF/beans.xml also marks the archive as a bean archive.
    method.insertBefore(""
        + "this._archiveUri = this.archive.getURI();"
        + "if (this.archive.exists(\"WEB-INF/beans.xml\")) {"
        + "  this._beanArchive = true;"
        + "}");

    String saveOriginalBeansXmlUris = wUrisFieldExists ?
        "this._originalWUris = this.wUris;" :
        "this._originalWUrls = this.wUrls;";

    // The originals are saved after populate filled them and before the initial rescan merges
    // anything in.
    method.insertAfter(saveOriginalBeansXmlUris + "this.__rescan(true);");
  }

  private void patchGetBeansXmlMethod(CtClass ctClass) throws NotFoundException, CannotCompileException {
    String methodName = "getBeansXml";
    // Without wUris the getBeansXml patch is skipped, because its appended code iterates wUris.
    if (!wUrisFieldExists) {
      log.info("Looks like it is Glassfish 3.0, no need to patch {}", methodName);
      return;
    }

    CtMethod method = ctClass.getDeclaredMethod(methodName);
    // The bootstrap comes from the deployment context's transient metadata on first use and is
    // cached in _bootstrap.
    method.insertBefore(""
        + "if (this._bootstrap == null) {"
        + "  WeldBootstrap bootstrap = (WeldBootstrap) this.context.getTransientAppMetaData("
        + "      org.glassfish.weld.WeldDeployer.WELD_BOOTSTRAP, WeldBootstrap.class);"
        + "  this._bootstrap = bootstrap;"
        + "}");

    method.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("parse")) {
          // $proceed($$) falls back to the original parse call when no bootstrap was found;
          // otherwise the same arguments go to the bootstrap's parse.
          m.replace(
              "if (this._bootstrap == null) {"
                  + JR_LOG
                  + ".warn(\"NB! this._bootstrap == null. This is very strange.\");"
                  + "  $_ = $proceed($$);} else {"
                  + "$_ = this._bootstrap.parse($$);}");
        }
      }
    });

    // Runs after getBeansXml and registers every wUris entry with the beans.xml monitor. A URI
    // that cannot become a URL is logged and left out, and the rest are still registered.
    method.insertAfter(
        "{" +
            "  Set urls = new HashSet();" +
            "  for (Iterator iter = wUris.iterator(); iter.hasNext(); ) {" +
            "    URI uri = (URI) iter.next();" +
            "    try {" +
            "      urls.add(uri.toURL());" +
            "    } catch (MalformedURLException e) {"
            + JR_LOG
            + ".error(\"Error parsing beans.xml URL: \" + e.getMessage());" +
            "    }" +
            "  }"
            + JR_LOG
            + ".trace(\"Creating monitored resources: {}@{}\", this.getClass().getName(), Integer.toHexString(hashCode()));"
            + "  this._beansXmlMonitor.addMonitoredResources(urls);" +
            "}");
  }


  private void implementJrBeanDeploymentArchive(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrBeanDeploymentArchive.class.getName()));
    // Resets the classpath manager once the archive has been processed.
    ctClass.addMethod(CtNewMethod.make(
        "public void __processed() {"
            + "    this.classpathManager.reset();" +
            "}",
        ctClass));
    // Once any source reports a change, the flag stays true until __rescan clears it, even if
    // later checks return false.
    ctClass.addMethod(CtNewMethod.make(
        "public boolean needsRescan() {" +
            "  _needsRescan = _needsRescan || _beansXmlMonitor.isBeansXmlModified() || classpathManager.needsRescan();" +
            "  return _needsRescan;" +
            "}",
        ctClass));


    String setBeansXmlUris;
    String setBeanClases;
    boolean scanWebInfLib;
    if (wUrisFieldExists) {
      setBeansXmlUris = "this.wUris = scanner.getMergedBansXmlUris(this._originalWUris);";
      // Loaded classes go into beanClasses only for bean archives, and into moduleClasses always.
      // The contains checks keep a class from being added twice. A class that fails to load is
      // logged and skipped, so one bad name does not stop the loop.
      setBeanClases = "  for (Iterator iter = scanner.getClassNames().iterator(); iter.hasNext(); ) {" +
          "    String className = (String) iter.next();" +
          "    try {" +
          "      Class clazz = getClassLoader().loadClass(className);" +
          "      if (this._beanArchive && !this.beanClasses.contains(clazz)) {"
          + JR_LOG
          + ".info(\"Found new bean class: {}\", className);" +
          "        this.beanClasses.add(clazz);" +
          "      }" +
          "      if (!this.moduleClasses.contains(clazz)) {"
          + JR_LOG
          + ".info(\"Found new module class: {}\", className);" +
          "        this.moduleClasses.add(clazz);" +
          "      }" +
          "    } catch (Throwable t) {"
          + JR_LOG + ".error(\"Could not load clas \" + className + \" because of \" + " +
          "          t.getClass().getName() + \": \" + t.getMessage());" +
          "    }" +
          "  }";
      // With the 3.1 layout the scanner is told not to scan WEB-INF/lib; the 3.0 branch passes
      // true.
      scanWebInfLib = false;
    } else {
      setBeansXmlUris = "this.wUrls = scanner.getMergedBansXmlUrls(this._originalWUrls);";
      // The 3.0 layout has a single wClasses collection, filled with the same load, skip-duplicate
      // and log-on-failure rules.
      setBeanClases = "  for (Iterator iter = scanner.getClassNames().iterator(); iter.hasNext(); ) {" +
          "    String className = (String) iter.next();" +
          "    try {" +
          "      Class clazz = getClassLoader().loadClass(className);" +
          "      if (!this.wClasses.contains(clazz)) {"
          + JR_LOG
          + ".info(\"Found new bean class: {}\", className);" +
          "        this.wClasses.add(clazz);" +
          "      }" +
          "    } catch (Throwable t) {"
          + JR_LOG + ".error(\"Could not load clas \" + className + \" because of \" + " +
          "          t.getClass().getName() + \": \" + t.getMessage());" +
          "    }" +
          "  }";
      scanWebInfLib = true;
    }

    // The flag is cleared first, so a rescan that returns early for lack of an archive URI still
    // reports no pending rescan. Only the initial scan gives the scanner the classpath manager;
    // later scans pass null.
    ctClass.addMethod(CtNewMethod.make(
        "public void __rescan(boolean initialScan) {" +
            "  _needsRescan = false;" +
            "  if (this._archiveUri == null) {"
            + JR_LOG
            + ".info(\"No archive URI available, canot rescan for new bean classes\");" +
            "    return;" +
            "  }" +
            GlassfishJrDirScanner.class.getName() + " scanner = null;" +
            "  if (initialScan) {" +
            "    scanner = new GlassfishJrDirScanner(_archiveUri, this.classpathManager);" +
            "  } else {" +
            "    scanner = new GlassfishJrDirScanner(_archiveUri, null);" +
            "  }" +
            "  scanner.scan(" + scanWebInfLib + ");" +

            setBeansXmlUris +
            setBeanClases +
            "}",
        ctClass));


    // Later rescans run without the classpath manager.
    ctClass.addMethod(CtNewMethod.make(
        "public void __rescan() {" +
            "  __rescan(false);" +
            "}",
        ctClass));

    implementJrRepopulateEJBDescriptors(ctClass);

  }


  private void implementJrRepopulateEJBDescriptors(CtClass ctClass) throws NotFoundException, CannotCompileException {

    //add ejb collection field to class implementing JrBeanDeploymentArchive
    ctClass.addField(CtField.make("private Collection jrEjbs;", ctClass));

    // Both helpers must run before the method below is compiled, because it refers to the jrEjbs
    // field and jrPopulateEJBsForThisBDA.
    storeEJBCollection(ctClass);
    implementJrPopulateEJBsForThisBDA(ctClass);

    // Does nothing when no constructor stored an EJB collection.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrRepopulateEJBDescriptors(){" +
            "  if (jrEjbs != null) {" +
            "    jrPopulateEJBsForThisBDA(jrEjbs);" +
            "  }" +
            "}",
        ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public boolean jrRepopulateDuringEarlyReload(){" +
            "  return true;" +
        "}",
         ctClass));

  }

  /**
   * Every constructor records its EJB collection after its body runs, so jrEjbs refers to what the
   * object was built with.
   */
  private void storeEJBCollection(CtClass ctClass) throws NotFoundException, CannotCompileException {
    for (CtConstructor constructor : ctClass.getConstructors()) {

      //get index of parameter which holds ejb collection
      int ejbsJavassistIndex = getEjbsIndex(constructor.getParameterTypes()) + 1; //CtClass array is counted from 0, Javassist constructor params starts from 1

      // Javassist numbers parameters from $1, so a zero-based index of 1, as in (archive, ejbs,
      // ...), becomes $2.
      constructor.insertAfter("jrEjbs = $" + ejbsJavassistIndex + ";");
    }
  }

  /**
   * Returns the zero-based position of the first parameter declared exactly as
   * java.util.Collection. A subtype such as List does not match.
   */
  private int getEjbsIndex(CtClass[] parameterTypes) {
    for (int i = 0; i < parameterTypes.length; i++) {
      if ("java.util.Collection".equals(parameterTypes[i].getName())) {
        return i;
      }
    }
    // A constructor with no Collection parameter aborts the whole processing with this exception.
    throw new IllegalStateException("Suitable parameter type not found for EJBs"); //should not happen
  }

  private void implementJrPopulateEJBsForThisBDA(CtClass ctClass) throws CannotCompileException {
    // When the class has its own populateEJBsForThisBDA, the added method forwards to it.
    // Otherwise each EjbDescriptor is wrapped in an EjbDescriptorImpl and added to ejbDescImpls.
    if(JavassistUtil.hasDeclaredMethod(ctClass, "populateEJBsForThisBDA")) {
      //delegate to weld's own implementation when it exists
      ctClass.addMethod(CtNewMethod.make(
          "public void jrPopulateEJBsForThisBDA(Collection ejbs){" +
              "  populateEJBsForThisBDA(ejbs);" +
              "}",
              ctClass));
    } else {
      //otherwise populate the EJB descriptors directly
      ctClass.addMethod(CtNewMethod.make(
          "public void jrPopulateEJBsForThisBDA(Collection ejbs){" +
              "  for (Iterator it = ejbs.iterator(); it.hasNext();) {" +
              "    com.sun.enterprise.deployment.EjbDescriptor next = (com.sun.enterprise.deployment.EjbDescriptor)it.next();" +
              "    org.glassfish.weld.ejb.EjbDescriptorImpl wbEjbDesc = new org.glassfish.weld.ejb.EjbDescriptorImpl(next);" +
              "    this.ejbDescImpls.add(wbEjbDesc);" +
              "  }" +
              "}",
              ctClass));
    }
  }
}
