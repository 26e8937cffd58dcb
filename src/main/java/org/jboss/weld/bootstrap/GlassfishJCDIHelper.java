/*
 * Tracks managed objects of reloadable classes per bean manager so their injected fields can be
 * refilled after a class reload. registerManagedObject wraps each object in a listener stored in
 * the list the bean manager exposes as a JrBeanManager. reinjectInstances walks that list, drops
 * entries whose object was collected, and reruns injection for entries that a class event marked
 * dirty. An optional static context helper, set through setGlassFishContext, supplies a context
 * captured at registration and entered around each injection.
 */
package org.jboss.weld.bootstrap;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.AnnotatedType;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.InjectionTarget;

import org.jboss.weld.JrBeanManager;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;

public class GlassfishJCDIHelper {

	private static volatile JrGlassFishContextHelper glassfishHelper;

	public static void registerManagedObject(BeanManager beanManager,
			Class<Object> managedClass, Object managedObject) {
		// Objects of non-reloadable classes are never tracked, so they are never reinjected.
		if(!ReloaderFactory.getInstance().isReloadableClass(managedClass)){
			return ;
		}

		List<ReinjectableInstance> instances = getInstanceList(beanManager);
		// Registration and reinjection lock the same list, so adds cannot interleave with the
		// iterate-and-remove pass.
		synchronized (instances) {
			instances.add(new ReinjectableInstance(beanManager, managedClass,
					managedObject));
		}
	}

	public static void reinjectInstances(BeanManager beanManager) {
		List<ReinjectableInstance> instances = getInstanceList(beanManager);
		synchronized (instances) {
			Iterator<ReinjectableInstance> it = instances.iterator();
			while (it.hasNext()) {
				// A false result means the object was collected, and removing it through the
				// iterator keeps dead entries from piling up.
				if (!it.next().reinject()) {					
					it.remove();
				}
			}
		}
	}

	private static List<ReinjectableInstance> getInstanceList(
			BeanManager beanManager) {
		return ((JrBeanManager) beanManager).getReinjectableJCDIs();
	}

	private static class ReinjectableInstance extends ClassEventListenerAdapter {
		private final Class<Object> managedClass;
		private final BeanManager beanManager;
		/**
		 * A weak reference, so tracking does not keep the managed object alive.
		 */
		private final WeakReference<?> managedObjectRef;
		private volatile boolean isDirty = false;
		private final Object context;

		private ReinjectableInstance(BeanManager beanManager,
				Class<Object> managedClass, Object managedObject) {
			this.managedClass = managedClass;
			this.beanManager = beanManager;
			this.managedObjectRef = new WeakReference<Object>(managedObject);
			// The context is captured on the registering thread and replayed in reinject, and is
			// null when no helper is set.
			this.context = getCurrentContext();
			ReloaderFactory.getInstance().addHierarchyReloadListener(managedClass, weak);
		}

		public boolean reinject() {
			Object managedObject = managedObjectRef.get();
			if (managedObject == null) {
				return false;
			}
			// This call may fire onClassEvent, which sets isDirty before it is read below.
			ReloaderFactory.getInstance().checkAndReload(managedClass);
			if (isDirty) {
				// The flag is cleared before injecting, so an event during injection causes
				// another pass next time.
				isDirty = false;
				AnnotatedType<Object> annotatedType = beanManager
						.createAnnotatedType(managedClass);
				InjectionTarget it = beanManager
						.createInjectionTarget(annotatedType);
				CreationalContext cc = beanManager.createCreationalContext(null);

				enterContext(context);
				try {
					it.inject(managedObject, cc);
				} finally {
					exitContext(context);
				}
			}
			return true;
		}

		@Override
		public void onClassEvent(int eventType, Class<?> klass) {
			isDirty = true;
		}
	}

	public static void setGlassFishContext(JrGlassFishContextHelper glassFishContext) {
		GlassfishJCDIHelper.glassfishHelper = glassFishContext;
	}

	private static Object getCurrentContext() {
		return glassfishHelper != null ? glassfishHelper.jrGetCurrent() : null;
	}

	private static void enterContext(Object ctx){
		if(glassfishHelper != null)
			glassfishHelper.jrEnter(ctx);
	}

	private static void exitContext(Object ctx){
		if(glassfishHelper != null)
			glassfishHelper.jrExit(ctx);
	}

}
