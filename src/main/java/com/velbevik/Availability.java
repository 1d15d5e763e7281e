/*
 * Single-method contract that reports whether something can be used right now.
 */
package com.velbevik;

public interface Availability {
    boolean isAvailable();
}
