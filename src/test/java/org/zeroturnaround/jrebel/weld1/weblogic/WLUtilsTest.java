/*
 * Checks how WLUtils extends archive listings while a war companion is entered: classes from the
 * rebel.xml-mapped directory are appended, under WEB-INF/classes/ for the war and unprefixed for
 * lib jars and modules, minus pattern and property exclusions; with no companion active, the
 * listing comes back untouched.
 */
package org.zeroturnaround.jrebel.weld1.weblogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WLUtilsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private JrInjectionArchiveCompanion companion;

  /** A war whose WEB-INF/classes/rebel.xml maps its classes to the given directory. */
  static JrInjectionArchiveCompanion warCompanion(File war, File classes, String dirContent) throws IOException {
    // The dir content goes inside the dir element, as pattern children such as exclude.
    File xml = new File(war, "WEB-INF/classes/rebel.xml");
    xml.getParentFile().mkdirs();
    Files.write(xml.toPath(), ("<application><classpath><dir name=\"" + classes.getAbsolutePath() + "\">" + dirContent
        + "</dir></classpath></application>").getBytes("UTF-8"));
    // WEB-INF/lib has no rebel.xml: it adds no source
    File[] roots = { war, new File(war, "WEB-INF/lib") };
    // Without a beans.xml URL the companion is built from the roots' rebel sources alone.
    return JrInjectionArchiveCompanion.createWarCompanion(null, WLUtils.getRebelSources(roots), null);
  }

  @Before
  public void setUp() throws IOException {
    File classes = tmp.newFolder("classes");
    for (String name : new String[] { "a/A.class", "a/B.class", "x/X.class" }) {
      new File(classes, name).getParentFile().mkdirs();
      new File(classes, name).createNewFile();
    }
    companion = warCompanion(tmp.newFolder("app.war"), classes, "<exclude name=\"x/**\"/>");
  }

  private static Iterator<ZipEntry> entries(String... names) {
    List<ZipEntry> list = new ArrayList<ZipEntry>();
    for (String name : names) {
      list.add(new ZipEntry(name));
    }
    return list.iterator();
  }

  /** The names of the entries the call gives with the war's companion active, sorted, so a duplicate shows. */
  private List<String> namesInMonitor(Callable<Iterator<ZipEntry>> call) throws Exception {
    List<String> names = new ArrayList<String>();
    // Entering makes this companion the one WLUtils appends from; exiting in finally leaves none
    // active for the next test even if the call throws.
    companion.enterMonitor();
    try {
      for (Iterator<ZipEntry> it = call.call(); it.hasNext();) {
        names.add(it.next().getName());
      }
    } finally {
      companion.exitMonitor();
    }
    // The expected lists in the tests are therefore in sorted order, whatever order WLUtils
    // appends in.
    Collections.sort(names);
    return names;
  }

  /**
   * From web.xml and WEB-INF/classes/a/A.class the result gains the a/ entry and a/B.class, keeps
   * A.class once and leaves out x/X.class.
   */
  @Test
  public void webInfClassesGainTheRebelClassesOnceAndNotTheExcluded() throws Exception {
    // a listing need not be sorted: here a name past the rebel ones comes first
    assertEquals(Arrays.asList("WEB-INF/classes/a/", "WEB-INF/classes/a/A.class", "WEB-INF/classes/a/B.class", "WEB-INF/web.xml"),
        namesInMonitor(() -> WLUtils.appendRebelWebInfClasses(entries("WEB-INF/web.xml", "WEB-INF/classes/a/A.class"))));
  }

  @Test
  public void libJarStreamsAndModulesGainTheRebelClassesUnprefixed() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ZipOutputStream zip = new ZipOutputStream(bytes);
    zip.putNextEntry(new ZipEntry("META-INF/beans.xml"));
    // Closing finishes the archive so the bytes read back as a zip with its one entry.
    zip.close();
    List<String> expected = Arrays.asList("META-INF/beans.xml", "a/", "a/A.class", "a/B.class");
    assertEquals(expected, namesInMonitor(() -> WLUtils.appendRebelWebInfLibClasses(new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray())))));
    assertEquals(expected, namesInMonitor(() -> WLUtils.appendRebelClasses(entries("META-INF/beans.xml"))));
  }

  @Test
  public void classesExcludedByConfigurationAreLeftOut() throws Exception {
    // The property takes a dotted class name, dropping a/B.class beside the pattern-excluded
    // x/X.class; clearing it in finally spares other tests.
    System.setProperty("rebel.excluded_classes", "a.B");
    try {
      assertEquals(Arrays.asList("a/", "a/A.class"), namesInMonitor(() -> WLUtils.appendRebelClasses(entries())));
    } finally {
      System.clearProperty("rebel.excluded_classes");
    }
  }

  @Test
  public void withoutAnActiveCompanionTheEntriesStayAsTheyAre() {
    // No monitor was entered here, so the very same iterator object is expected back.
    Iterator<ZipEntry> original = entries("a/A.class");
    assertSame(original, WLUtils.appendRebelWebInfClasses(original));
  }
}
