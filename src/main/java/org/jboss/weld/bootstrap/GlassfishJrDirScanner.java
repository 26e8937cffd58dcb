/*
 * Finds class directories and beans.xml files for one deployed GlassFish archive, honouring JRebel
 * rebel.xml sources, and merges the scanned beans.xml list with the one the server found. scan
 * resolves the archive to a file, picks the directory to scan, looks for web beans.xml in exploded
 * web archives, optionally scans each JAR in WEB-INF/lib, and finally scans the classpath. The
 * merge methods read the beans.xml URIs and rebel sources held in the inherited base fields, so
 * scan has to run before merging. An optional classpath manager is told about each class directory
 * found.
 */
package org.jboss.weld.bootstrap;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;

public class GlassfishJrDirScanner extends JrDirScannerBase{

	/**
	 * Converted to a File for scanning; its path is also the prefix stripped from deployed
	 * beans.xml paths when merging.
	 */
	private URI archiveUri;
	/**
	 * Stays null with the one-argument constructor; every use below checks for null first.
	 */
	private BdaClasspathManager classpathManager;

    public GlassfishJrDirScanner(URI archiveUri)
    {
        this.archiveUri = archiveUri;
    }

    /**
     * @param classpathManager monitors the scanned class directories, may be null
     */
    public GlassfishJrDirScanner(URI archiveUri, BdaClasspathManager classpathManager)
    {
        this(archiveUri);
        this.classpathManager = classpathManager;
    }

    /**
     * Scans the archive location including rebel sources for:
     * <ul>
     *  <li>Class files, whose class names are collected</li>
     *  <li><code>beans.xml</code> files</li>
     * </ul>
     * 
     * @param shouldScanWebInfLib whether the JAR files in WEB-INF/lib of a web archive
     *                            are scanned as well
     */
    public void scan(boolean shouldScanWebInfLib)
    {
        File archiveFile;
        try
        {
            // File(URI) throws IllegalArgumentException for URIs that are not absolute
            // hierarchical file URIs, so such an archive is logged and skipped.
            archiveFile = new File(archiveUri);
        }
        catch(Exception e)
        {
            log.error(e);
            return;
        }
        
        if (log.isTraceEnabled())
            log.trace("Scanning archive: " + archiveFile.getAbsolutePath());

        if (!archiveFile.exists())
        {
            log.log("Archive " + archiveFile.getAbsolutePath() + " does not exist.");
            return;
        }

        // WEB-INF/classes for an exploded web archive, else APP-INF/classes if present, else the
        // archive itself.
        File toScan = findDirToScan(archiveFile);

        // The web check uses the archive root, not toScan, because WEB-INF sits directly under the
        // root.
        if (isWebArchive(archiveFile))
        {
            scanForWebInfBeansXml(toScan);

            if (shouldScanWebInfLib)
                scanWebInfLib(archiveFile);
        }

        // Classpath scanning runs for every existing archive, web or not.
        scanClasspath(toScan);
    }

