/*
 * Rewrites a deployment archive class with Javassist so its beans.xml locations and bean classes
 * can be rescanned through JrDirScanner. process adds tracking fields, marks the archive as a bean
 * archive from the collect methods, then probes for a wUris field to choose between two class
 * layouts, one keeping beans.xml as URIs in wUris, the other as URLs in wUrls. That choice, held
 * in wUrisFieldExists, decides the generated __rescan body and whether getBeansXml is patched, so
 * it is set before those steps. At run time populate saves the original list and calls __rescan,
 * which replaces it with the merged one.
 */
package org.zeroturnaround.jrebel.weld.glassfish.cbp;

import org.jboss.weld.bootstrap.BeansXmlMonitor;
import org.jboss.weld.bootstrap.JrDirScanner;
import org.jboss.weld.bootstrap.JrWebAppBeanDeploymentArchive;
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

/**
 * Bytecode processor for BeanDeploymentArchiveImpl implementations.
 */
public class BeanDeploymentArchiveImplCBP extends JavassistClassBytecodeProcessor {

	private static final Logger log = LoggerFactory.getInstance().productPrefix(
			"Weld");

	/**
	 * A source expression rather than a reference: it is pasted into generated code, which
	 * resolves LoggerFactory through the imported org.zeroturnaround.javarebel package.
	 */
	private static final String JR_LOG = "LoggerFactory.getInstance().productPrefix(\"Weld\")";
	
	/**
	 * Set anew on every process call before any patching step reads it.
	 */
	private boolean wUrisFieldExists = false;
	
	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

		// These imports let the injected source below use short names such as URI, Set, Iterator,
		// WeldBootstrap and LoggerFactory.
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.jrebel.weld.glassfish");
		cp.importPackage("org.jboss.weld");
		cp.importPackage("org.jboss.weld.bootstrap");
		cp.importPackage("java.net");
		cp.importPackage("java.util");

		/*
		 * Define  some fields. 
		 */
				
		ctClass.addField(CtField.make("private URI _archiveUri;", ctClass));
		ctClass.addField(CtField.make("org.jboss.weld.bootstrap.WeldBootstrap _bootstrap;", ctClass));
		// Only this or the next field is filled, matching the list the patched class has; it holds
		// what populate built before any rescan merged in source files.
		ctClass.addField(CtField.make("private Set _originalWUris;", ctClass));
		ctClass.addField(CtField.make("private List _originalWUrls;", ctClass));
		// In the wUris layout this decides whether rescanned classes also go into beanClasses, not
		// only moduleClasses.
		ctClass.addField(CtField.make("private boolean _beanArchive = false;", ctClass));
		ctClass.addField(CtField.make("private " + BeansXmlMonitor.class.getName() + " _beansXmlMonitor = new BeansXmlMonitor();", ctClass));

		/*
		 * Set 'beanArchive' to true if collecting info for Weld bean archive.
		 */

		String methodName = "collectRarInfo";

		// Presume it is Glassfish 3.0 if 'collectRarInfo' method does not exist.

		try {
			// When the method exists, its being called marks the archive as a bean archive; a
			// missing method is only logged.
			ctClass.getDeclaredMethod(methodName).insertBefore("this._beanArchive = true;");
		} catch (NotFoundException e) {
			log.log("Method '" + methodName + "' not found, looks like it is Glassfish 3.0");
		}

		methodName = "collectJarInfo";
		CtClass readableArchiveClass = cp.get("org.glassfish.api.deployment.archive.ReadableArchive");
		CtClass booleanClass = cp.get(boolean.class.getName());
		
		try {

			// $2 is the second parameter, so the boolean passed into collectJarInfo becomes the
			// bean-archive flag.
			ctClass.getDeclaredMethod(methodName, new CtClass[] { readableArchiveClass,	booleanClass }).insertBefore("this._beanArchive = $2;");
		} catch (NotFoundException e) {
			log.log("Method '" + methodName + "' with 2 arguments not found, looks like it is Glassfish 3.0");
		}

