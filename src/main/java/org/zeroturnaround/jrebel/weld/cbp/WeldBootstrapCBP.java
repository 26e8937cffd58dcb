/*
 * Rewrites the bytecode of Weld's bootstrap class with Javassist so that Weld can redeploy beans
 * and reinject managed beans while it runs. process adds three fields: a WeldReloader, a
 * synchronized set of bean classes, and a logger. It then guards event firing, records bean
 * classes after deployBeans, and adds the JrWeldBootstrap methods. Finally it makes startContainer
 * create the reloader and makes getManager notify it before each call. The added jrRescan drives a
 * reload: it rescans archives, refreshes beans.xml and name caches, then runs jrDeployBeans, a
 * filtered copy of deployBeans, and endInitialization.
 */
package org.zeroturnaround.jrebel.weld.cbp;

import java.util.Collection;

import org.jboss.weld.JrManagedBean;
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
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld.WeldReloader;

public class WeldBootstrapCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Weld");
  
  /**
   * The order of steps matters because Javassist compiles each source snippet against the class as
   * it stands at that moment. The fields must exist before any snippet that reads _reloader,
   * _beanClasses or jrLog. The patches to deployBeans must come before implementJrWeldBootstrap
   * copies that method. startContainer creates the reloader only while it is null, so repeated
   * starts keep one instance. getManager skips beforeRequest until startContainer has run.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws Exception {

    // These imports let the injected source snippets use short names such as Set, ContextHolder,
    // BeanDeployment, MonitorUtil and SessionScoped; without them the snippets would not compile.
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

    // Add field
    ctClass.addField(CtField.make("private "+WeldReloader.class.getName()+" _reloader;", ctClass));
    // Initialized to a synchronized HashSet, so calls to jrHasBeanClass can read it while the
    // patched deployBeans adds to it.
    ctClass.addField(new CtField(cp.get(Collection.class.getName()), "_beanClasses", ctClass), "Collections.synchronizedSet(new HashSet());");

    ctClass.addField(CtField.make("private Logger jrLog = LoggerFactory.getLogger(\"Weld\");", ctClass));

    // Runs before the copy in addJrDeployBeansMethod, so jrDeployBeans inherits the guarded fire
    // calls along with the bean-class recording added by patchDeployBeansMethod.
    patchEventFiringMethods(ctClass);

    patchDeployBeansMethod(ctClass);

    implementJrWeldBootstrap(cp, ctClass);

    // Patch start-up method
    ctClass.getDeclaredMethod("startContainer").insertBefore(
        "if (_reloader == null) {"+
        "  _reloader = new "+WeldReloader.class.getName()+" (this);"+
        "}");
    
    // Patch getManager()
    ctClass.getDeclaredMethod("getManager").insertBefore(
            "if (_reloader != null) {"+
            "  _reloader.beforeRequest();"+
            "}");
  }

  /**
   * Wraps every call to a method named fire inside the four listed methods. The original call runs
   * when WeldReloader.REFIRE_EVENTS is set or when the BEFORE_REQUEST monitor is not active.
   * Otherwise the call is skipped and an info line is logged.
   */
  private void patchEventFiringMethods(CtClass ctClass) throws NotFoundException, CannotCompileException {
    String[] methodNames = new String[] { "deployBeans", "startInitialization", "validateBeans", "shutdown" };
    
    for (String methodName : methodNames) {
    // A missing method is only logged, and the loop carries on patching the other names in the
    // list.
    try {
      CtMethod method = ctClass.getDeclaredMethod(methodName);
      method.instrument(new ExprEditor() {
        public void edit(MethodCall m)
               throws CannotCompileException
        {
          if (m.getMethodName().equals("fire")) {
            m.replace(
              "if (_reloader.REFIRE_EVENTS || !MonitorUtil.isActive(_reloader.BEFORE_REQUEST_MONITOR_ID)) {"+
              "  $_ = $proceed($$);"+
              "} else {"+
              "  jrLog.info(\"Not firing event of type "+m.getClassName()+" during reloading\");"+
              "}");
          }
        }
      });
    } catch (NotFoundException e) {
    log.error(null, e);
    }
    }
  }

  private void implementJrWeldBootstrap(ClassPool cp, CtClass ctClass)
      throws NotFoundException, CannotCompileException {
    // Each method that JrWeldBootstrap expects is added by the helper calls below, since the
    // target class does not declare them itself.
    ctClass.addInterface(cp.get(JrWeldBootstrap.class.getName()));
    
    addJrGetContextsMethod(ctClass);
    addJrGetDeploymentMethod(ctClass);
    addJrDeployBeansMethod(ctClass);
    addJrRescanMethod(ctClass);
    addJrReinitializeMethod(ctClass);
    addJrHasBeanClassMethod(ctClass);
  }

  private void addJrGetContextsMethod(CtClass ctClass)
      throws CannotCompileException {

    // The body is chosen by field layout. If the class has a contexts field, each ContextHolder in
    // it is unwrapped to its Context. If it does not, the values of
    // deploymentManager.getContexts() are collected instead. Either way the caller gets a new
    // HashSet.
    String methodBody;
    try {
      ctClass.getDeclaredField("contexts");
      methodBody = "" +
        "  Set result = new HashSet();\n" +
        "  for (Iterator iter = this.contexts.iterator(); iter.hasNext(); ) {\n" +
        "    ContextHolder contextHolder = (ContextHolder) iter.next();\n" +
        "    Context context = contextHolder.getContext();\n" +
        "    result.add(context);\n" +
        "  }\n" +
        "  return result;";
    } catch (NotFoundException e) {
      methodBody = "" +
        "  Set result = new HashSet();\n" +
        "  for (Iterator iter = deploymentManager.getContexts().values().iterator(); iter.hasNext(); ) {\n" +
        "    Context context = (Context) iter.next();\n" +
        "    result.add(context);\n" +
        "  }\n" +
        "  return result;";
    }
    
    // Method jrGetContexts
    ctClass.addMethod(CtNewMethod.make(
      "public Collection jrGetContexts() {" +
      methodBody +
      "}", ctClass));
  }

  /**
   * Exposes the bootstrap's deployment field so that JrWeldBootstrap callers can reach it.
   */
  private void addJrGetDeploymentMethod(CtClass ctClass) throws CannotCompileException {
    // Method jrGetDeployment
    ctClass.addMethod(CtNewMethod.make(
      "public Deployment jrGetDeployment() {"+
      "  return this.deployment;"+
      "}", ctClass));
  }

  private void addJrDeployBeansMethod(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Method jrDeployBeans
    CtMethod original = ctClass.getDeclaredMethod("deployBeans");
    // The copy is taken after deployBeans was patched. It therefore already holds the guarded fire
    // calls and the _beanClasses update, and the original deployBeans keeps its own body
    // unchanged.
    CtMethod copy = CtNewMethod.copy(original, ctClass, null);
    copy.setName("jrDeployBeans");
    ctClass.addMethod(copy);
    
    // Filter BDAs for which we have already finished processing
    copy.instrument(new ExprEditor() {
      public void edit(MethodCall m)
             throws CannotCompileException
      {
        // Every entrySet call in the copy goes through WeldHelper.filterBeanDeploymentsEntrySet.
        // The insertAfter below then passes beanDeployments to markBdasAsProcessed, so the next
        // jrDeployBeans works from the filtered set again.
        if (m.getMethodName().equals("entrySet")) {
          m.replace(
            "$_ = " + WeldHelper.class.getName() + ".filterBeanDeploymentsEntrySet($proceed($$));");
        }
      }
    });
    
    // Mark all BDAs as processed
    copy.insertAfter(
      WeldHelper.class.getName() + ".markBdasAsProcessed(beanDeployments);");
  }

  /**
   * __scan walks archives depth first. It rescans each rescannable archive and adds it to
   * neededRescanning. processeBdas acts as a visited set, so a child that was already seen,
   * including one reached through a cycle, is skipped. A child that is not a
   * JrBeanDeploymentArchive is logged and not descended into.
   */
  private void addJrRescanMethod(CtClass ctClass) throws CannotCompileException {
    // Helper method __scan for processing BDA recursively
    ctClass.addMethod(CtNewMethod.make(
      "private void __scan(JrBeanDeploymentArchive bda, Set processeBdas, Set neededRescanning) {\n"+
      "  if (bda.__isRescannable()) {\n"+
      "    bda.__rescan();\n"+
      "    neededRescanning.add(bda);\n"+
      "  }\n"+
      "  processeBdas.add(bda);\n"+
      "  for (Iterator iter = bda.getBeanDeploymentArchives().iterator(); iter.hasNext(); ) {\n"+
      "    BeanDeploymentArchive deploymentArchive = (BeanDeploymentArchive) iter.next();\n"+
      "    if (processeBdas.contains(deploymentArchive)) {\n"+
      "      continue;\n"+
      "    }\n"+
      "    if (deploymentArchive instanceof JrBeanDeploymentArchive) {\n"+
      "      JrBeanDeploymentArchive jrDeploymentArchive = (JrBeanDeploymentArchive) deploymentArchive;\n"+
      "      this.__scan(jrDeploymentArchive, processeBdas, neededRescanning);\n"+
      "    } else {\n"+
      "      jrLog.warn(\"Deployment archive does not support rescanning: {}\", deploymentArchive.getClass().getName());\n"+
      "      continue;\n"+
      "    }\n"+
      "  }\n"+
      "}", ctClass));

    // Method jrRescan
    ctClass.addMethod(CtNewMethod.make(
      "public void jrRescan() {\n"+
      "  jrLog.trace(\"Starting jrRescan\");\n"+
      "  if (!org.jboss.weld.Container.available()) {\n"+
      "    jrLog.info(\"Container is not available, avoiding rescan\");\n"+
      "    return;\n"+
      "  }\n"+
      "  Set processeBdas = new HashSet();" +
      "  Set neededRescanning = new HashSet();" +
      "  Collection beanDeploymentArchives = "+ WeldReloader.class.getName() +".getBeanDeploymentArchives(deployment);"+
      // Rescan all BDAs
      "  for (Iterator iter = beanDeploymentArchives.iterator(); iter.hasNext(); ) {" +
      "    BeanDeploymentArchive deploymentArchive = (BeanDeploymentArchive) iter.next();" +
      "    if (deploymentArchive instanceof JrBeanDeploymentArchive) {" +
      "      JrBeanDeploymentArchive jrDeploymentArchive = (JrBeanDeploymentArchive) deploymentArchive;" +
      "      this.__scan(jrDeploymentArchive, processeBdas, neededRescanning);" +
      "    } else {" +
      "      jrLog.warn(\"Deployment archive does not support rescanning: {}\", deploymentArchive.getClass().getName());" +
      "      continue;" +
      "    }" +
      "  }" +
      // Reload beans.xml
      "  if (!neededRescanning.isEmpty()) {" +
      "    for (Iterator iter = beanDeployments.entrySet().iterator(); iter.hasNext(); ) {" +
      "      java.util.Map.Entry entry = (java.util.Map.Entry) iter.next();" +
      "      BeanDeploymentArchive deploymentArchive = (BeanDeploymentArchive) entry.getKey();" +
      "      BeanDeployment deployment = (BeanDeployment) entry.getValue();" +
      "      if (!neededRescanning.contains(deploymentArchive)) {" +
      "        continue;" +
      "      }" +
      "      if (deployment instanceof JrBeanDeployment) {" +
      "        ((JrBeanDeployment) deployment).jrUpdateBeansXml();" +
      "      } else {" +
      "        jrLog.warn(\"Could not reload beans.xml for BeanDeployment {}\", deployment);" +
      "      }" +
      "      if (deployment.getBeanManager() instanceof JrBeanManager) {" +
      "        ((JrBeanManager) deployment.getBeanManager()).cleanupBeanNameCache();" +
      "      } else {" +
      "        jrLog.warn(\"Bean manager is not instance of JrBeanManager : {}\", deployment.getBeanManager().getClass().getName());" +
      "      }" +
      "    }" +
      "    if (this.deploymentManager instanceof JrBeanManager) {" +
      "      ((JrBeanManager) this.deploymentManager).cleanupBeanNameCache();" +
      "    } else {" +
      "      jrLog.warn(\"Bean manager is not instance of JrBeanManager : {}\", this.deploymentManager.getClass().getName());" +
      "    }" +
      "    ClassLoader oldTCL = Thread.currentThread().getContextClassLoader();"+
      "    jrLog.trace(\"Invoking deployBeans\");"+
      "    StopWatch sw = jrLog.createStopWatch(\"WeldBootstrap.deployBeans\");" +
      "    try {" +
      "      this.jrDeployBeans();" +
      "    } finally {" +
      "      if (sw != null) {" +
      "        sw.stop();" +
      "      }" +
      "      jrLog.trace(\"deployBeans returned\");"+
      "      Thread.currentThread().setContextClassLoader(oldTCL);" +
      "    }" +
      "    this.endInitialization();" +
      "  }"+
      "  jrLog.trace(\"jrRescan returned\");"+
      "}", ctClass));
  }

  /**
   * Holds the bootstrap's monitor, the same lock the patched deployBeans takes, while it walks
   * every bean in every BeanDeployment. Session scope counts as active only if
   * getContext(SessionScoped.class) does not throw. For example, take a dirty session-scoped
   * JrManagedBean in a deployment with no active session. It is not reinjected;
   * doDelayedReInitialization is called on the reloader instead. Any other JrManagedBean, dirty or
   * not, is reinjected right away.
   */
  private void addJrReinitializeMethod(CtClass ctClass)
      throws CannotCompileException {
    // Method jrReinitialize
    ctClass.addMethod(CtNewMethod.make(
        "public void jrReinitialize() {"+
        "  synchronized (this) {"+
        "    for (Iterator i = beanDeployments.values().iterator(); i.hasNext(); ) {"+
        "      BeanDeployment bd = (BeanDeployment) i.next();"+
        "      BeanDeployerEnvironment bde = bd.getBeanDeployer().getEnvironment();"+
        "      boolean sessionScope = false;"+
        "      try {"+
        "        bd.getBeanManager().getContext(SessionScoped.class);"+
        "        sessionScope = true;" +
        "      } catch (Exception e) {" +
        "        jrLog.info(\"SessionScoped not active now in {}\", MiscUtil.identityToString(bd.getBeanManager()));" +
        "      }" +
        "      for (Iterator i2 = bde.getBeans().iterator(); i2.hasNext(); ) {"+
        "        Object bean = i2.next();"+
        "        if (bean instanceof "+JrManagedBean.class.getName()+") {"+
        "          if (!sessionScope && ((" +JrManagedBean.class.getName()+")bean).isDirty() && ((ManagedBean)bean).getScope() == SessionScoped.class) {"+
        "            jrLog.info(\"Delayed some re-initialization because of {}\", ((ManagedBean)bean).getName());" +
        "            _reloader.doDelayedReInitialization();"+
        "          } else {" +
        "            ((" +JrManagedBean.class.getName()+")bean).jrReinject();" +
        "          }"+
        "        }"+
        "      }"+
        "    }"+
        "  }"+
        "}", ctClass));
  }
  
  /**
   * The answer is only as complete as the last deployBeans or jrDeployBeans left _beanClasses;
   * classes are added to it and never removed.
   */
  private void addJrHasBeanClassMethod(CtClass ctClass)
      throws CannotCompileException {
    // Method jrHasBeanClass
    ctClass.addMethod(CtNewMethod.make(
        "public boolean jrHasBeanClass(Class c) {"+
        "  return _beanClasses.contains(c);"+
        "}", ctClass));
  }

  /**
   * Runs at the end of every deployBeans under the bootstrap's monitor. For each AbstractBean it
   * adds the whole result of ClassReflectionUtil.getClassHierarchy for the bean's type. The
   * contains check skips a type that is already recorded, so beans sharing a type resolve the
   * hierarchy once. jrHasBeanClass can then answer for the classes in that hierarchy as well as
   * for the bean type.
   */
  private void patchDeployBeansMethod(CtClass ctClass)
      throws CannotCompileException, NotFoundException {
    ctClass.getDeclaredMethod("deployBeans").insertAfter(
        "{"+
        "  synchronized (this) {"+
        "    for (Iterator i = beanDeployments.values().iterator(); i.hasNext(); ) {"+
        "      BeanDeployment bd = (BeanDeployment) i.next();"+
        "      BeanDeployerEnvironment bde = bd.getBeanDeployer().getEnvironment();"+
        "      for (Iterator i2 = bde.getBeans().iterator(); i2.hasNext(); ) {"+
        "        Object bean = i2.next();"+
        "        if (bean instanceof " +AbstractBean.class.getName()+") {"+
        "          Class c = ((" +AbstractBean.class.getName()+")bean).getType();"+
        "          if (!_beanClasses.contains(c))" +
        "            _beanClasses.addAll(ClassReflectionUtil.getClassHierarchy(c));" +
        "        }"+
        "      }"+
        "    }"+
        "  }"+
        "}");
  }

}
