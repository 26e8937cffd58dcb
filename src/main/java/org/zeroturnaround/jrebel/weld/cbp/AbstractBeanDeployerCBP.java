/*
 * Rewrites the Weld bean deployer so that a redeploy during reloading reuses existing beans and
 * deploys only the beans of changed classes. createObserverMethod has its bean argument swapped
 * for an earlier bean before its body runs. createManagedBean looks up an existing bean before it
 * builds a new one. deploy reads the changed class names once on entry, filters each getBeans
 * result against them, and is then wrapped so it is timed while reloading. The first two edits are
 * skipped with a warning when their method is absent; a missing deploy aborts processing with the
 * exception.
 */
package org.zeroturnaround.jrebel.weld.cbp;

import java.util.Set;

import org.jboss.weld.bootstrap.WeldHelper;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld.WeldReloadHelper;
import org.zeroturnaround.jrebel.weld.WeldReloader;

public class AbstractBeanDeployerCBP
	extends JavassistClassBytecodeProcessor
{
    private static final Logger log = LoggerFactory.getLogger("Weld");
	
	@Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception
    {
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("java.util");
        cp.importPackage("org.jboss.weld.bean");
        
        String methodName;
        
        {
            // jrLog
            ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"Weld\");", ctClass));
        }
        
        {
            methodName = "createObserverMethod";
            try {
                CtMethod createObserverMethod = ctClass.getDeclaredMethod(methodName);
                // Overwrites the first parameter at method entry, so the rest of the body works on
                // whatever WeldHelper.getOldBean returns for it from the environment's current
                // beans.
                createObserverMethod.insertBefore(
                    "$1 = " + WeldHelper.class.getName() + ".getOldBean($1, getEnvironment().getBeans());");
            } catch (NotFoundException e) {
                log.warn("Method " + methodName + " not found: " + e.getClass().getName() + ": " + e.getMessage());
            }
        }
        

        {
            methodName = "createManagedBean";
            try {
                CtMethod createManagedBean = ctClass.getDeclaredMethod(methodName);
                createManagedBean.instrument(new ExprEditor() {
                    public void edit(MethodCall m) throws CannotCompileException
                    {
                        // Only calls named "of" are replaced: when getExistingBean finds a bean
                        // for the first argument, that bean becomes the call's result, and the
                        // original call runs only when the lookup gives null.
                        if ("of".equals(m.getMethodName())) {
                            m.replace("$_ = " + WeldHelper.class.getName() + 
                                    ".getExistingBean($1, getEnvironment().getBeans());" +
                                    "if ($_ == null) {" +
                                    "  $_ = $proceed($$);" +
                                    "}");
                        }
                    }
                });
            } catch (NotFoundException e) {
                log.warn("Method " + methodName + " not found: " + e.getClass().getName() + ": " + e.getMessage());
            }
        }
        
        {
            methodName = "deploy";
            CtMethod deploy = ctClass.getDeclaredMethod(methodName);
            // The local is declared on the method so the getBeans replacement below can read it;
            // it is filled once on entry, so every getBeans call in one deploy run filters against
            // the same set of names.
            deploy.addLocalVariable("namesOfChangedClasses", cp.get(Set.class.getName()));
            deploy.insertBefore("namesOfChangedClasses = " + WeldReloadHelper.class.getName() + "#getChangedClasses();");
            deploy.instrument(new ExprEditor() {
                public void edit(MethodCall m) throws CannotCompileException
                {
                    if ("getBeans".equals(m.getMethodName())) {
                        // While reloading, a bean is kept when its bean class is null or its class
                        // name is in namesOfChangedClasses. For example, with changed names {A}, a
                        // bean of class A and a bean with no class survive, and a bean of class B
                        // is dropped. Outside reloading the set passes through unchanged.
                        m.replace(
                          "{" +
                          "  Set beans = $proceed($$);" +
                          "  if (" + WeldReloader.class.getName() + "#isReloading()) {" + 
                          "    Set filtered = new HashSet();" +
                          "    for (Iterator it = beans.iterator(); it.hasNext(); ) {" +
                          "       RIBean bean = (RIBean) it.next();" +
                          "      if (bean.getBeanClass() == null || namesOfChangedClasses.contains(bean.getBeanClass().getName())) {" +
                          "        filtered.add(bean);" +
                          "      }" +
                          "    }" +
                          "    $_ = filtered;" +
                          "  }" +
                          "  else {" +
                          "    $_ = beans;" +
                          "  }" +
                          "}"
                          );
                    }
                }
            });
            
            // instrument with stop watch
            wrapDeployInStopWatch(ctClass, deploy);
        }
    }

	/**
	 * Moves the current deploy body into a new method whose name has a "__" prefix, then gives
	 * deploy a body that calls it with the same arguments. A stop watch is created on the added
	 * jrLog field only while reloading, and the finally block stops it even when the copied method
	 * throws.
	 */
	private void wrapDeployInStopWatch(CtClass ctClass, CtMethod deploy)
        throws CannotCompileException
    {
        CtMethod deployOriginal = CtNewMethod.copy(deploy, "__" + deploy.getName(), ctClass, null);
        ctClass.addMethod(deployOriginal);
        
        deploy.setBody("{" +
                "  StopWatch sw = null;" +
                "  if (" +  WeldReloader.class.getName() + "#isReloading()) {" +
                "    sw = jrLog.createStopWatch(\"AbstractBeanDeployer#deploy\");" +
                "  }" +
                "  try {" +
                "     return __" + deploy.getName() + "($$);" +
                "  }" +
                "  finally {" +
                "    if (sw != null) sw.stop();" +
                "  }" +
                "}");
    }
}
