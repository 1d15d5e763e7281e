/*
 * Declares an empty final class with no fields or methods.
 */
package com.velbevik.generated;

public final class GeneratedMarker {
}
