package org.zeroturnaround.jrebel.weld1.reload;

import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.util.Map;

import org.jboss.weld.bootstrap.api.helpers.SimpleServiceRegistry;
import org.jboss.weld.manager.BeanManagerImpl;
import org.jboss.weld.manager.Enabled;
import org.jboss.weld.util.BeansClosure;
import org.junit.Test;

/**
 * Runs in its own surefire execution on weld-core 1.1.5 with rebel.enable_test_hacks=true.
 */
public class BeansClosureTest {

  /**
   * 1.1.5 tests containsKey after a get that found nothing, so a manager mapped to no closure (the
   * trace of a concurrent put) gets null; patched, getClosure builds a closure.
   */
  @Test
  @SuppressWarnings("unchecked")
  public void closureIsBuiltForManagerMappedToNone() throws Exception {
    // A fresh root manager, so no closure for it exists before the null is planted.
    BeanManagerImpl manager = BeanManagerImpl.newRootManager("test", new SimpleServiceRegistry(), Enabled.EMPTY_ENABLED);
    // closureMap is static, so get(null) reads it; mapping the manager to null leaves the state a
    // concurrent put can leave behind.
    Field f = BeansClosure.class.getDeclaredField("closureMap");
    f.setAccessible(true);
    ((Map<Object, Object>) f.get(null)).put(manager, null);
    // weld-core 1.1.10, compiled against, has no getClosure
    assertNotNull(BeansClosure.class.getMethod("getClosure", BeanManagerImpl.class).invoke(null, manager));
  }
}
