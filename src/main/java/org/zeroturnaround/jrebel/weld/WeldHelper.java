/*
 * Reloads live CDI bean instances after a class change. reinitializeBeans scans a JrContext for
 * contextual instances whose runtime class name matches the changed class. For each match, the
 * bean's Contextual builds a fresh object, that object's instance fields are copied onto the
 * existing one, and the existing object is stored back into its ContextualInstance. The rebuilt
 * entries are collected in a map keyed by contextual id and then written back into the context one
 * by one. Contexts that are not a JrContext are only logged.
 */
package org.zeroturnaround.jrebel.weld;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.enterprise.context.spi.Context;
import javax.enterprise.context.spi.Contextual;
import javax.enterprise.context.spi.CreationalContext;

import org.jboss.weld.JrContext;
import org.jboss.weld.JrContextualInstance;
import org.jboss.weld.context.api.ContextualInstance;

public class WeldHelper {

	private static final org.zeroturnaround.javarebel.Logger LOG = org.zeroturnaround.javarebel.LoggerFactory.getInstance().productPrefix("Weld");

	public static void reinitializeBeans(Context context, Class<?> changedClass) {

		if (!(context instanceof JrContext)) {
			LOG.log("Found context that is not instance of JrContext: " + context.getClass());
			return;
		}

		JrContext jrContext = (JrContext) context;

		Map<String, ContextualInstance<?>> newBeans = updateBeanInstances(changedClass, jrContext);

		// Nothing matched, or the context gave no iterator, so there are no ids to substitute.
		if(newBeans == null || newBeans.isEmpty()) {
			return;
		}

		// Substitute the reinitialized ContextualInstances in the Beanstore
		substituteBeansInContext(newBeans, jrContext);

	}

	/**
	 * Writes each entry back under the same id it was read from.
	 */
	private static void substituteBeansInContext(Map<String, ContextualInstance<?>> newBeans,
			JrContext jrContext) {
		for (String id : newBeans.keySet()) {
			ContextualInstance<?> beanInstance = newBeans.get(id);
			jrContext.__putBeanInstance(id, beanInstance);
		}
	}

	/**
	 * Returns null when the context gives no id iterator. Otherwise it returns a map of only those
	 * ids whose instance matched and could take a new instance, and an empty map means nothing
	 * qualified.
	 */
	private static Map<String, ContextualInstance<?>> updateBeanInstances(Class<?> changedClass, JrContext jrContext) {
		Map<String, ContextualInstance<?>> result = new HashMap<>();
		Iterator<String> iter = jrContext.__contextualIdIterator();

		if (iter == null) {
			return null;
		}

		while (iter.hasNext()) {
			String id = iter.next();
			ContextualInstance<Object> contextualInstance = jrContext.__getBeanInstance(id);
			Object instance = contextualInstance.getInstance();
			// Matching is by class name, not Class identity, so a Class loaded by another loader
			// under the same name still matches.
			if (!instance.getClass().getName().equals(changedClass.getName())) {
				continue;
			}
			LOG.echo("Reloading bean of type " + instance.getClass().getName());

			Contextual<Object> contextual = contextualInstance.getContextual();
			CreationalContext<Object> creationalContext = contextualInstance.getCreationalContext();

			// Recreate instance
			Object newInstance = contextual.create(creationalContext);

			// The fresh object's fields overwrite the old instance's fields. If copying fails, the
			// error is logged and the old instance is still kept and stored.
			try {
				// Copy content of all fields
				copyFieldValues(newInstance, instance);
			} catch (IllegalAccessException e) {
				LOG.log("Failed to copy field values from new bean to old one");
				LOG.error(e);
			}
			// From here on the old object, now holding the fresh field values, is what gets
			// stored, so the object in the context keeps its identity.
			newInstance = instance;

			// Only a JrContextualInstance can take a new instance. Other kinds are logged and left
			// out of the result, so they are not substituted in the context.
			if (contextualInstance instanceof JrContextualInstance) {
				JrContextualInstance<Object> jrContextualInstance = (JrContextualInstance<Object>) contextualInstance;
				jrContextualInstance.__setInstance(newInstance);
				result.put(id, contextualInstance);
			} else {
				LOG.echo("Failed to reinitialize bean of type " + newInstance.getClass().getName());
				LOG.log("ContextualInstance is not instance of " + JrContextualInstance.class.getName());
			}

		}
		return result;
	}

	public static void copyFieldValues(Object from, Object to) throws IllegalAccessException {
		// Objects whose class names differ are left untouched, with no error.
		if (!from.getClass().getName().equals(to.getClass().getName())) {
			return;
		}

		copyState(from, to, from.getClass());

	}

	/**
	 * Copies every non-static field declared on type, made accessible first so private ones are
	 * included, then recurses into the superclass. It stops at null or java.lang.Object. For a
	 * class B extending A, B's fields are copied, then A's, then recursion ends at Object.
	 */
	private static void copyState(Object from, Object to, Class<?> type) throws IllegalAccessException {
		if (type == null || type.getName().equals(Object.class.getName())) {
			return;
		}
		Field[] fields = type.getDeclaredFields();
		for (Field field : fields) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			field.setAccessible(true);
			Object value = field.get(from);
			field.set(to, value);
		}

		copyState(from, to, type.getSuperclass());
	}
}
