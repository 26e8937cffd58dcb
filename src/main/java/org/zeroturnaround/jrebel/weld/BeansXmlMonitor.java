/*
 * Tracks beans.xml URLs in a map keyed by their string form, wrapping each in a MonitoredResource.
 * createMonitoredResources adds only URLs not yet present, and isBeansXmlModified asks every
 * tracked resource whether it changed. Both methods are synchronized on the instance, so adding
 * and checking never interleave.
 */
package org.zeroturnaround.jrebel.weld;

import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class BeansXmlMonitor {

	private static final Logger LOG = org.zeroturnaround.javarebel.LoggerFactory.getInstance().productPrefix("Weld");
	/**
	 * Keyed by url.toString(), so passing the same URL twice yields one resource.
	 */
	Map<String, MonitoredResource> monitoredResources = new HashMap<String, MonitoredResource>();

	// Monitor beans.xml for modifcations
	public synchronized void createMonitoredResources(Collection<URL> beansXmlUrls) {
		for (URL url : beansXmlUrls) {
			String resourcePath = url.toString();
			// Skip if file is already monitored
			if (monitoredResources.containsKey(resourcePath)) {
				continue;
			}
			LOG.log("Monitoring beans.xml: " + url.toString());
			MonitoredResource resource = new MonitoredResource(ResourceUtil.asResource(url));
			monitoredResources.put(resourcePath, resource);
		}
		return;
	}

	// Check for modified beans.xml files
	public synchronized boolean isBeansXmlModified() {

		boolean result = false;

		// The loop does not stop at the first change, so every resource is asked and each change
		// is logged.
		for (Map.Entry<String, MonitoredResource> entry : monitoredResources.entrySet()) {
			MonitoredResource resource = entry.getValue();
			if (resource.modified()) {
				result = true;
				LOG.log("beans.xml modified: " + resource);
			}
		}

		return result;
	}

}
