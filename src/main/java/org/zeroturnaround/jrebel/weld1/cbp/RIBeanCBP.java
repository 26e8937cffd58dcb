/*
 * Rewrites a Weld bean class with Javassist in two ways. First, it makes the first read of the
 * qualifiers field inside getQualifierInstances yield null. Second, it adds a
 * jrCleanupFromBeanStore method that removes the bean from its application-scoped bean store. The
 * body of that method depends on which context classes the class pool can see. The caching policy
 * keys on the same class that picks the branch, so each variant is cached apart.
 */
package org.zeroturnaround.jrebel.weld1.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class RIBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {

    // These imports let the source strings below name Map, ReflectionUtil, the context classes and
    // the bean store types without package prefixes.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.weld.context");
    cp.importPackage("org.jboss.weld.context.beanstore");

    // the first read of 'qualifiers' in getQualifierInstances yields null
    try {
      ctClass.getDeclaredMethod("getQualifierInstances").instrument(new ExprEditor() {
        // The flag belongs to this one editor instance. It ensures that only the first matching
        // read in the method is replaced, while later reads of qualifiers return the real field
        // value.
        boolean first = true;

        public void edit(FieldAccess f) throws CannotCompileException {
          // Writes to qualifiers, and accesses to any other field, fall through and stay
          // unchanged.
          if (first && "qualifiers".equals(f.getFieldName()) && f.isReader()) {
            f.replace("$_ = null;");
            first = false;
          }
        }
      });
    } catch (NotFoundException e){
    	//ignore, method is absent
    }
    
    // A non-null result means the newer shared-context API is present. That bean store has a
    // remove method and can be cast to directly.
    if (cp.getOrNull("org.jboss.weld.context.AbstractSharedContext") != null) {

      // Any scope not assignable to ApplicationScoped returns at once. For application-scoped
      // beans, the entry keyed by getId() is removed from the context's map-backed store.
      ctClass.addMethod(CtNewMethod.make("" //
        + "public void jrCleanupFromBeanStore() {" //
        + "  if (!javax.enterprise.context.ApplicationScoped.class.isAssignableFrom(getScope())) {" //
        + "    return;" //
        + "  }" //
        + "  Object context = beanManager.getContext(getScope());" //
        + "  if (context instanceof AbstractSharedContext) {" //
        + "    BeanStore beanStore = ((AbstractSharedContext) context).getBeanStore();" //
        + "    if (beanStore instanceof AbstractMapBackedBeanStore) {" //
        + "      ((AbstractMapBackedBeanStore)beanStore).remove(getId());" //
        + "    }" //
        + "  }" //
        + "}", ctClass));

    } else {

      // This imports the single helpers class, so the name AbstractMapBackedBeanStore in the
      // fallback body can resolve to the older helpers type.
      cp.importPackage("org.jboss.weld.context.api.helpers.AbstractMapBackedBeanStore");
      // In the older layout the store is reached through AbstractApplicationContext. Its private
      // delegate map is fetched by ReflectionUtil, and the bean id is removed from that map.
      ctClass.addMethod(CtNewMethod.make("" //
        + "public void jrCleanupFromBeanStore() {" //
        + "  if (!javax.enterprise.context.ApplicationScoped.class.isAssignableFrom(getScope())) {" //
        + "    return;" //
        + "  }" //
        + "  Object context = beanManager.getContext(getScope());" //
        + "  if (context instanceof AbstractApplicationContext) {" //
        + "    Object beanStore = ((AbstractApplicationContext) context).getBeanStore();" //
        + "    if (beanStore instanceof AbstractMapBackedBeanStore) {" //
        + "      Map m = (Map)ReflectionUtil.invoke(beanStore, \"delegate\");" //
        + "      m.remove(getId());" //
        + "    }" //
        + "  }" //
        + "}", ctClass));
    }
  }
  
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Classes processed with and without AbstractSharedContext visible get separate cache entries,
    // which matches the branch process takes.
    return CachingPolicy.keyOnClasses(cp, "org.jboss.weld.context.AbstractSharedContext");
  }
}
