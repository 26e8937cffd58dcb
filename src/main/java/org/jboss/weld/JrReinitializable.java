package org.jboss.weld;

/**
 * Interface for classes that can be reinitialized.
 *
 * This does no part of the reinitialization on its own, that is up to each implementing class
 *
 */
public interface JrReinitializable {

    /**
     * Redoes the parts of the initialization process that the implementing class requires
     */
    public void reinitialize();
}
