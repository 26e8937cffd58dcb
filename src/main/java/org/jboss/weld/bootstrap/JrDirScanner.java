/*
 * Collects class names and beans.xml locations from the directories that
 * RebelXmlIntegrationFactory maps onto an archive, then merges those beans.xml locations with the
 * ones the deployed application already knows. scan must run first: it fills classNames,
 * beansXmlUris and rebelSourcesWithBeansXml, which getClassNames and the two merge methods only
 * read. scan picks the folder to look at, checks web sources for WEB-INF/beans.xml, and sends
 * classpath folders and WEB-INF/lib jars through scanClasspath to scanDir, the only place that
 * adds class names. Each instance is bound to one archive URI.
 */
package org.jboss.weld.bootstrap;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;

/**
 * Scans directories for bean classes and beans.xml files.
 */
public class JrDirScanner {

	private static final Logger log = LoggerFactory.getInstance().productPrefix(
			"Weld");

	/**
	 * Fully qualified names built by scanDir, in scan order; a class found under two sources is
	 * listed twice.
	 */
	private List<String> classNames = new LinkedList<String>();

	/**
	 * Every beans.xml found under a rebel source, or in a folder scanned without one; being a set,
	 * the same file found twice counts once.
	 */
	private Set<URI> beansXmlUris = new HashSet<URI>();

	private URI archiveUri;

	/**
	 * Sources that contributed at least one beans.xml; getMergedBansXmlUris strips their directory
	 * paths to get relative beans.xml paths.
	 */
	private List<RebelSource> rebelSourcesWithBeansXml = new ArrayList<RebelSource>();

	public JrDirScanner(URI archiveUri) {
		this.archiveUri = archiveUri;
	}

	/**
	 * shouldScanWebInfLib only matters for web archives, where it adds a classpath scan of each
	 * jar in WEB-INF/lib. A URI that File cannot represent, or an archive that does not exist, is
	 * logged and ends the scan with nothing collected.
	 */
	public void scan(boolean shouldScanWebInfLib) {
		File archiveFile;
		try {
			archiveFile = new File(archiveUri);
		} catch (Exception e) {
			log.error(e);
			return;
		}

		if (log.isTraceEnabled()) {
			log.trace("Scanning archive: " + archiveFile.getAbsolutePath());
		}

		if (!archiveFile.exists()) {
			log.log("Archive " + archiveFile.getAbsolutePath()
					+ " does not exist.");
			return;
		}

		// For a directory holding WEB-INF/classes, or else APP-INF/classes, that subfolder is what
		// the classpath mapping is looked up for; a jar or any other folder is used as is.
		File toScan = findFileToScan(archiveFile);

		// A web archive's beans.xml sits in WEB-INF, outside the classes folder, so it is looked
		// up through the web mappings before the classpath scan.
		if (isWebArchive(archiveFile)) {
			scanForWebInfBeansXml(toScan);
			if (shouldScanWebInfLib) {
				scanWebInfLib(archiveFile);
			}
		}
		scanClasspath(toScan);
	}

