/*
 * Walks the directory of each RebelSource, turning .class files into fully qualified class names
 * and collecting the URIs of any beans.xml files found. scanRebelSource drives the recursive
 * scanDir and compares the size of the shared beansXmlUris set before and after to decide whether
 * that source contributed a beans.xml. scanForWebInfBeansXml checks only the fixed
 * WEB-INF/beans.xml path of web sources. Subclasses read the collected state through getClassNames
 * and the protected fields.
 */
package org.jboss.weld.bootstrap;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;

public abstract class JrDirScannerBase {
	protected static final Logger log = LoggerFactory.getLogger("Weld");

	/**
	 * Accumulates across every scan call; getClassNames hands out this same list rather than a
	 * copy.
	 */
	private List<String> classNames = new LinkedList<String>();
	protected Set<URI> beansXmlUris = new HashSet<URI>();
	protected List<RebelSource> rebelSourcesWithBeansXml = new ArrayList<RebelSource>();
	protected boolean hasRebelSources = false;
	
	protected void scanRebelSource(RebelSource rebelSource) {
		File dir = rebelSource.getDir();

		String rootUrl = null;
		// If the URL conversion fails, rootUrl stays null and scanDir then adds every class
		// without path filtering.
		try {
			rootUrl = rebelSource.getDir().toURI().toURL().toString();
		} catch (MalformedURLException e) {
			log.error(e);
		}

		// The source has a beans.xml if scanning it added new beans.xml URIs
		int noOfBeansXmlFiles = beansXmlUris.size();
		scanDir(dir, "", rootUrl, rebelSource);
		if (beansXmlUris.size() > noOfBeansXmlFiles) {
			rebelSourcesWithBeansXml.add(rebelSource);
		}
	}

	protected void scanForWebInfBeansXml(RebelSource rebelSource) {
		log.trace("Found web mapping to: {}", rebelSource);
		
		// Patterns only trigger a warning; the WEB-INF lookup still runs against the whole
		// directory.
		if (rebelSource.hasPatterns()) {
			log.warnEcho("Mapping with pattern is not supported yet for web sources!");
		}

		File dir = rebelSource.getDir();
		File file = new File(dir, "WEB-INF/beans.xml");
		if (file.exists()) {
			beansXmlUris.add(file.toURI());
			rebelSourcesWithBeansXml.add(rebelSource);

			if (log.isTraceEnabled()) {
				log.trace("Found beans.xml: " + file.getAbsolutePath());
			}
		}
	}
	
	protected void scanForWebInfBeansXml(RebelSource[] rebelSources) {
		for (RebelSource rebelSource : rebelSources) {
			scanForWebInfBeansXml(rebelSource);
		}
	}

	protected void scanDir(File dir, String prefix, String rootUrl, RebelSource rebelSource) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				// Each directory level appends its name and a dot, so com/acme/Foo.class under the
				// root ends up as com.acme.Foo.
				scanDir(file, prefix + file.getName() + ".", rootUrl, rebelSource);
			} else if (file.getName().endsWith(".class")) {
				String className = file.getName().substring(0, file.getName().length() - ".class".length());
				boolean classAdded = false;
				if (rebelSource != null && rootUrl != null) {
				    String fileUrl = null, resourceName = null;
					try {
						fileUrl = file.toURI().toURL().toString();
						// Strips the root URL to get a root-relative path, e.g. root file:/r/ and
						// file file:/r/a/B.class give a/B.class, which is what acceptPath is
						// checked against.
						resourceName = fileUrl.substring(rootUrl.length(), fileUrl.length());
					} catch (MalformedURLException e) {
						log.error(e);
					}
					
					if (log.isTraceEnabled()) {
						log.trace("Checking if resource " + resourceName + " from root URL " + rootUrl + " is accepted");
					}
					
					// A null resourceName, left by a failed URL conversion, accepts the class
					// rather than dropping it.
					if (resourceName == null || rebelSource.acceptPath(resourceName)) {
                        classNames.add(prefix + className);
                        classAdded = true;
					} else {
    					log.trace("Resource from rebel source rejected: {}", file.getAbsolutePath());
					}
				} else {
					classNames.add(prefix + className);
					classAdded = true;
				}
				if (classAdded && log.isTraceEnabled()) {
					log.trace("Found class: " + prefix + className
							+ " from " + file.getAbsolutePath());
				}
			} else if (file.getName().equals("beans.xml")) {
				// Any file named beans.xml is recorded, at whatever depth it sits under the root.
				beansXmlUris.add(file.toURI());
				log.trace("Found beans.xml: {}", file.getAbsolutePath());
			}
		}
	}
	
	public List<String> getClassNames() {
		return classNames;
	}

    public boolean hasRebelSources() {
    	return hasRebelSources;
    }
}
