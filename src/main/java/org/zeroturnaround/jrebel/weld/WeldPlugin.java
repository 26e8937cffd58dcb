/*
 * Registers JRebel class bytecode processors for Weld classes, and for the GlassFish, JBoss and
 * WebLogic classes that integrate Weld, so that bean metadata and injection can follow class
 * changes. All registration happens in preinit. It creates one processor instance per target and
 * passes it to the Integration singleton, keyed by fully qualified class name, so a processor is
 * tied to a class only by that name string. checkDependencies decides from visible class resources
 * whether the plugin applies at all, and the other methods return fixed descriptive values.
 */
package org.zeroturnaround.jrebel.weld;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.weld1.cbp.AbstractAttributeBackedBeanStoreCBP;
import org.zeroturnaround.jrebel.weld1.cbp.AbstractBeanCBP;
import org.zeroturnaround.jrebel.weld1.cbp.AbstractBeanDeployerCBP;
import org.zeroturnaround.jrebel.weld1.cbp.AbstractClassBeanCBP;
import org.zeroturnaround.jrebel.weld1.cbp.AbstractContextCBP;
import org.zeroturnaround.jrebel.weld1.cbp.AbstractInjectorCBP;
import org.zeroturnaround.jrebel.weld1.cbp.AbstractMapBackedBeanStoreCBP;
import org.zeroturnaround.jrebel.weld1.cbp.AbstractMapContextCBP;
import org.zeroturnaround.jrebel.weld1.cbp.AbstractWeldAnnotatedCBP;
import org.zeroturnaround.jrebel.weld1.cbp.AfterBeanDiscoveryImplCBP;
import org.zeroturnaround.jrebel.weld1.cbp.AttributeBeanStoreCBP;
import org.zeroturnaround.jrebel.weld1.cbp.BeanDeployerCBP;
import org.zeroturnaround.jrebel.weld1.cbp.BeanDeployerEnvironmentCBP;
import org.zeroturnaround.jrebel.weld1.cbp.BeanDeploymentCBP;
import org.zeroturnaround.jrebel.weld1.cbp.BeanManagerImplCBP;
import org.zeroturnaround.jrebel.weld1.cbp.BeansClosureCBP;
import org.zeroturnaround.jrebel.weld1.cbp.FieldInjectionPointCBP;
import org.zeroturnaround.jrebel.weld1.cbp.HttpPassThruSessionBeanStoreCBP;
import org.zeroturnaround.jrebel.weld1.cbp.InterceptedSubclassFactoryCBP;
import org.zeroturnaround.jrebel.weld1.cbp.InterceptorRegistryCBP;
import org.zeroturnaround.jrebel.weld1.cbp.ManagedBeanCBP;
import org.zeroturnaround.jrebel.weld1.cbp.ManagedBeanInjectionTargetCBP;
import org.zeroturnaround.jrebel.weld1.cbp.ProducerMethodCBP;
import org.zeroturnaround.jrebel.weld1.cbp.ProxyFactoryCBP;
import org.zeroturnaround.jrebel.weld1.cbp.RIBeanCBP;
import org.zeroturnaround.jrebel.weld1.cbp.SharedObjectFacadeCBP;
import org.zeroturnaround.jrebel.weld1.cbp.TypeInitializingAbstractBeanCBP;
import org.zeroturnaround.jrebel.weld1.cbp.TypeSafeBeanResolverCBP;
import org.zeroturnaround.jrebel.weld1.cbp.URLScannerCBP;
import org.zeroturnaround.jrebel.weld1.cbp.WebAppBeanDeploymentArchiveCBP;
import org.zeroturnaround.jrebel.weld1.cbp.WeldAnnotationProcessorCBP;
import org.zeroturnaround.jrebel.weld1.cbp.WeldBootstrapCBP;
import org.zeroturnaround.jrebel.weld1.cbp.WeldClassImplCBP;
import org.zeroturnaround.jrebel.weld1.cbp.WeldEEInjectionCBP;
import org.zeroturnaround.jrebel.weld1.glassfish.cbp.DeploymentContextImplCBP;
import org.zeroturnaround.jrebel.weld1.glassfish.cbp.DeploymentImplCBP;
import org.zeroturnaround.jrebel.weld1.glassfish.cbp.GlassfishBeanDeploymentArchiveCBP;
import org.zeroturnaround.jrebel.weld1.glassfish.cbp.GlassfishDeploymentImplCBP;
import org.zeroturnaround.jrebel.weld1.glassfish.cbp.GlassfishInjectionServicesImplCBP;
import org.zeroturnaround.jrebel.weld1.glassfish.cbp.JCDIServiceImplCBP;
import org.zeroturnaround.jrebel.weld1.jboss.cbp.BeanArchiveProcessorCBP;
import org.zeroturnaround.jrebel.weld1.jboss.cbp.ExternalBeanArchiveProcessorCBP;
import org.zeroturnaround.jrebel.weld1.jboss.cbp.JBossSessionObjectReferenceCBP;
import org.zeroturnaround.jrebel.weld1.jboss.cbp.JbossBeanDeploymentArchiveCBP;
import org.zeroturnaround.jrebel.weld1.jboss.cbp.TCCLSingletonCBP;
import org.zeroturnaround.jrebel.weld1.weblogic.cbp.BasicBeanDeploymentArchiveCBP;
import org.zeroturnaround.jrebel.weld1.weblogic.cbp.BeanLoaderUtilsCBP;
import org.zeroturnaround.jrebel.weld1.weblogic.cbp.CDIAppDeploymentExtensionCBP;
import org.zeroturnaround.jrebel.weld1.weblogic.cbp.CDIModuleExtensionCBP;
import org.zeroturnaround.jrebel.weld1.weblogic.cbp.CDIUtilsCBP;
import org.zeroturnaround.jrebel.weld1.weblogic.cbp.EjbBeanDeploymentArchiveCBP;
import org.zeroturnaround.jrebel.weld1.weblogic.cbp.EjbModuleInjectionArchiveCBP;
import org.zeroturnaround.jrebel.weld1.weblogic.cbp.InstanceManagerCBP;
import org.zeroturnaround.jrebel.weld1.weblogic.cbp.ModuleContainerIntegrationServiceCBP;
import org.zeroturnaround.jrebel.weld1.weblogic.cbp.ModuleExtensionContextImplCBP;
import org.zeroturnaround.jrebel.weld1.weblogic.cbp.RootBeanDeploymentArchiveCBP;
import org.zeroturnaround.jrebel.weld1.weblogic.cbp.WebInfLibInjectionArchiveCBP;
import org.zeroturnaround.jrebel.weld1.weblogic.cbp.WebModuleInjectionArchiveCBP;
import org.zeroturnaround.jrebel.weld1.weblogic.cbp.WeldBeanManagerCBP;
import org.zeroturnaround.jrebel.weld1.weblogic.cbp.WeldEjbBeanManagerCBP;

