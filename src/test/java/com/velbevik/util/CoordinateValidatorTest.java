/*
 * Checks CoordinateValidator.isValidCoordinate: it accepts a real point and rejects NaN, the 0,0
 * origin, and any latitude beyond ±90 or longitude beyond ±180.
 */
package com.velbevik.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rule that decides whether a stored or sensed position is usable at all. */
public class CoordinateValidatorTest {

    @Test
    public void acceptsARealPointAndRejectsUnsetOrImpossibleOnes() {
        assertTrue(CoordinateValidator.isValidCoordinate(-17.535, -149.569));
        assertFalse(CoordinateValidator.isValidCoordinate(Double.NaN, 10));
        // 0,0 is in range but still refused as an unset position.
        assertFalse(CoordinateValidator.isValidCoordinate(0, 0));
        assertFalse(CoordinateValidator.isValidCoordinate(90.5, 10));
        assertFalse(CoordinateValidator.isValidCoordinate(10, -180.5));
        // -500 falls outside both ranges.
        assertFalse(CoordinateValidator.isValidCoordinate(-500, -500));
    }
}
