/*
 * Marker interface with no members; implementing it adds no behaviour.
 */
package com.velbevik.common;

public interface Tag {
}
