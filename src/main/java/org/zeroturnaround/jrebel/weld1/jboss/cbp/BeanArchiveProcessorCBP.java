/*
 * Rewrites the class's deploy method so that deploying a unit again reuses the bean deployment
 * archives already attached to it. A local variable added to deploy is set right after the first
 * getDeploymentUnit call to the archives already attached to that unit. Each new
 * BeanDeploymentArchiveImpl, whether constructed directly or returned by
 * createBeanDeploymentArchive, is matched by id against those archives. On a match, its bean class
 * names are merged into the old archive, which takes its place. Archives implementing
 * JrJbossBeanDeploymentArchive are also given their resource root, beans.xml file and deployment
 * unit, then rescanned.
 */
package org.zeroturnaround.jrebel.weld1.jboss.cbp;

import org.jboss.weld.bootstrap.JrJbossBeanDeploymentArchive;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class BeanArchiveProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * A source fragment spliced into generated code, not a logger; it resolves through the
   * org.zeroturnaround.javarebel import registered on the pool.
   */
  private static final String JR_LOG = "LoggerFactory.getLogger(\"Weld\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports must be registered before instrument compiles the snippets, which use short
    // names such as Iterator, BeanDeploymentArchiveImpl and WeldAttachments.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.weld");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("org.jboss.as.weld.deployment");
    cp.importPackage("java.net");
    cp.importPackage("java.util");

    ctClass.getDeclaredMethod("deploy").addLocalVariable("__oldBdas", cp.get("java.util.Set"));

    ctClass.getDeclaredMethod("deploy").instrument(new ExprEditor() {
      // Only the first getDeploymentUnit call in deploy is hooked, so later calls cannot overwrite
      // __oldBdas.
      boolean first = true;

      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        // If several old archives share the new id, the last match in iteration order wins.
        if (e.getClassName().equals("org.jboss.as.weld.deployment.BeanDeploymentArchiveImpl")) {
          e.replace("$_ = $proceed($$);" +
                    "if (__oldBdas != null) {" +
                    "  for (Iterator itOld = __oldBdas.iterator();itOld.hasNext();) {" +
                    "    BeanDeploymentArchiveImpl old = (BeanDeploymentArchiveImpl)itOld.next();" +
                    "    if (old.getId().equals($_.getId())) {" +
                    "      for (Iterator it = $_.getBeanClasses().iterator();it.hasNext();){" +
                    "        old.addBeanClass((String)it.next());" +
                    "      }" +
                    "      $_ = old;" +
                    "    }" +
                    "  }" +
                    "}");
        }
      }

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // The merged archive gets its resource root and beans.xml from the call's second argument
        // and the deploy local deploymentUnit. __rescan runs last because it scans from those
        // values. Results of any other type only log a warning and are returned unchanged.
        if (m.getMethodName().equals("createBeanDeploymentArchive")) {
          m.replace("BeanDeploymentArchiveImpl bda = $proceed($$);" +
              "BeanArchiveMetadata metadata = $2;" +
              "if (bda instanceof " + JrJbossBeanDeploymentArchive.class.getName() + ") {" +
              "  if (__oldBdas != null) {" +
              "    for (Iterator itOld = __oldBdas.iterator();itOld.hasNext();) {" +
              "      BeanDeploymentArchiveImpl old = (BeanDeploymentArchiveImpl)itOld.next();" +
              "      if (old.getId().equals(bda.getId())) {" +
              "        for (Iterator it = bda.getBeanClasses().iterator();it.hasNext();){" +
              "          old.addBeanClass((String)it.next());" +
              "        }" +
              "        bda = old;" +
              "      }" +
              "    }" +
              "  }" +
              "  JrJbossBeanDeploymentArchive jrBda = (JrJbossBeanDeploymentArchive) bda;" +
              "  org.jboss.vfs.VirtualFile resourceRoot = metadata.getResourceRoot().getRoot();" +
              "  jrBda.jrSetResourceRoot(resourceRoot);" +
              "  org.jboss.vfs.VirtualFile beansXmlFile = metadata.getBeansXmlFile();" +
              "  jrBda.jrSetBeansXmlFile(beansXmlFile);" +
              "  jrBda.jrSetDeploymentUnit(deploymentUnit);" +
              "  jrBda.__rescan();" +
              "} else {" +
              JR_LOG + ".warn(\"Bean deployment archive is not instance of " +
              JrJbossBeanDeploymentArchive.class.getName() + ": {}\", bda.getClass().getName());" +
              "}" +
              "$_ = bda;");
        } else if (first && m.getMethodName().equals("getDeploymentUnit")) {
          first = false;
          StringBuilder sb = new StringBuilder();
          sb.append("$_ = $proceed($$);");
          // On a first deployment no module is attached, so __oldBdas stays null and the merging
          // above is skipped.
          sb.append("BeanDeploymentModule m = (BeanDeploymentModule)$_.getAttachment(");
          sb.append("WeldAttachments" + ".BEAN_DEPLOYMENT_MODULE);");
          sb.append("if (m != null) __oldBdas = m.getBeanDeploymentArchives();else __oldBdas = null;");
          m.replace(sb.toString());
        }
      }
    });
  }
}
