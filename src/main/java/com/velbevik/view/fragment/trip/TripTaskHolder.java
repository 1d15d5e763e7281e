/*
 * Declares an empty final class with no fields or methods.
 */
package com.velbevik.view.fragment.trip;

public final class TripTaskHolder {
}