		String fieldName = "wUris";

		try {
			ctClass.getDeclaredField(fieldName);

			wUrisFieldExists = true;

			log.log("Field '" + fieldName + "' exists, looks like it is Glassfish 3.1");
		} catch (NotFoundException e) {
			// Presume it is Glassfish 3.0 if 'wUris' field does not exist.
			wUrisFieldExists = false;
			log.log("Field '" + fieldName + "' does not exist, looks like it is Glassfish 3.0");
		}

		// implementJrBeanDeploymentArchive runs first because the code injected into populate
		// calls __rescan, which Javassist has to resolve when compiling it.
		implementJrBeanDeploymentArchive(cp, ctClass);
		patchPopulateMethod(ctClass);
		patchGetBeansXmlMethod(ctClass);

	}

	private void patchPopulateMethod(CtClass ctClass) throws NotFoundException, CannotCompileException {
		CtMethod method = ctClass.getDeclaredMethod("populate");

		// The URI is stored before the original body runs so __rescan, called at its end, can
		// build a scanner; an archive holding WEB-INF/beans.xml is marked a bean archive whatever
		// the collect hooks set.
		method.insertBefore(
		// Get URI for scanner
		"this._archiveUri = this.archive.getURI();"

		// Try to determine if bean archive.
				+ "if (this.archive.exists(\"WEB-INF/beans.xml\")) {"
				+ "  this._beanArchive = true;" + "}"

		);

		// Copying the list before __rescan keeps the merge base free of source files, so each
		// rescan merges against what the deployment itself found.
		String saveOriginalBeansXmlUris = wUrisFieldExists ?

		// Save list of beans.xml URIs without JR files.
		"this._originalWUris = this.wUris;"

		: // Save list of beans.xml URLs without JR files.
		"this._originalWUrls = this.wUrls;";

		method.insertAfter(

				saveOriginalBeansXmlUris

				+

				// Call re-scan of beans.xml and bean classes.
				"this.__rescan();"

		);
	}

	private void patchGetBeansXmlMethod(CtClass ctClass) throws NotFoundException, CannotCompileException {
		
		String methodName = "getBeansXml";
		
		// Only the wUris layout is patched; otherwise getBeansXml keeps its original body.
		if (!wUrisFieldExists) {
			log.log("Looks like it is Glassfish 3.0, no need to patch " + methodName);
			return;
		}
		
		CtMethod method = ctClass.getDeclaredMethod(methodName);
		
		
		// The bootstrap is read once from the deployment context's transient metadata and cached
		// in _bootstrap.
		method.insertBefore(

		// Get WeldBootstrap instance
				"if (this._bootstrap == null) {"
						+ "  WeldBootstrap bootstrap = (WeldBootstrap) this.context.getTransientAppMetaData("
						+ "      org.glassfish.weld.WeldDeployer.WELD_BOOTSTRAP, WeldBootstrap.class);"
						+ "  this._bootstrap = bootstrap;"
						+ "}"

		);

		// Parse beans.xml through 'this._bootstrap', falling back to the original call if it is null
		method.instrument(new ExprEditor() {
			// Every parse call in getBeansXml is rewritten; $proceed($$) runs the original call
			// with the same arguments when no bootstrap was found.
			public void edit(MethodCall m) throws CannotCompileException {
				if (m.getMethodName().equals("parse")) {
					m.replace("if (this._bootstrap == null) {" + JR_LOG + ".log(\"NB! this._bootstrap == null. This is very strange.\");"
							+ "  $_ = $proceed($$);" + "} else {" + "$_ = this._bootstrap.parse($$);" + "}");
				}
			}
		});

		// Append calls to insert JR monitored resources
		method.insertAfter(

				"{"
						+ "  Set urls = new HashSet();"
						+ "  for (Iterator iter = wUris.iterator(); iter.hasNext(); ) {"
						+ "    URI uri = (URI) iter.next();" + "    try {" + "      urls.add(uri.toURL());"
						+ "    } catch (MalformedURLException e) {" + JR_LOG + ".log(\"Error parsing beans.xml URL: \" + e.getMessage());"
						+ "    }" + "  }" + "  this._beansXmlMonitor.createMonitoredResources(urls);" + "}"

		);
		
	}
	
	private void implementJrBeanDeploymentArchive(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {

		/*
		 * Implement JrWebAppBeanDeploymentArchive methods; __rescan() will
		 * rescan beans.xml and bean classes.
		 */

		// Declare that class implements interface
		ctClass.addInterface(cp.get(JrWebAppBeanDeploymentArchive.class.getName()));

		ctClass.addMethod(CtNewMethod.make(new StringBuilder()
			.append("public ").append(BeansXmlMonitor.class.getName()).append(" __getBeansXmlMonitor() {")
			.append("  return this._beansXmlMonitor;")
			.append("}")
			
			.toString(),
			ctClass
		));
		
		
		String assignBeansXmlToDeployment;
		String beanClassTests;
		boolean scanWebInfLib = false;
		
		// In the wUris layout each loaded class goes into moduleClasses, and into beanClasses only
		// for a bean archive; in the other layout every class goes into wClasses and WEB-INF/lib
		// jars are scanned too.
		if (wUrisFieldExists) {

			assignBeansXmlToDeployment = "this.wUris = scanner.getMergedBansXmlUris(this._originalWUris);";
			
			// The contains checks keep a class already listed, or added by an earlier rescan, from
			// being added twice.
			beanClassTests =
				// Scan each class
				"  for (Iterator iter = scanner.getClassNames().iterator(); iter.hasNext(); ) {"
					+ "    String className = (String) iter.next();"
					+ "    Class clazz = getClassLoader().loadClass(className);"
	
					// If in a bean archive and Class is not already present in beanClasses list
					// then add to list.
					+ "    if (this._beanArchive && !this.beanClasses.contains(clazz)) {"
					+ JR_LOG + ".log(\"Found new bean class: \" + className);"
					+ "      this.beanClasses.add(clazz);"
					+ "    }"
	
					// If Class is not already present in moduleClasses list then
					// add to list.
					+ "    if (!this.moduleClasses.contains(clazz)) {"
					+ JR_LOG + ".log(\"Found new module class: \" + className);"
					+ "      this.moduleClasses.add(clazz);"
					+ "    }"
	
					+ "  }";
			
			
			
		} else {
			assignBeansXmlToDeployment = "this.wUrls = scanner.getMergedBansXmlUrls(this._originalWUrls);";
			
			beanClassTests =
				// Scan each class
				"  for (Iterator iter = scanner.getClassNames().iterator(); iter.hasNext(); ) {"
					+ "    String className = (String) iter.next();"
					+ "    Class clazz = getClassLoader().loadClass(className);"
	
	
					+ "    if (!this.wClasses.contains(clazz)) {"
					+ JR_LOG + ".log(\"Found new bean class: \" + className);"
					+ "      this.wClasses.add(clazz);"
					+ "    }"
	
					+ "  }";
			
			scanWebInfLib = true;
		}
		
		
		
		
		// The generated method returns early while _archiveUri is null, as before populate sets
		// it; scanWebInfLib is spliced into the source as the literal true or false.
		ctClass.addMethod(CtNewMethod.make(

		new StringBuilder()
			.append("public void __rescan() {")
			.append("  if (this._archiveUri == null) {")
			.append(JR_LOG + ".log(\"No archive URI available, canot rescan for new bean classes\");")
			.append("    return;")
			.append("  }")
		
			.append(JrDirScanner.class.getName()).append(" scanner = new ").append(JrDirScanner.class.getName()).append("(_archiveUri);")
		
			.append("  scanner.scan(").append(scanWebInfLib).append(");")
		
			.append(assignBeansXmlToDeployment)

			.append(beanClassTests)
				
			.append("}")
		
			.toString(),
		
			ctClass

		));

	}

}