/**
 * JRebel plugin entry point. It holds no instance fields, so each method's result depends only on
 * its arguments and on global JRebel state such as configuration.
 */
public class WeldPlugin implements Plugin
{
    public static final String PRODUCT_PREFIX = "Weld";

    /**
     * Registers every processor up front. Targets are given as name strings, so no Weld or server
     * class is loaded here, and a name that never appears at runtime leaves its processor unused.
     * Some class names receive more than one processor from separate calls, so changing one
     * registration may not be the only patch applied to that class.
     */
    public void preinit() {
        // The plugin's own class loader goes with most registrations below. The GlassFish and
        // JBoss blocks call the overload without a class loader argument instead.
        ClassLoader cl = WeldPlugin.class.getClassLoader();
        Integration integration = IntegrationFactory.getInstance();
        
        // The array overload shares one TypeInitializingAbstractBeanCBP instance across three bean
        // classes. AbstractClassBean also gets AbstractClassBeanCBP a few lines below, so two
        // processors target it.
        integration.addIntegrationProcessor(cl, 
                new String[] {
                "org.jboss.weld.bean.AbstractClassBean",
                "org.jboss.weld.bean.AbstractProducerBean",
                "org.jboss.weld.bean.DisposalMethod"
                }, new TypeInitializingAbstractBeanCBP());        

        // AbstractBean, AbstractClassBean, ManagedBean, RIBean and ProducerMethod each get a
        // dedicated processor here, separate from the shared one above.
        integration.addIntegrationProcessor(cl, "org.jboss.weld.bean.AbstractBean", new AbstractBeanCBP());
        integration.addIntegrationProcessor(cl, "org.jboss.weld.bean.AbstractClassBean", new AbstractClassBeanCBP());
        integration.addIntegrationProcessor(cl, "org.jboss.weld.bean.ManagedBean", new ManagedBeanCBP());
        integration.addIntegrationProcessor(cl, "org.jboss.weld.bean.RIBean", new RIBeanCBP());
        integration.addIntegrationProcessor(cl, "org.jboss.weld.bean.ProducerMethod", new ProducerMethodCBP());

        integration.addIntegrationProcessor(cl, "org.jboss.weld.introspector.jlr.AbstractWeldAnnotated", new AbstractWeldAnnotatedCBP());
        integration.addIntegrationProcessor(cl, "org.jboss.weld.introspector.jlr.WeldClassImpl", new WeldClassImplCBP());
        
        // This and the following registrations through HttpPassThruSessionBeanStore cover Weld
        // bootstrap, manager, context, deployment-archive and bean-store classes. Each call
        // handles a single name, except the array call for AbstractMapBackedBeanStore.
        integration.addIntegrationProcessor(cl, "org.jboss.weld.environment.tomcat.WeldAnnotationProcessor", new WeldAnnotationProcessorCBP());
        integration.addIntegrationProcessor(cl, "org.jboss.weld.environment.servlet.inject.AbstractInjector", new AbstractInjectorCBP());
        integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.WeldBootstrap", new WeldBootstrapCBP());
        integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.BeanDeployerEnvironment", new BeanDeployerEnvironmentCBP());
        integration.addIntegrationProcessor(cl, "org.jboss.weld.manager.BeanManagerImpl", new BeanManagerImplCBP());
        integration.addIntegrationProcessor(cl, "org.jboss.weld.context.AbstractContext", new AbstractContextCBP());
        integration.addIntegrationProcessor(cl, "org.jboss.weld.environment.servlet.deployment.WebAppBeanDeploymentArchive", new WebAppBeanDeploymentArchiveCBP());
        integration.addIntegrationProcessor(cl, "org.jboss.weld.environment.servlet.deployment.URLScanner", new URLScannerCBP());
        integration.addIntegrationProcessor(cl, "org.jboss.weld.context.beanstore.AttributeBeanStore", new AttributeBeanStoreCBP());
        integration.addIntegrationProcessor(cl, "org.jboss.weld.context.AbstractMapContext", new AbstractMapContextCBP());
        integration.addIntegrationProcessor(cl, "org.jboss.weld.context.beanstore.AbstractAttributeBackedBeanStore", new AbstractAttributeBackedBeanStoreCBP());
        // One processor instance is registered under two fully qualified
        // AbstractMapBackedBeanStore names in different packages. Whichever name a deployment
        // loads is matched, and an absent name only leaves the registration idle.
        integration.addIntegrationProcessor(cl, 
                new String[] {
                "org.jboss.weld.context.api.helpers.AbstractMapBackedBeanStore",
                "org.jboss.weld.context.beanstore.AbstractMapBackedBeanStore"
                }, new AbstractMapBackedBeanStoreCBP());
        integration.addIntegrationProcessor(cl, "org.jboss.weld.servlet.HttpPassThruSessionBeanStore", new HttpPassThruSessionBeanStoreCBP());
        
        // Bean deployment, type-safe resolution, interceptor registry, proxy and shared-object
        // classes follow. Note that InterceptorRegistry lives under org.jboss.interceptor rather
        // than org.jboss.weld.
        integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.BeanDeployment", new BeanDeploymentCBP());
        integration.addIntegrationProcessor(cl, "org.jboss.weld.resolution.TypeSafeBeanResolver", new TypeSafeBeanResolverCBP());
        integration.addIntegrationProcessor(cl, "org.jboss.interceptor.registry.InterceptorRegistry", new InterceptorRegistryCBP());
        integration.addIntegrationProcessor(cl, "org.jboss.weld.bean.proxy.ProxyFactory", new ProxyFactoryCBP());
        integration.addIntegrationProcessor(cl, "org.jboss.weld.bean.proxy.InterceptedSubclassFactory", new InterceptedSubclassFactoryCBP());
        integration.addIntegrationProcessor(cl, "org.jboss.weld.resources.SharedObjectFacade", new SharedObjectFacadeCBP());

        // BeanDeployer and its superclass AbstractBeanDeployer get separate processors, registered
        // here and two lines below.
        integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.BeanDeployer", new BeanDeployerCBP());
        integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.events.AfterBeanDiscoveryImpl", new AfterBeanDiscoveryImplCBP());
        integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.AbstractBeanDeployer", new AbstractBeanDeployerCBP());
        
        // The '$' separates ManagedBeanInjectionTarget from its enclosing ManagedBean because that
        // is the binary name the JVM uses for a nested class. A dotted name would not match.
        integration.addIntegrationProcessor(cl, "org.jboss.weld.bean.ManagedBean$ManagedBeanInjectionTarget", new ManagedBeanInjectionTargetCBP());
        integration.addIntegrationProcessor(cl, "org.jboss.weld.injection.FieldInjectionPoint", new FieldInjectionPointCBP());
        
        // The GlassFish block starts here. Like the JBoss block, it omits the class loader
        // argument.
        integration.addIntegrationProcessor("org.glassfish.weld.BeanDeploymentArchiveImpl", new GlassfishBeanDeploymentArchiveCBP());
        // DeploymentImpl is registered twice, here with DeploymentImplCBP and three lines below
        // with GlassfishDeploymentImplCBP, so two distinct processors target the same class.
        integration.addIntegrationProcessor("org.glassfish.weld.DeploymentImpl", new DeploymentImplCBP());
        integration.addIntegrationProcessor("org.glassfish.weld.services.JCDIServiceImpl", new JCDIServiceImplCBP());
        integration.addIntegrationProcessor("org.glassfish.weld.services.InjectionServicesImpl", new GlassfishInjectionServicesImplCBP());        
        integration.addIntegrationProcessor("org.glassfish.weld.DeploymentImpl", new GlassfishDeploymentImplCBP());
        
        // JBoss specific processors
        
        integration.addIntegrationProcessor("org.jboss.as.weld.injection.WeldEEInjection", new WeldEEInjectionCBP().withDuplicatePatchingProtection());
        // This and WeldEEInjection just above are the only registrations wrapped with
        // withDuplicatePatchingProtection before being handed over.
        integration.addIntegrationProcessor("org.jboss.as.weld.deployment.BeanDeploymentArchiveImpl", new JbossBeanDeploymentArchiveCBP().withDuplicatePatchingProtection());
        // DeploymentContextImpl is in an org.glassfish package, but it is registered inside the
        // JBoss block.
        integration.addIntegrationProcessor("org.glassfish.deployment.common.DeploymentContextImpl", new DeploymentContextImplCBP());
        // The nested class TCCLSingleton uses the '$' binary-name form, as with
        // ManagedBeanInjectionTarget earlier.
        integration.addIntegrationProcessor("org.jboss.as.weld.services.ModuleGroupSingletonProvider$TCCLSingleton", new TCCLSingletonCBP());
        integration.addIntegrationProcessor("org.jboss.as.weld.deployment.processors.BeanArchiveProcessor", new BeanArchiveProcessorCBP());
        integration.addIntegrationProcessor("org.jboss.as.weld.deployment.processors.ExternalBeanArchiveProcessor", new ExternalBeanArchiveProcessorCBP());
        // JBossSessionObjectReference is under org.jboss.weld.integration, unlike the other JBoss
        // targets, which are under org.jboss.as.weld.
        integration.addIntegrationProcessor("org.jboss.weld.integration.ejb.JBossSessionObjectReference", new JBossSessionObjectReferenceCBP());
        
        // BeansClosureCBP is registered only when the JRebel configuration boolean
        // rebel.enable_test_hacks is true. Otherwise BeansClosure is left unpatched while every
        // other registration still happens.
        if (ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks")) {
            integration.addIntegrationProcessor(cl, "org.jboss.weld.util.BeansClosure", new BeansClosureCBP());
        }
        
        // Weblogic (Oracle) specific processors
        
        integration.addIntegrationProcessor(cl, "com.oracle.injection.integration.CDIUtils", new CDIUtilsCBP());
        // The WebLogic block, which begins with CDIUtils above, passes the plugin class loader
        // again. On servers that never load these names, the registrations stay idle.
        integration.addIntegrationProcessor(cl, "com.oracle.injection.integration.CDIModuleExtension", new CDIModuleExtensionCBP());
        integration.addIntegrationProcessor(cl, "com.oracle.injection.integration.CDIAppDeploymentExtension", new CDIAppDeploymentExtensionCBP());
        integration.addIntegrationProcessor(cl, "com.oracle.injection.provider.weld.BasicBeanDeploymentArchive", new BasicBeanDeploymentArchiveCBP());
        integration.addIntegrationProcessor(cl, "com.oracle.injection.provider.weld.EjbBeanDeploymentArchive", new EjbBeanDeploymentArchiveCBP());
        // RootBeanDeploymentArchive is nested in BasicDeployment, hence the '$' binary name.
        integration.addIntegrationProcessor(cl, "com.oracle.injection.provider.weld.BasicDeployment$RootBeanDeploymentArchive", new RootBeanDeploymentArchiveCBP());
        integration.addIntegrationProcessor(cl, "com.oracle.injection.integration.WebModuleInjectionArchive", new WebModuleInjectionArchiveCBP());
        // WebInfLibInjectionArchive is a nested class of CDIModuleExtension. Both the outer and
        // the nested class get their own processors.
        integration.addIntegrationProcessor(cl, "com.oracle.injection.integration.CDIModuleExtension$WebInfLibInjectionArchive", new WebInfLibInjectionArchiveCBP());
        integration.addIntegrationProcessor(cl, "com.oracle.injection.integration.BeanLoaderUtils", new BeanLoaderUtilsCBP());
        integration.addIntegrationProcessor(cl, "com.oracle.injection.provider.weld.WeldEjbBeanManager", new WeldEjbBeanManagerCBP());
        integration.addIntegrationProcessor(cl, "com.oracle.injection.provider.weld.WeldBeanManager", new WeldBeanManagerCBP());
        // InstanceManager is nested inside WeldBeanManager, which is registered on the line above,
        // so the outer and nested classes are patched separately.
        integration.addIntegrationProcessor(cl, "com.oracle.injection.provider.weld.WeldBeanManager$InstanceManager", new InstanceManagerCBP());
        integration.addIntegrationProcessor(cl, "com.oracle.injection.integration.EjbModuleInjectionArchive", new EjbModuleInjectionArchiveCBP());
        // ModuleExtensionContextImpl is the only target in this block outside
        // com.oracle.injection. It is matched by its weblogic.ejb package name.
        integration.addIntegrationProcessor(cl, "weblogic.ejb.container.deployer.ModuleExtensionContextImpl", new ModuleExtensionContextImplCBP());
        integration.addIntegrationProcessor(cl, "com.oracle.injection.integration.ModuleContainerIntegrationService", new ModuleContainerIntegrationServiceCBP());
    }

