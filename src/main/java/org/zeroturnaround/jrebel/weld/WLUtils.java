/*
 * Narrows the beans.xml URLs a class loader found to the ones Weld should scan, and links those
 * served from rebel.xml sources back to their archive's own beans.xml. filterBeansXml collects the
 * beans.xml and rebel.xml URLs (only WEB-INF/lib ones in web mode) and pairs files that share a
 * base path. It turns each pair's directory or jar sources into expected META-INF/beans.xml files,
 * then keeps found URLs that lie in WEB-INF/lib, match such a file, or, outside web mode, any URL.
 * Each match is written into the caller's map.
 */
package org.zeroturnaround.jrebel.weld;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegration;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class WLUtils {
  public static Enumeration<URL> filterBeansXml(ClassLoader cl, Enumeration<URL> foundResources, Map<URL, URL> originalBeanXMLUrlByNewUrl, boolean isWeb) {
    StopWatch sw = LoggerFactory.getLogger("Weld").createStopWatch("Weld.filterBeansXml");
    try {
      Collection<URL> originalBeanXMLUrls = getWebInfLibUrlsAsCollection(IntegrationFactory.getInstance().getTransparentResources(cl, "/META-INF/beans.xml"), isWeb);
      Collection<URL> rebelXMlUrls = getWebInfLibUrlsAsCollection(IntegrationFactory.getInstance().getTransparentResources(cl, "/rebel.xml"), isWeb);
      Map<URL, RebelSource[]> rebelSourcesByOriginalBeanXMLUrl = getRebelSourcesByOriginalBeanXMLUrl(originalBeanXMLUrls, rebelXMlUrls);
      Map<File, URL> originalBeanXMLUrlByPossiblePath = originalBeanXMLUrlByPossiblePath(rebelSourcesByOriginalBeanXMLUrl);


      Set<URL> validUrls = new HashSet<URL>();

      while (foundResources.hasMoreElements()) {
        URL url = foundResources.nextElement();
        File f;

        if (isWeb && isBeansXmlPartOfWebInfLib(url)) {
          validUrls.add(url);
          continue;
        }
        // The lookup uses the absolute File, so it matches only when the resolved path equals a
        // key built from a rebel source directory; f is assigned here for reuse below.
        if (originalBeanXMLUrlByPossiblePath.get(f = ResourceUtils.getFile(url).getAbsoluteFile()) != null) {
          validUrls.add(url);

          // Maps the rebel source's beans.xml URL to the archive's original one.
          originalBeanXMLUrlByNewUrl.put(url, originalBeanXMLUrlByPossiblePath.get(f));
        } else if (!isWeb) {
          validUrls.add(url);
        }

      }

      // The HashSet removes duplicate URLs but does not keep the input order.
      return Collections.enumeration(validUrls);
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }
  }

  private static Map<File, URL> originalBeanXMLUrlByPossiblePath(Map<URL, RebelSource[]> rebelSourcesByOriginalBeanXMLUrl) {
    Map<File, URL> paths = new HashMap<File, URL>();
    for (Map.Entry<URL, RebelSource[]> entry : rebelSourcesByOriginalBeanXMLUrl.entrySet()) {
      if (entry.getValue() != null) {

        for (RebelSource rebelSource : entry.getValue()) {
          if (rebelSource.isDir() || rebelSource.isJar()) {
            // Only dir or jar sources give candidates; if two archives name the same directory,
            // the entry visited last wins.
            paths.put(new File(rebelSource.getDir(), "META-INF/beans.xml"), entry.getKey());
          }
        }
      }
    }
    return paths;
  }

  private static Map<URL, RebelSource[]> getRebelSourcesByOriginalBeanXMLUrl(Collection<URL> originalBeanXMLUrls, Collection<URL> rebelXMlUrls) {
    Map<URL, RebelSource[]> rebelSourcesByOriginalBeanXMLUrl = new HashMap<URL, RebelSource[]>();
    RebelXmlIntegration rebelXmlIntegration = RebelXmlIntegrationFactory.getInstance();
    for (URL originalBeanXMLUrl : originalBeanXMLUrls) {
      String path = originalBeanXMLUrl.getPath();
      // Strips the suffix, so "/w/WEB-INF/lib/a.jar!/META-INF/beans.xml" expects
      // "/w/WEB-INF/lib/a.jar!/rebel.xml"; a path shorter than the suffix throws.
      String baseUrl = path.substring(0, path.length() - "/META-INF/beans.xml".length());
      for (URL rebelXmlUrl : rebelXMlUrls) {
        if (rebelXmlUrl.getPath().equals(baseUrl + "/rebel.xml")) {

          RebelSource[] rebelSources = rebelXmlIntegration.getRebelClassPathSources(rebelXmlUrl);
          rebelSourcesByOriginalBeanXMLUrl.put(originalBeanXMLUrl, rebelSources);
        }
      }
    }
    return rebelSourcesByOriginalBeanXMLUrl;
  }

  private static Collection<URL> getWebInfLibUrlsAsCollection(Enumeration<URL> urls, boolean isWeb) {
    List<URL> libUrls = new ArrayList<URL>();
    while (urls.hasMoreElements()) {
      URL url = urls.nextElement();

      // Since && binds tighter, this keeps every URL outside web mode and only WEB-INF/lib URLs
      // inside it.
      if(isWeb && isBeansXmlPartOfWebInfLib(url) || !isWeb){
        libUrls.add(url);
      }
    }
    return libUrls;
  }

  private static boolean isBeansXmlPartOfWebInfLib(URL beansXmlUrl){
    // Matches the text anywhere in the path.
    return beansXmlUrl.getPath().contains("WEB-INF/lib/");
  }
}
