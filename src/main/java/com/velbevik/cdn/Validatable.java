package com.velbevik.cdn;

/**
 * Has one abstract method, so a lambda can implement it.
 */
public interface Validatable {
    /**
     * Returns whether the operation is cancelled.
     * @return true = cancelled, false = still running
     */
    boolean isCancelled();
}
