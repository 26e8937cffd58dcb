/*
 * Scans one JBoss resource root, given as a URL, for JRebel rebel.xml classpath sources and web
 * sources, passing each to the base scanner's helpers, then hands out the collected beans.xml
 * locations as URLs. The URL list reflects only the scans done before it is requested.
 */
package org.jboss.weld.bootstrap;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegration;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;

public class JbossJrDirScanner extends JrDirScannerBase{
	
	/**
	 * A private static field of this name hides the inherited log for code in this class.
	 */
	private static final Logger log = LoggerFactory.getInstance().productPrefix("Weld");

	public void scan(URL resourceRootUrl) {
        RebelXmlIntegration rebelXmlIntegration = RebelXmlIntegrationFactory.getInstance();
        RebelSource[] rebelSources = rebelXmlIntegration.getRebelClassPathSources(resourceRootUrl);
        if (rebelSources != null) 
        	for (int i = 0; i < rebelSources.length; i++)
        		scanRebelSource(rebelSources[i]);
        else
        	log.log("Rebel classpath sources not found in resource root: "+resourceRootUrl);

        // Web sources are looked up even when no classpath sources exist, so beans.xml under
        // WEB-INF can still be found.
        rebelSources = rebelXmlIntegration.getRebelWebSources(resourceRootUrl);
        if (rebelSources != null)
        	scanForWebInfBeansXml(rebelSources);
        else
        	log.log("Rebel web sources not found in resource root: "+resourceRootUrl);
    }
	
	 public Set<URL> getBeansXmlUrls()
	    {
	        // A new set is built on each call; URIs that fail conversion are left out, so it may
	        // hold fewer entries than were scanned.
	        Set<URL> result = new HashSet<URL>();

	        for (URI uri : beansXmlUris)
	        {
	            try
	            {
	                result.add(uri.toURL());
	            }
	            catch (MalformedURLException e)
	            {
	                log.echo("Could not convert beans.xml file URI "+uri.toString()+" to URL." +
	                		" This file will not be monitored for changes.");
	                log.error(e);
	            }
	        }

	        return result;
	    }

}