    /**
     * @param beansXmlUrisFromDeployedApp URIs of beans.xml files found in the deployed app
     */
    public CopyOnWriteArraySet<URI> getMergedBansXmlUris(Set<URI> beansXmlUrisFromDeployedApp)
    {
        CopyOnWriteArraySet<URI> result = new CopyOnWriteArraySet<URI>();
        String archivePath = archiveUri.getPath();
        
        if (log.isTraceEnabled())
            log.trace("Archive path: " + archivePath);
        
        // URI.getPath() returns null for opaque URIs, so nothing can be relativized and the
        // deployed list is returned as is.
        if (archivePath == null)
        {
            log.log("Archive path is null");
            result.addAll(beansXmlUrisFromDeployedApp);
        }
        else if (beansXmlUris.size() == 0) // no beans.xml found while scanning
        {
            // No beans.xml came from scanning, so the deployed list is used unchanged.
            result.addAll(beansXmlUrisFromDeployedApp);
        }
        else
        {
            // Matching works on paths relative to their roots: a scanned file under a rebel source
            // and a deployed file under the archive count as the same beans.xml when their
            // relative paths are equal.
            Set<String> rebelSourcePaths = new HashSet<String>(); // all rebel sources as URI paths
            Set<String> relativePathsFromRebelSrc = new HashSet<String>(); // all beans.xml paths from rebel sources relative to rebel source folders

            for (RebelSource rebelSource : rebelSourcesWithBeansXml)
            {
                // File.toURI() ends the path with a slash for an existing directory, so relative
                // paths cut from it carry no leading slash.
                URI uri = rebelSource.getDir().toURI();
                String uriPath = uri.getPath();
                if (log.isTraceEnabled())
                    log.trace("Rebel source path: " + uriPath);
                
                if (uriPath != null)
                    rebelSourcePaths.add(uriPath);
                else
                    log.log("getPath() returned null for rebel source URI " + uri);
            }

            for (URI uri : beansXmlUris)
            {
                String uriPath = uri.getPath();
                // Counts how many rebel source paths prefix this file; more than one means nested
                // sources, and the file is then recorded under several relative paths.
                int cnt = 0;
                if (log.isTraceEnabled())
                    log.trace("Beans.xml path from rebel source: " + uriPath);

                if (uriPath != null)
                {
                    for (String rebelSourcePath : rebelSourcePaths)
                    {
                        if (uriPath.startsWith(rebelSourcePath))
                        {
                            // Example: rebel path "/src/web/" and beans.xml
                            // "/src/web/WEB-INF/beans.xml" give the relative path
                            // "WEB-INF/beans.xml".
                            String relativePath = uriPath.substring(rebelSourcePath.length());
                            relativePathsFromRebelSrc.add(relativePath);

                            // only at most one beans.xml file should be found under one rebel source folder
                            // there can be probably rebel sources that are sub folders of another (should probably throw error?)
                            if (++cnt > 1)
                                log.log("Looks like such rebel sources are defined that one is subfolder of another. Not good.");

                            if (log.isTraceEnabled())
                                log.trace("Beans.xml relative path from rebel source: " + relativePath);
                        }
                    }
                }
                else
                {
                    log.log("getPath() returned null for beans.xml URI " + uri);
                }
            }

            for (URI uri : beansXmlUrisFromDeployedApp)
            {
                String uriPath = uri.getPath();

                if (log.isTraceEnabled())
                    log.trace("Beans.xml path from archive: " + uriPath);

                if (uriPath != null)
                {
                    // Deployed files outside the archive path are dropped from the result
                    // altogether.
                    if (!uriPath.startsWith(archivePath))
                    {
                        log.log("Looks like beans.xml path '" + uriPath + "' from archive '" + archivePath + "' is actually from rebel source.");
                        continue;
                    }

                    // Equal relative paths need both prefixes to end alike; with archive path
                    // "/app/" the deployed "/app/WEB-INF/beans.xml" becomes "WEB-INF/beans.xml".
                    String relativePath = uriPath.substring(archivePath.length());

                    if (log.isTraceEnabled())
                        log.trace("Beans.xml relative path from archive: " + relativePath);

                    // With the examples above, "/app/WEB-INF/beans.xml" matches and is left out in
                    // favour of the scanned copy, while "/app/META-INF/beans.xml" has no match and
                    // is kept.
                    if (!relativePathsFromRebelSrc.contains(relativePath))
                    {
                        result.add(uri);
                        log.log("Beans.xml path from deployed app has no match in rebel sources: " + uriPath);
                    }
                }
                else
                {
                    log.log("getPath() returned null for URI of beans.xml from deployed app: " + uri);
                }
            }
            // The result is the unmatched deployed files plus every scanned file, the set removing
            // duplicate URIs.
            result.addAll(beansXmlUris);
        }

        return result;
    }

    /**
     * @see #getMergedBansXmlUris(Set)
     */
    public List<URL> getMergedBansXmlUrls(List<URL> beansXmlUrlsFromDeployedApp)
    {
        // URLs that fail URI conversion are logged and left out, so they never reach the result.
        Set<URI> beansXmlUrisFromDeployedApp = new HashSet<URI>();
        for (URL url : beansXmlUrlsFromDeployedApp)
        {
            try
            {
                beansXmlUrisFromDeployedApp.add(url.toURI());
            }
            catch (URISyntaxException e)
            {
                log.error(e);
            }
        }

        Set<URI> uris = getMergedBansXmlUris(beansXmlUrisFromDeployedApp);

        // Follows the merged set's insertion order: unmatched deployed files first, then scanned
        // ones; URIs that cannot become URLs are logged and skipped.
        List<URL> result = new ArrayList<URL>();
        for (URI uri : uris)
        {
            try
            {
                result.add(uri.toURL());
            }
            catch (MalformedURLException e)
            {
                log.error(e);
            }
        }

        return result;
    }

