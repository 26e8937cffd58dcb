// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegration;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Maps a class-path root to directories through a rebel.xml at that root (for a directory also
 * WEB-INF/classes/rebel.xml; for a jar or war the entry of that name):
 * <pre>
 * &lt;application&gt;
 *   &lt;classpath&gt;&lt;dir name="/abs/classes"&gt;&lt;exclude name="com/x/**"/&gt;&lt;/dir&gt;&lt;/classpath&gt;
 *   &lt;web&gt;&lt;dir name="/abs/webapp"/&gt;&lt;/web&gt;
 * &lt;/application&gt;
 * </pre>
 * A dir or jar element takes include and exclude children (ant patterns); a relative name is
 * resolved against the directory of the rebel.xml file.
 */
public class HostRebelXml implements RebelXmlIntegration {
    public static final HostRebelXml INSTANCE = new HostRebelXml();

    private static final String[] LOCATIONS = { "rebel.xml", "WEB-INF/classes/rebel.xml" };

    public RebelSource[] getRebelClassPathSources(URL root) {
        return sources(root, "classpath");
    }

    public RebelSource[] getRebelClassPathSources(File root) {
        return sources(root, "classpath");
    }

    public RebelSource[] getRebelWebSources(URL root) {
        return sources(root, "web");
    }

    public RebelSource[] getRebelWebSources(File root) {
        return sources(root, "web");
    }

    private RebelSource[] sources(File root, String section) {
        try {
            if (root == null) {
                return null;
            }
            if (root.isFile() && root.getName().equals("rebel.xml")) {
                return parse(new java.io.FileInputStream(root), root.getParentFile(), section);
            }
            if (root.isDirectory()) {
                for (String location : LOCATIONS) {
                    File xml = new File(root, location);
                    if (xml.isFile()) {
                        return parse(new java.io.FileInputStream(xml), xml.getParentFile(), section);
                    }
                }
            } else if (root.isFile()) {
                ZipFile zip = new ZipFile(root);
                try {
                    for (String location : LOCATIONS) {
                        ZipEntry entry = zip.getEntry(location);
                        if (entry != null) {
                            return parse(zip.getInputStream(entry), null, section);
                        }
                    }
                } finally {
                    zip.close();
                }
            }
        } catch (Exception e) {
            LoggerFactory.getInstance().error("Could not read rebel.xml of " + root, e);
        }
        return null;
    }

    private RebelSource[] sources(URL root, String section) {
        if (root == null) {
            return null;
        }
        if ("file".equals(root.getProtocol())) {
            return sources(ResourceUtils.getFile(root), section);
        }
        String s = root.toString();
        try {
            URL xml;
            if (s.endsWith("rebel.xml")) {
                xml = root;
            } else if (s.endsWith("/")) {
                xml = new URL(s + "rebel.xml");
            } else if (ResourceUtils.isJarURL(root)) {
                int sep = s.indexOf("!/");
                xml = new URL((sep < 0 ? s + "!/" : s.substring(0, sep + 2)) + "rebel.xml");
            } else {
                return null;
            }
            InputStream in;
            try {
                in = xml.openStream();
            } catch (IOException e) {
                return null;
            }
            File base = "file".equals(xml.getProtocol()) ? ResourceUtils.getFile(xml).getParentFile() : null;
            return parse(in, base, section);
        } catch (Exception e) {
            LoggerFactory.getInstance().error("Could not read rebel.xml of " + root, e);
            return null;
        }
    }

    private static RebelSource[] parse(InputStream in, File base, String section) throws Exception {
        Element doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } finally {
            in.close();
        }
        NodeList sections = doc.getElementsByTagName(section);
        if (sections.getLength() == 0) {
            return null;
        }
        List<RebelSource> result = new ArrayList<RebelSource>();
        NodeList all = ((Element) sections.item(0)).getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (e.getTagName().equals("dir") || e.getTagName().equals("jar")) {
                File f = new File(e.getAttribute("name"));
                if (!f.isAbsolute() && base != null) {
                    f = new File(base, e.getAttribute("name"));
                }
                result.add(new RebelSource(f, patterns(e, "include"), patterns(e, "exclude")));
            }
        }
        return result.toArray(new RebelSource[result.size()]);
    }

    private static List<String> patterns(Element e, String tag) {
        List<String> result = new ArrayList<String>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                result.add(((Element) n).getAttribute("name"));
            }
        }
        return result;
    }
}
