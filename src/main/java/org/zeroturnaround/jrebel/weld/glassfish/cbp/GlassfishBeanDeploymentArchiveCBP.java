/*
 * Rewrites a bean deployment archive class at load time so that it can be rescanned for new bean
 * classes and can watch its beans.xml files for changes. process adds the helper fields, hooks the
 * archive-collecting methods to set the bean-archive flag, and checks whether a wUris field
 * exists; that check picks between two sets of field names for all later patches. populate is
 * patched to record the archive URI and to call the generated __rescan when it finishes. When
 * wUris exists, getBeansXml is also patched to parse through the cached Weld bootstrap and to
 * register the beans.xml URLs with the monitor.
 */
package org.zeroturnaround.jrebel.weld.glassfish.cbp;

import org.jboss.weld.bootstrap.BeansXmlMonitor;
import org.jboss.weld.bootstrap.GlassfishJrDirScanner;
import org.jboss.weld.bootstrap.JrBeanDeploymentArchive;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class GlassfishBeanDeploymentArchiveCBP extends JavassistClassBytecodeProcessor {

    private static final Logger log = LoggerFactory.getInstance().productPrefix("Weld");

    private static final String JR_LOG = "LoggerFactory.getInstance().productPrefix(\"Weld\")";

    /**
     * Set by process and read by the three patch methods; it decides which field names the
     * injected source uses, so it must be set before they run.
     */
    private boolean wUrisFieldExists = false;

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.jrebel.weld.glassfish");
        cp.importPackage("org.jboss.weld");
        cp.importPackage("org.jboss.weld.bootstrap");
        cp.importPackage("java.net");
        cp.importPackage("java.util");

        // _archiveUri is filled by populate and checked by __rescan, and _bootstrap is cached
        // lazily by getBeansXml. The _original fields hold the locations populate found, and
        // _beanArchive gates whether scanned classes count as beans.
        ctClass.addField(CtField.make("private URI _archiveUri;", ctClass));
        ctClass.addField(CtField.make("org.jboss.weld.bootstrap.WeldBootstrap _bootstrap;", ctClass));
        ctClass.addField(CtField.make("private Set _originalWUris;", ctClass));
        ctClass.addField(CtField.make("private List _originalWUrls;", ctClass));
        ctClass.addField(CtField.make("private boolean _beanArchive = false;", ctClass));
        ctClass.addField(CtField.make("private " + BeansXmlMonitor.class.getName() + " _beansXmlMonitor = new "
                + BeansXmlMonitor.class.getSimpleName() + "();", ctClass));

        String methodName = "collectRarInfo";
        try {
            CtMethod ctMethod = ctClass.getDeclaredMethod(methodName);
            // A missing method is only logged, so process goes on for class layouts that lack it.
            ctMethod.insertBefore("this._beanArchive = true;");
        } catch (NotFoundException e) {
            log.log("Method '" + methodName + "' not found, looks like it is Glassfish 3.0");
        }

        methodName = "collectJarInfo";
        // These lookups sit outside the try, so a missing type ends process with a
        // NotFoundException instead of a log line.
        CtClass readableArchiveClass = cp.get("org.glassfish.api.deployment.archive.ReadableArchive");
        CtClass booleanClass = cp.get(boolean.class.getName());
        try {
            CtMethod ctMethod = ctClass.getDeclaredMethod(methodName, new CtClass[] { readableArchiveClass, booleanClass });
            // $2 is the boolean second parameter, so the flag follows whatever the caller passes.
            ctMethod.insertBefore("this._beanArchive = $2;");
        } catch (NotFoundException e) {
            log.log("Method '" + methodName + "' with 2 arguments not found, looks like it is Glassfish 3.0");
        }

        String fieldName = "wUris";
        try {
            ctClass.getDeclaredField(fieldName);
            wUrisFieldExists = true;
            log.log("Field '" + fieldName + "' exists, looks like it is Glassfish 3.1");
        } catch (NotFoundException e) {
            wUrisFieldExists = false;
            log.log("Field '" + fieldName + "' does not exist, looks like it is Glassfish 3.0");
        }

        // implementJrBeanDeploymentArchive must run first, because Javassist compiles inserted
        // source at once and populate's inserted code calls __rescan.
        implementJrBeanDeploymentArchive(cp, ctClass);
        patchPopulateMethod(ctClass);
        patchGetBeansXmlMethod(ctClass);
    }

    private void patchPopulateMethod(CtClass ctClass) throws NotFoundException, CannotCompileException {
        CtMethod method = ctClass.getDeclaredMethod("populate");

        // Runs before the original body, so the URI is known and a WEB-INF/beans.xml marks the
        // archive as a bean archive even when no collect method set the flag.
        method.insertBefore(
                "this._archiveUri = this.archive.getURI();"
                        + "if (this.archive.exists(\"WEB-INF/beans.xml\")) {" + //
                        "  this._beanArchive = true;" + //
                        "}"//
        );

        // Glassfish 3.1 keeps the beans.xml locations in "wUris", Glassfish 3.0 in "wUrls"
        String saveOriginalBeansXmlUris = wUrisFieldExists ? "this._originalWUris = this.wUris;"
                : "this._originalWUrls = this.wUrls;";
        // The snapshot is taken before __rescan overwrites the field, so each later rescan merges
        // against the locations populate found rather than against an earlier merged result.
        method.insertAfter(saveOriginalBeansXmlUris + //
                "this.__rescan();" //
        );
    }

    private void patchGetBeansXmlMethod(CtClass ctClass) throws NotFoundException, CannotCompileException {
        String methodName = "getBeansXml";
        // The inserted code below iterates wUris, which would not compile on a class without that
        // field.
        if (!wUrisFieldExists) {
            log.log("Looks like it is Glassfish 3.0, no need to patch " + methodName);
            return;
        }

        CtMethod method = ctClass.getDeclaredMethod(methodName);
        // The bootstrap is looked up in the deployment context's transient metadata on the first
        // call only and then cached. Later calls reuse it.
        method.insertBefore("if (this._bootstrap == null) {" + //
                "  WeldBootstrap bootstrap = (WeldBootstrap) this.context.getTransientAppMetaData(" + //
                "      org.glassfish.weld.WeldDeployer.WELD_BOOTSTRAP, WeldBootstrap.class);" + //
                "  this._bootstrap = bootstrap;" + //
                "}"//
                );
        method.instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                // Matches on the method name alone, so every call named parse inside getBeansXml
                // is redirected to the bootstrap with the same arguments. If no bootstrap was
                // found, the original call proceeds and a warning is logged.
                if ((m.getMethodName()).equals("parse")) {
                    m.replace("if (this._bootstrap == null) {" + //
                            JR_LOG + ".log(\"NB! this._bootstrap == null. This is very strange.\");" + //
                            "  $_ = $proceed($$);" + //
                            "} else {" + //
                            "  $_ = this._bootstrap.parse($$);" + //
                            "}");
                }
            }
        });
        // Runs after each return of getBeansXml. Each URI in wUris is converted to a URL, and one
        // that fails with MalformedURLException is logged and skipped. The remaining set is handed
        // to the monitor.
        method.insertAfter("{" + //
                "  Set urls = new HashSet();" + //
                "  for (Iterator iter = wUris.iterator(); iter.hasNext(); ) {" + //
                "    URI uri = (URI) iter.next();" + //
                "    try {" + //
                "      urls.add(uri.toURL());" + //
                "    } catch (MalformedURLException e) {" + //
                JR_LOG + ".log(\"Error parsing beans.xml URL: \" + e.getMessage());" + //
                "    }" + //
                "  }" + //
                JR_LOG + ".trace(\"Creating monitored resources: \" + this.getClass().getName() + \"@\" + Integer.toHexString(hashCode()));" + //
                "  this._beansXmlMonitor.createMonitoredResources(urls);" + //
                "}" //
        );
    }

    private void implementJrBeanDeploymentArchive(ClassPool cp, CtClass ctClass) throws NotFoundException,
            CannotCompileException {
        // The added interface and accessor let outside code reach this archive's beans.xml
        // monitor.
        ctClass.addInterface(cp.get(JrBeanDeploymentArchive.class.getName()));
        ctClass.addMethod(CtNewMethod.make("public " + BeansXmlMonitor.class.getName() + " __getBeansXmlMonitor() {"
                + "  return this._beansXmlMonitor;" + "}", ctClass));

        // Its value is written into the generated source as a literal, as scan(true) or
        // scan(false).
        boolean scanWebInfLib = false;
        String setBeansXmlUris, setBeanClases;
        if (wUrisFieldExists) {
            setBeansXmlUris = "this.wUris = scanner.getMergedBansXmlUris(this._originalWUris);";
            // Each scanned class name is loaded through the archive's class loader. It joins
            // beanClasses only when _beanArchive is set, and it joins moduleClasses whether or not
            // it is a bean. The contains checks keep repeated rescans from adding duplicates. Any
            // Throwable while loading is logged and that class is skipped.
            setBeanClases = "  for (Iterator iter = scanner.getClassNames().iterator(); iter.hasNext(); ) {"
                    + "    String className = (String) iter.next();" + "    try {"
                    + "      Class clazz = getClassLoader().loadClass(className);" + "      if (this._beanArchive"
                    + " && !this.beanClasses.contains(clazz)) {" + JR_LOG + ".log(\"Found new bean class: \" + className);"
                    + "        this.beanClasses.add(clazz);" + "      }" + "      if (!this.moduleClasses.contains(clazz)) {"
                    + JR_LOG + ".log(\"Found new module class: \" + className);" + "        this.moduleClasses.add(clazz);"
                    + "      }" + "    } catch (Throwable t) {" + JR_LOG + ".log(" + "\"Could not load clas \" +"
                    + " className + \" because of \" + " + "           t.getClass().getName() + \": \" +"
                    + " t.getMessage());" + "    }" + "  }";
        } else {
            setBeansXmlUris = "this.wUrls = scanner.getMergedBansXmlUrls(this._originalWUrls);";
            // Without wUris the class uses wUrls and wClasses, and new classes are added with no
            // bean-archive check.
            setBeanClases = "  for (Iterator iter = scanner.getClassNames().iterator(); iter.hasNext(); ) {"
                    + "    String className = (String) iter.next();" + "    try {"
                    + "      Class clazz = getClassLoader().loadClass(className);"
                    + "      if (!this.wClasses.contains(clazz)) {" + JR_LOG + ".log(\"Found new bean class: \" + className);"
                    + "        this.wClasses.add(clazz);" + "      }" + "    } catch (Throwable t) {" + JR_LOG + ".log("
                    + "\"Could not load clas \" + " + "className + \" because of \" + "
                    + "           t.getClass().getName() + \": \" +" + " t.getMessage());" + "    }" + "  }";
            scanWebInfLib = true;
        }

        // Returns early with a log when _archiveUri is still null, since the scanner needs the
        // archive location. The merged beans.xml locations replace the field before the class list
        // is updated.
        ctClass.addMethod(CtNewMethod.make("public void __rescan() {" //
                + "  if (this._archiveUri == null) {" //
                + JR_LOG + ".log(\"No archive URI available, canot rescan for new bean classes\");" //
                + "    return;" //
                + "  }" + GlassfishJrDirScanner.class.getName() + " scanner = new GlassfishJrDirScanner(_archiveUri);" //
                + "  scanner.scan(" + scanWebInfLib + ");" //
                + setBeansXmlUris //
                + setBeanClases //
                + "}"//
        , ctClass));
    }
}