	/**
	 * See if some beans.xml files in classpath match the path of those coming
	 * from original deployed archive but with rebel-src in the front.
	 */
	public CopyOnWriteArraySet<URI> getMergedBansXmlUris(
			Set<URI> beansXmlUrisFromDeployedApp) {

		// Example: archive path /app/ and deployed /app/WEB-INF/beans.xml give relative path
		// WEB-INF/beans.xml; if a source at /src/web/ yielded /src/web/WEB-INF/beans.xml, the same
		// relative path matches, so the deployed URI is left out and the source copy is added
		// instead. Deployed URIs with no match are kept.
		CopyOnWriteArraySet<URI> result = new CopyOnWriteArraySet<URI>();

		String archivePath = archiveUri.getPath();
		log.trace("Archive path: " + archivePath);

		// An opaque archive URI has no path, so nothing can be compared and the deployed set is
		// returned unchanged.
		if (archivePath == null) {
			log.log("Archive path is null");
			result.addAll(beansXmlUrisFromDeployedApp);
			return result;
		}

		// With no beans.xml from rebel sources there is nothing to replace.
		if (beansXmlUris.size() == 0) {
			result.addAll(beansXmlUrisFromDeployedApp);
		} else {
			Set<String> rebelSourcePaths = new HashSet<String>();
			Set<String> relativePathsFromRebelSrc = new HashSet<String>();

			for (RebelSource rebelSource : rebelSourcesWithBeansXml) {
				URI uri = rebelSource.getDir().toURI();
				String uriPath = uri.getPath();
				rebelSourcePaths.add(uriPath);
				log.trace("Rebel source path: " + uriPath);
			}

			for (URI uri : beansXmlUris) {
				String uriPath = uri.getPath();
				int cnt = 0;
				log.trace("Beans.xml path from rebel source: " + uriPath);

				// Each source directory that prefixes the beans.xml path yields one relative path;
				// cnt counts these to spot nested source directories, where one file gives two
				// different relative paths.
				for (String rebelSourcePath : rebelSourcePaths) {
					if (uriPath.startsWith(rebelSourcePath)) {
						String relativePath = uriPath.substring(rebelSourcePath
								.length());
						relativePathsFromRebelSrc.add(relativePath);

						if (++cnt > 1) {
							log
									.log("Looks like such rebel sources are defined that one is subfolder of another. Not good.");
						}

						log.trace("Beans.xml relative path from rebel source: "
								+ relativePath);
					}
				}
			}

			for (URI uri : beansXmlUrisFromDeployedApp) {
				String uriPath = uri.getPath();
				log.trace("Beans.xml path from archive: " + uriPath);

				// URIs outside the archive path, or with no path (inside a jar), cannot be compared by
				// relative path and are dropped from the result here; rebel-source copies come back in
				// via beansXmlUris below.
				if (uriPath == null || !uriPath.startsWith(archivePath)) {
					log
							.log("Looks like beans.xml path '"
									+ uriPath
									+ "' from archive '"
									+ archivePath
									+ "' is actually from rebel source.");
					continue;
				}

				String relativePath = uriPath.substring(archivePath.length());
				log.trace("Beans.xml relative path from archive: "
						+ relativePath);

				if (!relativePathsFromRebelSrc.contains(relativePath)) {
					result.add(uri);
					log
							.log("Beans.xml path from deployed app has no match in rebel sources: "
									+ uriPath);
				}
			}

			// Source copies are added whether or not they replaced a deployed file; the set drops
			// an exact duplicate URI.
			result.addAll(beansXmlUris);
		}

		return result;
	}

