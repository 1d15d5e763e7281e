/*
 * Lists the two ways of travelling.
 */
package com.velbevik.model;

public enum TransportMode {

    WALK,
    METRO

}
