/*
 * Exposes two shared static constants: a fixed AWS region and a five-entry weight array.
 */
package com.velbevik.attrs;

import com.amazonaws.regions.Regions;

public final class AwsRegionConfig {
    public static final Regions region = Regions.US_EAST_1;

    public static final double[] defaultWeights = { 0.0, 0.0, 0.0, 0.0, 1.0 };
}