    /**
     * Reports the plugin as applicable only when org.jboss.weld.Container is found as a class
     * resource and neither org.jboss.weld.Weld nor ConcurrentBeanDeployer is. The lookup goes
     * through crs, and classLoader is not consulted. For example, resources that contain Container
     * and ConcurrentBeanDeployer give true && true && false = false, so the plugin is declared not
     * applicable there.
     */
    public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource crs) {
        return (crs.getClassResource("org.jboss.weld.Container") != null 
                && crs.getClassResource("org.jboss.weld.Weld") == null 
                && crs.getClassResource("org.jboss.weld.bootstrap.ConcurrentBeanDeployer") == null);
    }

    /**
     * No author is supplied, so callers receive null.
     */
    public String getAuthor() {
        return null;
    }

    /**
     * Returns an HTML list-item fragment rather than plain text, so whatever displays it gets
     * markup.
     */
    public String getDescription() {
        return "<li>Refreshes Weld class metadata and wires changed dependencies on class change.</li>";
    }

    /**
     * Fixed identifier string for this plugin. It is independent of getName, which returns the
     * human-readable label.
     */
    public String getId() {
        return "weld_plugin";
    }

    public String getName() {
        return "Weld plugin";
    }

    /**
     * No website is supplied, so callers receive null, as with getAuthor.
     */
    public String getWebsite() {
        return null;
    }

}
