/*
 * Rewrites the deploy method of the processed class so that each beans.xml lookup also picks up
 * matching files from the rebel.xml source directories mapped onto the same resource root. A
 * Javassist editor splices a call to scan after every getChild and getBeansXmlFile call in deploy,
 * passing deploy's local named existing as the set to fill. scan then adds one URL to that set for
 * each matching file it finds.
 */
package org.zeroturnaround.jrebel.weld.jboss.cbp;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegration;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ExternalBeanArchiveProcessorCBP extends JavassistClassBytecodeProcessor
{
  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    
    // Lets the injected catch block use Logger and LoggerFactory without package names.
    cp.importPackage("org.zeroturnaround.javarebel");
    // After each beans.xml lookup in deploy(), also collect matching files from the rebel.xml classpath sources
    ctClass.getDeclaredMethod("deploy").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {

        if ("getChild".equals(m.getMethodName())) {
          // $_ = $proceed($$) keeps the original call and its return value; $0 is the call's
          // target and $1 its first argument, so scan receives the target's URL and the requested
          // child path.
          m.replace(new StringBuilder()
              .append("$_ = $proceed($$);")
              .append(ExternalBeanArchiveProcessorCBP.class.getName()).append(".scan(")
              .append("existing, ")
              .append("$0.toURL(), ")
              .append("$1")
              .append(");")
              .append("")
              .toString());
        } else if ("getBeansXmlFile".equals(m.getMethodName())) {
          // An IllegalArgumentException from this chain is logged as the file not being a child of
          // the root, so deploy carries on.
          m.replace(new StringBuilder()
              .append("$_ = $proceed($$);")
              .append("try{  ")
              .append(ExternalBeanArchiveProcessorCBP.class.getName()).append(".scan(")
              .append("existing, ")
              .append("    $0.getResourceRoot().getRoot().toURL(), ")
              .append("    $0.getBeansXmlFile().getPathNameRelativeTo($0.getResourceRoot().getRoot())")
              .append(");")
              .append("} catch (java.lang.IllegalArgumentException e) {")
              .append("  Logger log = LoggerFactory.getLogger(\"Weld\");")
              .append("  log.info(\"{} is not a child of {}\", $0.getBeansXmlFile(), $0.getResourceRoot().getRoot());")
              .append("}")
              .append("")
              .toString());
        }
      }
    });
  }
  
  /**
   * Adds to result rather than returning a set; because result is a Set, a URL that is already
   * present is not added twice.
   */
  public static void scan(Set<URL> result, URL resourceRootUrl, String file) {
    Logger log = LoggerFactory.getLogger("Weld");
    log.info("Scanning {} for duplicate versions of {}", resourceRootUrl, file);
    RebelXmlIntegration rebelXmlIntegration = RebelXmlIntegrationFactory.getInstance();
    RebelSource[] rebelSources = rebelXmlIntegration.getRebelClassPathSources(resourceRootUrl);
    // A null result means no rebel.xml sources cover this root, so nothing is added.
    if (rebelSources != null) {
      for (int i = 0; i < rebelSources.length; i++) {
        log.info("Rebel path: {}", rebelSources[i].getFile());
        // For example, source directory /ws/app/classes with file META-INF/beans.xml gives
        // /ws/app/classes/META-INF/beans.xml.
        File f = new File(rebelSources[i].getFile(), file);
        if (f.exists()) {
          log.info("Adding {} as dupplicate {}", f, file);
          try {
            result.add(f.toURL());
          } catch (MalformedURLException e) {
            // A malformed URL only skips this source; the loop continues with the next one.
            log.error(e);
          }
        }
      }
    } else {
      log.info("Rebel classpath sources not found in resource root: {}", resourceRootUrl);
    }
  }
}
