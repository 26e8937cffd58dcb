/*
 * Tracks a set of beans.xml resources and reports whether any of them changed. Each URL is wrapped
 * once in a MonitoredResource and stored under its string form, so the factory method and later
 * additions fill the same map. The check walks every entry and asks each resource whether it was
 * modified. The methods that touch the map are synchronized on the instance, so registering and
 * checking can come from different threads.
 */
package org.jboss.weld.bootstrap;

import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class BeansXmlMonitor
{

    private static final Logger LOG = LoggerFactory.getInstance().productPrefix("Weld");

    private Map<String, MonitoredResource> monitoredResources = new HashMap<String, MonitoredResource>();

    public synchronized void createMonitoredResources(Collection<URL> urls)
    {
        for (URL url : urls)
        {
            String resourcePath = url.toString();
            // Keying by the URL string makes registering the same URL again a no-op, so an
            // existing resource keeps its own modification state.
            if (!monitoredResources.containsKey(resourcePath))
            {
                LOG.log("Monitoring beans.xml: " + resourcePath);
                MonitoredResource resource = new MonitoredResource(ResourceUtil.asResource(url));
                monitoredResources.put(resourcePath, resource);
            }
        }
    }

    public void addMonitoredResources(Collection<URL> urls)
    {
        createMonitoredResources(urls);
    }

    public static BeansXmlMonitor create(Collection<URL> urls)
    {
        BeansXmlMonitor monitor = new BeansXmlMonitor();
        monitor.createMonitoredResources(urls);
        return monitor;
    }

    public synchronized boolean isBeansXmlModified()
    {
        boolean result = false;
        // The loop does not stop at the first change, so every modified file is logged in one
        // pass.
        for (Map.Entry<String, MonitoredResource> entry : monitoredResources.entrySet())
        {
            MonitoredResource resource = entry.getValue();
            if (resource.modified())
            {
                result = true;
                LOG.log("beans.xml modified: " + resource);
            }
        }
        return result;
    }
}
