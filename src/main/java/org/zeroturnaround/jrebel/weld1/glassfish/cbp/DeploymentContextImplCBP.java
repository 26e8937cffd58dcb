/*
 * Rewrites the class's postDeployClean method so that each call named clear in it keeps two Weld
 * entries in the map it empties. When the method is absent, the class is left unchanged.
 */
package org.zeroturnaround.jrebel.weld1.glassfish.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DeploymentContextImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Imported packages let the source snippets compiled below use short names; java.util supplies
    // Map and HashMap.
    cp.importPackage("org.jboss.weld");
    cp.importPackage("org.glassfish.internal.data");
    
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("java.util");
    
    try {
      
      ctClass.getDeclaredMethod("postDeployClean").instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Matching is by method name only, so every clear call in postDeployClean is rewritten,
          // whatever its receiver.
          if ("clear".equals(m.getMethodName())) {
            // $0 is the receiver of the replaced call. For example, a map holding three keys
            // including WeldBootstrap ends up holding only WeldBootstrap. A null receiver is
            // skipped instead of failing.
            m.replace(
                "{" + 
                "  if ($0 != null) {" + 
                "    Map transientAppMetaData = $0;" + 
                "    Map temp = new HashMap();" + 
                "    if (transientAppMetaData.containsKey(\"org.glassfish.weld.WeldDeployment\")) {" + 
                "      temp.put(\"org.glassfish.weld.WeldDeployment\", transientAppMetaData.get(\"org.glassfish.weld.WeldDeployment\"));" + 
                "    }" + 
                "    if (transientAppMetaData.containsKey(\"org.glassfish.weld.WeldBootstrap\")) {" + 
                "      temp.put(\"org.glassfish.weld.WeldBootstrap\", transientAppMetaData.get(\"org.glassfish.weld.WeldBootstrap\"));" + 
                "    }" + 
                
                "    transientAppMetaData.clear();" + 
                "    transientAppMetaData.putAll(temp);" + 
                "  }" + 
                "}");
          }
        }
      });
    } catch (NotFoundException e) {
      return;
    }
  }

}
