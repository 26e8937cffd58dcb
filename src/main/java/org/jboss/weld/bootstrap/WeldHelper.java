package org.jboss.weld.bootstrap;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jboss.weld.bean.ManagedBean;
import org.jboss.weld.bean.RIBean;
import org.jboss.weld.introspector.WeldClass;

/**
 * Static helpers called from the code the weld1 processors compile into Weld's bootstrap classes.
 */
public class WeldHelper {

    /**
     * The deployed bean with the same id as the given one (the given bean itself included), or null.
     */
    public static RIBean<?> getOldBean(RIBean<?> bean, Set<?> beans) {
        for (Object old : beans) {
            // Matches by id rather than identity, so a newly built bean finds its deployed
            // counterpart. Entries that are not RIBean are skipped.
            if (old instanceof RIBean<?> && ((RIBean<?>) old).getId().equals(bean.getId())) {
                return (RIBean<?>) old;
            }
        }
        // There is no bean with that id in beans.
        return null;
    }

    /**
     * The already deployed managed bean of the given class, or null.
     */
    public static ManagedBean<?> getExistingBean(WeldClass<?> clazz, Set<?> beans) {
        for (Object bean : beans) {
            // The class must be exactly ManagedBean, so subclasses are skipped. Null entries are
            // passed over.
            if (bean != null && bean.getClass() == ManagedBean.class
                    && ((ManagedBean<?>) bean).getType() == clazz.getJavaClass()) {
                return (ManagedBean<?>) bean;
            }
        }
        return null;
    }

    /**
     * Only the entries whose bean deployment archive is to be redeployed.
     */
    public static Set<Map.Entry<?, ?>> filterBeanDeploymentsEntrySet(Set<Map.Entry<?, ?>> entries, Set<?> toRedeploy) {
        // LinkedHashSet keeps the iteration order of entries.
        Set<Map.Entry<?, ?>> result = new LinkedHashSet<Map.Entry<?, ?>>();
        for (Map.Entry<?, ?> entry : entries) {
            if (toRedeploy.contains(entry.getKey())) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Calls __processed on every key that is a JrBeanDeploymentArchive. Other keys are left alone.
     */
    public static void markBdasAsProcessed(Map<?, ?> beanDeployments) {
        for (Iterator<?> it = beanDeployments.keySet().iterator(); it.hasNext(); ) {
            Object bda = it.next();
            if (bda instanceof JrBeanDeploymentArchive) {
                ((JrBeanDeploymentArchive) bda).__processed();
            }
        }
    }
}
