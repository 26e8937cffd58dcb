/*
 * Static helpers used during a Weld reload. One merges newly found EJB descriptors into the
 * existing ones. Another detects interceptor changes using the changed class names published by
 * `WeldReloader`. A third turns classes into names. The last marks managed beans whose injection
 * points could receive a changed bean for reinitialisation.
 */
package org.zeroturnaround.jrebel.weld1;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.InjectionPoint;

import org.jboss.weld.JrManagedBean;
import org.jboss.weld.JrReinitializableBean;
import org.jboss.weld.bean.ManagedBean;
import org.jboss.weld.ejb.EjbDescriptors;
import org.jboss.weld.ejb.spi.EjbDescriptor;
import org.jboss.weld.manager.BeanManagerImpl;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

public class WeldUtil {

  private static final Logger log = LoggerFactory.getLogger("Weld");

  /**
   * Adds only descriptors whose EJB name is not yet present; an existing descriptor with the same
   * name is kept, not replaced. For example, with original {A} and new {A, B}, only B is added.
   */
  @SuppressWarnings("unchecked")
  public static void mergeEjbDescriptors(
      EjbDescriptors originalEjbDescriptors, Collection<EjbDescriptor<?>> newEjbDescriptors) {

    if (log.isInfoEnabled()) {
      log.info("Original EJB descriptors: {}", toList(originalEjbDescriptors));
      log.info("New EJB descriptors: {}", toList(newEjbDescriptors));
    }


    for (EjbDescriptor<?> n : newEjbDescriptors) {
      if (!originalEjbDescriptors.contains(n.getEjbName())) {
        log.info("Add new EJB descriptors: {}", n);
        originalEjbDescriptors.add(n);
      }
    }
  }
  /**
   * Reads each object's `interceptors` map reflectively. Returns true if the key sets differ, or
   * if any new key's class name is in the current changed-class set. The loop does not stop early,
   * so every changed interceptor class is logged.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static boolean haveClassesInInterceptorsMapChanged(Object oldEnabled, Object newEnabled) {
    Map<Class<?>, ?> oldMap = (Map<Class<?>, ?>) ReflectionUtil.getFieldValue(oldEnabled, "interceptors");
    Map<Class<?>, ?> newMap = (Map<Class<?>, ?>) ReflectionUtil.getFieldValue(newEnabled, "interceptors");

    
    boolean result = !oldMap.keySet().equals(newMap.keySet());
    for (Class<?> c: newMap.keySet()) {
      if (WeldReloadHelper.getChangedClasses().contains(c.getName())) {
        log.info("Interceptors class maybe changed? " + c.getName());
        result = true;
      }
    }
    log.info("Have interceptors changed? " + result);
    return result;
  }

  private static <T> List<T> toList(Iterable<T> iterable) {
    List<T> list = new ArrayList<T>();
    Iterator<T> iterator = iterable.iterator();
    while (iterator.hasNext()) {
      list.add(iterator.next());
    }
    return list;
  }

  /**
   * Classes with equal names collapse to a single entry in the returned set.
   */
  public static Set<String> namesOfClasses(Set<Class<?>> classes) {
    Set<String> result = new HashSet<String>();
    for (Class<?> clazz : classes) {
      result.add(clazz.getName());
    }
    return result;
  }

  public static void markInjectionPointDirty(ManagedBean<?> changedBean, Set<Annotation> oldQualifiers) {
    BeanManagerImpl beanManager = ((JrReinitializableBean)changedBean).getBeanManager();
    Class<?> k = changedBean.getBeanClass();
    for (Bean<?> bean: beanManager.getBeans()) {
      Class<?> beanClass = bean.getBeanClass();
      if( bean instanceof JrManagedBean && ReloaderFactory.getInstance().isReloadableClass(beanClass)) {
        Set<InjectionPoint> injectionPoints = bean.getInjectionPoints();
        for (InjectionPoint ip: injectionPoints) {
          if (!(ip.getType() instanceof Class)) {
            continue;
          }
          boolean classMatch = ((Class<?>) ip.getType()).isAssignableFrom(k);
          if (classMatch && (changedBean.getQualifiers().containsAll(ip.getQualifiers()) || oldQualifiers.containsAll(ip.getQualifiers()))) {
            JrManagedBean m = (JrManagedBean) bean;
            if (!m.isDirty()) {
              log.info("Marking {} dirty, because it's endpoint with {} can accept {}", bean, ip.getType(), k);
              m.reinitBean();
            }
            break; //won't try other injection points, we've marked the bean dirty already
          }
        }
      }
    }
  }  
}
