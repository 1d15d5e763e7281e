/*
 * Collects pass/fail flags for one guide's readiness checks and combines them into verdicts. The
 * constructor sets only the name, ipChecked, forceEnabled and priority. Every other flag starts
 * false and is assigned directly through its public field, so each verdict method reports the
 * failing result until callers set those flags. toString prints the flags as a one-line summary.
 */
package com.velbevik.dao.entity;

import com.velbevik.tools.TextUtils2;

public final class GuideValidation {
    public String guideName;
    public boolean ipChecked;
    public boolean forceEnabled;
    public boolean downloaded;
    public boolean routeSynced;
    public boolean routeMapped;
    public boolean poiAvailable;
    public boolean mapsReady;
    public boolean hasWeather;
    public boolean editorialDone;
    public boolean photosSynced;
    public boolean numbersUpdated;
    public boolean ready;
    public boolean hasLocalData;
    public int priority;
    public String notes;

    public GuideValidation(String guideName, boolean ipChecked, boolean forceEnabled, int priority) {
        this.guideName = guideName;
        this.ipChecked = ipChecked;
        this.forceEnabled = forceEnabled;
        this.priority = priority;
    }

    /**
     * Needs all nine content flags; ipChecked, forceEnabled, ready and hasLocalData play no part
     * here.
     */
    public final boolean allChecksPassed() {
        return downloaded && routeSynced && routeMapped && poiAvailable && mapsReady && hasWeather && editorialDone && photosSynced && numbersUpdated;
    }

    /**
     * True as soon as any one of downloaded, mapsReady or editorialDone is false.
     */
    public final boolean isIncomplete() {
        return !downloaded || !mapsReady || !editorialDone;
    }

    public final boolean needsRouteFix() {
        return !downloaded || !editorialDone;
    }

    public final boolean isValidCity() {
        return TextUtils2.isBlank(guideName) || "ghost_city".equalsIgnoreCase(guideName);
    }

    /**
     * forceEnabled bypasses the checks. Otherwise download, route sync, route mapping, POI
     * availability and maps must all be true, while weather, editorial, photos and numbers are not
     * required.
     */
    public final boolean isReady() {
        return forceEnabled || (downloaded &&
                routeSynced &&
                routeMapped &&
                poiAvailable &&
                mapsReady);
    }

    @Override
    public final String toString() {
        // Flags print as 1 or 0 in a fixed order; for example, a downloaded guide named x with
        // nothing else set gives "G:x|D:1|IP:0|RS:0|RM:0|P:0|M:0|W:0|ED:0|PS:0|NU:0". priority,
        // notes, forceEnabled, ready and hasLocalData are left out.
        return "G:" + guideName +
                "|D:" + (downloaded ? 1 : 0) +
                "|IP:" + (ipChecked ? 1 : 0) +
                "|RS:" + (routeSynced ? 1 : 0) +
                "|RM:" + (routeMapped ? 1 : 0) +
                "|P:" + (poiAvailable ? 1 : 0) +
                "|M:" + (mapsReady ? 1 : 0) +
                "|W:" + (hasWeather ? 1 : 0) +
                "|ED:" + (editorialDone ? 1 : 0) +
                "|PS:" + (photosSynced ? 1 : 0) +
                "|NU:" + (numbersUpdated ? 1 : 0);
    }
}
