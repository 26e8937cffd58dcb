package org.zeroturnaround.jrebel.weld1;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Compiles Java sources that a test writes into a class directory, against the test's class path.
 */
public class Sources {

  /**
   * Compiles the given sources (each a whole compilation unit) into outDir. The file of a class is
   * replaced, and its last-modified time moved forward, so a changed class is seen as changed.
   */
  public static void compile(File outDir, String... sources) throws IOException {
    File srcDir = Files.createTempDirectory("src").toFile();
    // outDir is on the class path, so new sources can refer to classes compiled earlier.
    List<String> args = new ArrayList<String>(Arrays.asList("-nowarn", "--release", "8", "-d", outDir.getPath(),
        "-cp", System.getProperty("java.class.path") + File.pathSeparator + outDir.getPath()));
    for (String source : sources) {
      // Reads the package from a leading package declaration. The default package gives an empty
      // string. The file is placed under the package path.
      String pkg = source.matches("(?s)\\s*package\\s+([\\w.]+).*") ? source.replaceFirst("(?s)\\s*package\\s+([\\w.]+).*", "$1") : "";
      // The file is named after the word that follows the first class, interface, @interface or
      // enum keyword.
      String name = source.replaceFirst("(?s).*?(?:class|interface|@interface|enum)\\s+(\\w+).*", "$1");
      File file = new File(srcDir, (pkg.isEmpty() ? "" : pkg.replace('.', '/') + "/") + name + ".java");
      file.getParentFile().mkdirs();
      Writer w = new FileWriter(file);
      w.write(source);
      w.close();
      args.add(file.getPath());
    }
    outDir.mkdirs();
    long before = System.currentTimeMillis();
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    if (javac.run(null, null, null, args.toArray(new String[0])) != 0) {
      throw new IllegalStateException("compilation failed");
    }
    // Sets every file written by this run 2000 ms past the start. For example, a start of 10000
    // gives 12000, so a file rewritten within the file system's timestamp granularity still looks
    // newer.
    touch(outDir, before + 2000);
  }

  private static void touch(File dir, long time) {
    File[] files = dir.listFiles();
    // listFiles gives null for a missing or unreadable directory, which is treated as empty.
    for (File f : files == null ? new File[0] : files) {
      if (f.isDirectory()) {
        touch(f, time);
      } else if (f.lastModified() >= time - 2000) {
        f.setLastModified(time);
      }
    }
  }
}
