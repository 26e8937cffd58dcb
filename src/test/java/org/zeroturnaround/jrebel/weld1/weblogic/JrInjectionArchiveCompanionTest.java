/*
 * Checks a war's injection archive companion: a class file appearing in a watched directory raises
 * its rescan flag until reset, a companion made from a beans.xml URL alone watches the war holding
 * it, a rescan merges the callback's class names into the list without duplicates, and
 * isRescanning holds only while the callback runs, even when it throws.
 */
package org.zeroturnaround.jrebel.weld1.weblogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.stub.Host;

public class JrInjectionArchiveCompanionTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void rescanIsNeededOnceAClassIsAddedUntilReset() throws IOException {
    File classes = tmp.newFolder("classes");
    // The empty dir content gives rebel.xml no patterns, so any class file in the folder counts.
    JrInjectionArchiveCompanion companion = WLUtilsTest.warCompanion(tmp.newFolder("app.war"), classes, "");
    // This check runs with the folder still empty, so the flag staying false shows that a check
    // alone raises nothing.
    Host.checkFiles();
    assertFalse(companion.isRescanNeeded());
    new File(classes, "A.class").createNewFile();
    Host.checkFiles();
    assertTrue(companion.isRescanNeeded());
    companion.reset();
    assertFalse(companion.isRescanNeeded());
  }

  @Test
  public void withoutRebelSourcesTheArchiveOfItsBeansXmlIsWatched() throws IOException {
    File war = tmp.newFolder("plain.war");
    File beansXml = new File(war, "WEB-INF/beans.xml");
    beansXml.getParentFile().mkdirs();
    beansXml.createNewFile();
    JrInjectionArchiveCompanion companion = JrInjectionArchiveCompanion.createWarCompanion(beansXml.toURI().toURL(), null, null);
    assertFalse(companion.isRescanNeeded());
    // WEB-INF/classes is made only after the companion, so a class added in a directory new to the
    // war must still raise the flag.
    new File(war, "WEB-INF/classes").mkdir();
    new File(war, "WEB-INF/classes/A.class").createNewFile();
    Host.checkFiles();
    assertTrue(companion.isRescanNeeded());
  }

  @Test
  public void rescanAddsOnlyTheNamesTheListLacks() throws IOException {
    JrInjectionArchiveCompanion companion = WLUtilsTest.warCompanion(tmp.newFolder("app.war"), tmp.newFolder("classes"), "");
    // A Class counts by its name: from ["a.A"], java.lang.String is appended, a.A is skipped as
    // present and b.B is appended, in the callback's order.
    companion.setRescanCallback(() -> Arrays.asList(String.class, "a.A", "b.B"));
    List<String> classes = new ArrayList<String>(Arrays.asList("a.A"));
    companion.rescan(classes);
    assertEquals(Arrays.asList("a.A", "java.lang.String", "b.B"), classes);
  }

  @Test
  public void theThreadIsRescanningOnlyWhileTheCallbackRunsEvenIfItFails() throws IOException {
    final JrInjectionArchiveCompanion companion = WLUtilsTest.warCompanion(tmp.newFolder("app.war"), tmp.newFolder("classes"), "");
    final boolean[] inside = new boolean[1];
    companion.setRescanCallback(() -> {
      inside[0] = JrInjectionArchiveCompanion.isRescanning() && JrInjectionArchiveCompanion.getCompanion() == companion;
      throw new IllegalStateException("scan failed");
    });
    try {
      companion.rescan(new ArrayList<String>());
      fail();
    } catch (IllegalStateException expected) {
    }
    assertTrue(inside[0]);
    // The failed rescan leaves no companion active, and entering the monitor afterwards does not
    // mark the thread as rescanning.
    assertFalse(JrInjectionArchiveCompanion.isMonitorActive());
    companion.enterMonitor();
    try {
      assertFalse(JrInjectionArchiveCompanion.isRescanning());
    } finally {
      companion.exitMonitor();
    }
  }
}
