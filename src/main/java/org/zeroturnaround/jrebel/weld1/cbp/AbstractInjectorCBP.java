package org.zeroturnaround.jrebel.weld1.cbp;

/**
 * Drops the cached injection target of a class whose annotations changed, so the next inject
 * builds it anew. The Weld 1.1 servlet counterpart of WeldAnnotationProcessorCBP.
 */
public class AbstractInjectorCBP extends WeldAnnotationProcessorCBP {

  @Override
  protected String getCacheFieldName() {
    // The name of the field that holds the injection target cache in the patched class.
    return "cache";
  }
}
