package org.zeroturnaround.jrebel.weld1.weblogic;

import java.util.List;

/**
 * Interface for the callback which will be used to reset the existing managed beans and request the server to re-scan for managed beans.
 * 
 * 
 */
public interface JrBeanRescanCallback {
  /**
   * The returned elements may be Class objects or class-name Strings; rescan() accepts only these
   * two kinds.
   */
  List<?> rescan();
}