    /**
     * Scan <code>archiveFile</code> for rebel-aware WEB-INF/lib.
     * Iterates over any JAR file inside this folder.
     * Calls {@link #scanClasspath(File)}.
     * 
     * @param archiveFile The archive being scanned, which is also a webapp
     */
    public void scanWebInfLib(File archiveFile)
    {
        // Resolved against the archive root, so only exploded web archives have this folder.
        File webInfLib = new File(archiveFile, "WEB-INF/lib");
        if (webInfLib.exists())
        {
            File[] files;
            try
            {
                files = webInfLib.listFiles();
            }
            catch(Exception e)
            {
                log.error(e);
                return;
            }
            // listFiles() returns null on an I/O error or when the path is not a directory.
            if (files == null)
            {
                log.log("Failed to list files in WEB-INF/lib folder");
                return;
            }

            for (File file : files)
            {
                // Only regular .jar files are passed on; folders and other files are logged and
                // skipped.
                if (!file.isFile() || !file.getName().endsWith(".jar"))
                {
                    log.log("Encountered file/folder that is not a JAR archive in WEB-INF/lib: " + file.getAbsolutePath());
                    continue;
                }

                // A JAR without rebel.xml sources is neither a directory nor configured, so
                // scanClasspath ignores it.
                scanClasspath(file);
            }
        }
    }

    private void scanClasspath(File toScan)
    {
        if (log.isTraceEnabled())
            log.trace("Scanning classpath: " + toScan.getAbsolutePath());

        // Null when no rebel.xml sources are configured for this entry.
        RebelSource[] rebelSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(toScan);
        if (rebelSources != null)
        {
            for (RebelSource rebelSource : rebelSources)
            {
                scanRebelSource(rebelSource);
                // Only directory sources are registered with the classpath manager; other source
                // kinds are scanned but not registered.
                if (classpathManager != null && rebelSource.isDir())
                    classpathManager.addDir(rebelSource.getDir());
            }
        }
        else if (toScan.isDirectory()) // scan directories by default - can we do it for jars?
        {
            // Fallback for a plain directory: it is scanned itself and registered as a class
            // directory.
            log.log("No rebel.xml found for classpath '" + toScan.getAbsolutePath() + "' so scanning the folder itself");
            scanDir(toScan, "", null, null);
            if (classpathManager != null)
                classpathManager.addDir(toScan);
        }
        else
        {
            // Reached for a JAR or missing path with no rebel sources; nothing is scanned.
            if (log.isTraceEnabled())
                log.trace("Ignoring file '" + toScan.getAbsolutePath() + "' because it is not a directory and there are no rebel sources configured");
        }
    }

    /**
     * If directory <code>archiveFile</code> is WEB archive
     * returns it's WEB-INF/classes or APP-INF/classes if found
     */
    private File findDirToScan(File archiveFile)
    {
        // Defaults to the archive itself when it is a file or neither classes folder exists;
        // WEB-INF/classes wins over APP-INF/classes.
        File toScan = archiveFile;

        if (archiveFile.isDirectory()) // otherwise it is jar so it can belong to EJB or webapp and then it is either in WEB-INF/lib or elsewhere but outside of WEB-INF directory
        {
            File file = new File(archiveFile, "WEB-INF/classes");
            if (file.exists())
            {
                toScan = file;
            }
            else
            {
                file = new File(archiveFile, "APP-INF/classes");
                if (file.exists())
                {
                    toScan = file;
                }
            }
        }

        return toScan;
    }

    private void scanForWebInfBeansXml(File toScan)
    {
        // Null when no rebel web sources are configured, in which case no web beans.xml is looked
        // for.
        RebelSource[] rebelWebSources = RebelXmlIntegrationFactory.getInstance().getRebelWebSources(toScan);
        if (rebelWebSources != null)
            scanForWebInfBeansXml(rebelWebSources);
    }

    private boolean isWebArchive(File archiveFile)
    {
        // A packed WAR file is a plain file, so it is never treated as a web archive here.
        if (!archiveFile.isDirectory())
            return false;
        File file = new File(archiveFile, "WEB-INF");
        return file.exists();
    }

}