	public void scanWebInfLib(File archiveFile) {
		File webInfLib = new File(archiveFile, "WEB-INF/lib");
		if (webInfLib.exists()) {
			File[] files;
			try {
				files = webInfLib.listFiles();
			} catch (Exception e) {
				log.error(e);
				return;
			}

			// listFiles gives null when the folder cannot be read or is not a directory.
			if (files == null) {
				log.log("Failed to list files in WEB-INF/lib folder");
				return;
			}

			for (File file : files) {
				// Only a jar with its own rebel.xml mapping contributes; without one,
				// scanClasspath skips it because it is not a directory.
				if (file.isFile() && file.getName().endsWith(".jar")) {
					scanClasspath(file);
				} else {
					log
							.log("Encountered file/folder that is not a JAR archive in WEB-INF/lib: "
									+ file.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * See if some beans.xml files in classpath match the path of those coming
	 * from original deployed archive but with rebel-src in the front.
	 * 
	 * return all URLs merged with those found in rebel sources
	 */
	public List<URL> getMergedBansXmlUrls(List<URL> beansXmlUrlsFromDeployedApp) {
		// convert URL to URI
		Set<URI> beansXmlUrisFromDeployedApp = new HashSet<URI>();
		// URLs that are not valid URIs are logged and dropped, so the result can be shorter than
		// the input; its order is that of the merged set.
		for (URL url : beansXmlUrlsFromDeployedApp) {
			try {
				beansXmlUrisFromDeployedApp.add(url.toURI());
			} catch (URISyntaxException e) {
				log.error(e);
			}
		}

		Set<URI> uris = getMergedBansXmlUris(beansXmlUrisFromDeployedApp);

		// convert URI to URL
		List<URL> result = new ArrayList<URL>();
		for (URI uri : uris) {
			try {
				result.add(uri.toURL());
			} catch (MalformedURLException e) {
				log.error(e);
			}
		}

		return result;
	}

	/**
	 * @param toScan
	 *            can be folder or a *.jar file.
	 */
	private void scanClasspath(File toScan) {
		if (log.isTraceEnabled()) {
			log.trace("Scanning classpath: " + toScan.getAbsolutePath());
		}

		RebelSource[] rebelSources = RebelXmlIntegrationFactory.getInstance()
				.getRebelClassPathSources(toScan);

		if (rebelSources != null) {
			for (RebelSource rebelSource : rebelSources) {
				if (rebelSource.hasPatterns()) {
					log
							.echo("Mapping with pattern is not supported yet for classpath sources!");
				} else {
					File dir = rebelSource.getDir();
					// Comparing the set size before and after scanDir tells whether this source
					// added a new beans.xml; one already found through another source does not
					// raise the size, so this source is not recorded.
					int noOfBeansXmlFiles = beansXmlUris.size();

					scanDir(dir, "");

					if (beansXmlUris.size() > noOfBeansXmlFiles) {
						rebelSourcesWithBeansXml.add(rebelSource);
					}
				}
			}
		} else {
			// Without a mapping only a directory is scanned directly; a jar file yields nothing.
			if (toScan.isDirectory()) {
				log
						.log("No rebel.xml found for classpath '"
								+ toScan.getAbsolutePath()
								+ "' so scanning the folder itself");
				scanDir(toScan, "");
			}
		}
	}

	private File findFileToScan(File archiveFile) {
		File toScan = archiveFile;
		if (archiveFile.isDirectory()) {
			File file = new File(archiveFile, "WEB-INF/classes");
			if (file.exists()) {
				toScan = file;
			} else {
				file = new File(archiveFile, "APP-INF/classes");
				if (file.exists()) {
					toScan = file;
				}
			}
		}
		return toScan;
	}

	private void scanForWebInfBeansXml(File toScan) {
		RebelSource[] rebelWebSources = RebelXmlIntegrationFactory
				.getInstance().getRebelWebSources(toScan);

		if (rebelWebSources != null) {
			for (RebelSource rebelSource : rebelWebSources) {
				if (log.isTraceEnabled()) {
					log.trace("Found web mapping to: " + rebelSource);
				}

				if (rebelSource.hasPatterns()) {
					log
							.echo("Mapping with pattern is not supported yet for web sources!");
				} else {
					File dir = rebelSource.getDir();

					// Only the fixed WEB-INF/beans.xml under each web source is checked, and the
					// source is recorded here because scanDir never sees this file.
					File file = new File(dir, "WEB-INF/beans.xml");
					if (file.exists()) {
						beansXmlUris.add(file.toURI());
						rebelSourcesWithBeansXml.add(rebelSource);
						if (log.isTraceEnabled()) {
							log.trace("Found beans.xml: "
									+ file.getAbsolutePath());
						}
					}
				}
			}
		}
	}

	private boolean isWebArchive(File archiveFile) {
		if (!archiveFile.isDirectory()) {
			return false;
		}

		File file = new File(archiveFile, "WEB-INF");
		return file.exists();
	}

	/**
	 * prefix is the dotted package built from folder names below the root: com/acme/Foo.class
	 * gives prefix "com.acme." and name com.acme.Foo. A beans.xml at any depth, such as
	 * META-INF/beans.xml, is collected.
	 */
	private void scanDir(File dir, String prefix) {
		File[] files = dir.listFiles();
		// Missing or unreadable directory
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				scanDir(file, prefix + file.getName() + ".");
			} else {
				if (file.getName().endsWith(".class")) {
					String className = file.getName().substring(
							0,
							file.getName().length()
									- (".class".length()));
					classNames.add(prefix + className);
					if (log.isTraceEnabled()) {
						log.trace("Found class: " + prefix + className
								+ " from " + file.getAbsolutePath());
					}
				} else if (file.getName().equals("beans.xml")) {
					beansXmlUris.add(file.toURI());
					if (log.isTraceEnabled()) {
						log.trace("Found beans.xml: " + file.getAbsolutePath());
					}
				}
			}
		}
	}

	/**
	 * Returns the internal list itself, so later scans show up in it and changes by the caller
	 * alter this scanner's state.
	 */
	public List<String> getClassNames() {
		return classNames;
	}

}
