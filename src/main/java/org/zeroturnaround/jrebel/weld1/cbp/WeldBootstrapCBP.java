/*
 * Rewrites a Weld bootstrap class with Javassist so that beans can be reloaded while the container
 * runs. process adds a reloader field, a synchronized set of bean classes and a logger. It then
 * gates event firing, records bean class hierarchies after deployBeans, and implements
 * JrWeldBootstrap with accessors and a redeployBeans method. It finally ties the reloader's
 * lifetime to startContainer and shutdown. The compiled snippets read target fields such as
 * deployment, beanDeployments and deploymentManager, so those members must exist in the processed
 * class.
 */
package org.zeroturnaround.jrebel.weld1.cbp;

import org.jboss.weld.JrWeldBootstrap;
import org.jboss.weld.bean.AbstractBean;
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
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld1.WeldReloader;

public class WeldBootstrapCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private final static Logger log = LoggerFactory.getLogger("Weld");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The imports apply to the whole pool and let the unqualified names in the source snippets
    // (Collection, Logger, BeanDeployment, Context, BeanManagerImpl and so on) resolve when
    // Javassist compiles them.
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("org.jboss.weld.bootstrap.spi");
    cp.importPackage("org.jboss.weld.context");
    cp.importPackage("org.jboss.weld.context.api");
    cp.importPackage("org.jboss.weld.context.beanstore");
    cp.importPackage("org.jboss.weld.manager");
    cp.importPackage("org.jboss.weld.bean");
    cp.importPackage("javax.enterprise.context");
    cp.importPackage("javax.enterprise.context.spi");
    cp.importPackage("org.jboss.weld.resources.spi");
    cp.importPackage("org.jboss.weld.environment.servlet.deployment");
    cp.importPackage("org.jboss.weld");

    // Volatile because one method sets and clears it while the wrapped fire calls read it; it is
    // created in startContainer and cleared in shutdown.
    ctClass.addField(CtField.make("private volatile " + WeldReloader.class.getName() + " _reloader;", ctClass));
    // A synchronized set of every class recorded after deployBeans; jrHasBeanClass and
    // getBeanClasses read it.
    ctClass.addField(CtField.make("private final Collection _beanClasses = Collections.synchronizedSet(new HashSet());", ctClass));
    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"Weld\");", ctClass));

    // These two patches run before implementJrWeldBootstrap because addRedeployBeansMethod copies
    // the already-edited deployBeans bytecode, so redeployBeans also gates fire calls and records
    // bean classes.
    patchEventFiringMethods(ctClass);

    patchDeployBeansMethod(ctClass);

    implementJrWeldBootstrap(cp, ctClass);

    // The null check makes a repeated startContainer reuse the existing reloader; $2 is the
    // method's second argument, and the reloader is registered in its services under its own
    // class.
    ctClass.getDeclaredMethod("startContainer").insertBefore(""
            + "if (_reloader == null) {"
            + "  _reloader = new " + WeldReloader.class.getName() + " (this);"
            + "  $2.getServices().add(_reloader.getClass(), _reloader);"
            + "}"
    );

    // Runs before the original shutdown body, so the reloader is destroyed and dropped before
    // shutdown's own, also patched, fire calls.
    ctClass.getDeclaredMethod("shutdown").insertBefore(""
            + "if (_reloader != null) {"
            + "  _reloader.destroy();"
            + "  _reloader = null;"
            + "}"
    );
  }

  private void patchEventFiringMethods(CtClass ctClass) throws NotFoundException, CannotCompileException {
    // Only these four methods get the fire gate; if one is absent, the error is logged and the
    // loop goes on with the rest.
    String[] methodNames = new String[]{"deployBeans", "startInitialization", "validateBeans", "shutdown"};
    for (String methodName : methodNames) {
      try {
        CtMethod method = ctClass.getDeclaredMethod(methodName);
        method.instrument(
                new ExprEditor() {
                  public void edit(MethodCall m)
                          throws CannotCompileException {
                    if (m.getMethodName().equals("fire")) {
                      // The original call runs through $proceed($$) when REFIRE_EVENTS is set or
                      // no reload is in progress; otherwise it is skipped and logged with the name
                      // of the class that declares the called fire method.
                      m.replace("if (_reloader.REFIRE_EVENTS || !" + WeldReloader.class.getName() + "#isReloading()) {"
                              + "  $_ = $proceed($$);"
                              + "} else {"
                              + "  jrLog.info(\"Not firing event of type " + m.getClassName() + " during reloading\");"
                              + "}");
                    }
                  }
                }
        );
      } catch (NotFoundException e) {
        log.error(null, e);
      }
    }
  }

  private void implementJrWeldBootstrap(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // The methods added below supply what the JrWeldBootstrap interface requires; most of them
    // just expose existing private fields or the added _beanClasses.
    ctClass.addInterface(cp.get(JrWeldBootstrap.class.getName()));

    ctClass.addMethod(CtNewMethod.make(""
            + "public Deployment jrGetDeployment() {"
            + "  return this.deployment;"
            + "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(""
            + "public Map getBeanDeployments() {"
            + "  return beanDeployments;"
            + "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(""
            + "public boolean jrHasBeanClass(Class c) {"
            + "  return _beanClasses.contains(c);"
            + "}", ctClass));

    ctClass.addMethod(
            CtMethod.make(""
                    + "public BeanManagerImpl getDeploymentManager() {"
                    + "  return deploymentManager;"
                    + "}", ctClass
            )
    );

    ctClass.addMethod(
            CtMethod.make(""
                    + "public Collection getBeanClasses() {"
                    + "  return _beanClasses;"
                    + "}", ctClass
            )
    );

    addJrGetContextsMethod(ctClass);

    addRedeployBeansMethod(cp, ctClass);
  }

  /**
   * getDeclaredField is only a probe: it throws NotFoundException when the class has no "contexts"
   * field, and that choice fixes which body jrGetContexts gets. Both bodies return a new HashSet
   * of Context objects.
   */
  private void addJrGetContextsMethod(CtClass ctClass) throws CannotCompileException {
    String methodBody;
    try {
      ctClass.getDeclaredField("contexts");
      methodBody = ""
              + "  Set result = new HashSet();"
              + "  for (Iterator iter = this.contexts.iterator(); iter.hasNext(); ) {"
              + "    ContextHolder contextHolder = (ContextHolder) iter.next();"
              + "    Context context = contextHolder.getContext();"
              + "    result.add(context);"
              + "  }"
              + "  return result;";
    } catch (NotFoundException e) {

      // No "contexts" field here; take the contexts from the deployment manager instead
      methodBody = ""
              + "  Set result = new HashSet();"
              + "  for (Iterator iter = deploymentManager.getContexts().values().iterator(); iter.hasNext(); ) {"
              + "    Context context = (Context) iter.next();"
              + "    result.add(context);"
              + "  }"
              + "  return result;";
    }

    ctClass.addMethod(CtNewMethod.make(
            "public Collection jrGetContexts() {"
                    + methodBody
                    + "}", ctClass));

  }

  /**
   * Builds redeployBeans(Set) as a copy of deployBeans. The copy is restricted to the given
   * deployments and finishes initialization itself.
   */
  private void addRedeployBeansMethod(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod original = ctClass.getDeclaredMethod("deployBeans");
    CtMethod copy = CtNewMethod.copy(original, ctClass, null);
    copy.setName("redeployBeans");
    // The Set is appended after any existing parameters, and the insertBefore below reads $1, so
    // it is the new Set only while deployBeans takes no parameters.
    copy.addParameter(cp.get("java.util.Set"));
    // A named local lets the replaced entrySet calls refer to the argument as toRedeploy.
    copy.addLocalVariable("toRedeploy", cp.get("java.util.Set"));

    ctClass.addMethod(copy);

    copy.insertBefore("{ toRedeploy = $1; }");

    copy.instrument(
            new ExprEditor() {
              public void edit(MethodCall m)
                      throws CannotCompileException {
                // Every entrySet call in the copied body is rewritten, not only calls on
                // beanDeployments, and its result is passed with toRedeploy through
                // WeldHelper.filterBeanDeploymentsEntrySet.
                if (m.getMethodName().equals("entrySet")) {
                  m.replace("$_ = " + WeldHelper.class.getName() + ".filterBeanDeploymentsEntrySet($proceed($$), toRedeploy);");
                }
              }
            }
    );

    // insertAfter code runs only when the body returns normally, so after an exception the
    // deployments are not marked and endInitialization is not called.
    copy.insertAfter("" +
            WeldHelper.class.getName() + ".markBdasAsProcessed(beanDeployments);" +
            "this.endInitialization();"
    );
  }

  /**
   * After deployBeans returns, this code walks the beans of every bean deployment's environment.
   * For each AbstractBean it adds the class hierarchy of its type to _beanClasses, while other
   * bean kinds are skipped. The contains check avoids recomputing a hierarchy whose leaf class is
   * already recorded. For example, two beans of the same type add the hierarchy once.
   * synchronized(this) keeps the walk atomic against other code locking the bootstrap.
   */
  private void patchDeployBeansMethod(CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.getDeclaredMethod("deployBeans").insertAfter(""
            + "{"
            + "  synchronized (this) {"
            + "    for (Iterator i = beanDeployments.values().iterator(); i.hasNext(); ) {"
            + "      BeanDeployment bd = (BeanDeployment) i.next();"
            + "      BeanDeployerEnvironment bde = bd.getBeanDeployer().getEnvironment();"
            + "      for (Iterator i2 = bde.getBeans().iterator(); i2.hasNext(); ) {"
            + "        Object bean = i2.next();"
            + "        if (bean instanceof " + AbstractBean.class.getName() + ") {"
            + "          Class c = ((" + AbstractBean.class.getName() + ")bean).getType();"
            + "          if (!_beanClasses.contains(c))"
            + "            _beanClasses.addAll(ClassReflectionUtil.getClassHierarchy(c));"
            + "        }"
            + "      }"
            + "    }"
            + "  }"
            + "}");
  }

}
