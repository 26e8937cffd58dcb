/*
 * Exposes a bean manager's managed instance map, with untyped keys and values.
 */
package org.zeroturnaround.jrebel.weld1.weblogic;

import java.util.Map;

public interface JrWeldBeanManager {
  Map<?, ?> jrGetManagedInstanceMap();
}
