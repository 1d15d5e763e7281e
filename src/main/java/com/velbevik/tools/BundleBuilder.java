/*
 * Builds an Android Bundle with chained calls: each method writes into the public bundle and
 * returns this builder. putInt and put both go through putString, so ints are stored as strings
 * and the item_name key gets its filtering in one place.
 */
package com.velbevik.tools;

import android.os.Bundle;

public final class BundleBuilder {
    public final Bundle bundle = new Bundle();

    public BundleBuilder putInt(final String key, final int value) {
        // -1 is stored as an empty string instead of a number, e.g. putInt(k, -1) stores "" and
        // putInt(k, 7) stores "7".
        return putString(key, value == -1 ? "" : String.valueOf(value));
    }

    public BundleBuilder putString(final String key, final String value) {
        // The key is compared ignoring case; a blank item_name value, or any other key, is stored
        // unchanged at the else branch.
        if ("item_name".equalsIgnoreCase(key) && !TextUtils2.isBlank(value)) {
            // item names starting with a digit or a reserved prefix are not sent
            if ( Character.isDigit(value.charAt(0))
                    || value.startsWith("firebase_")
                    || value.startsWith("google_")
                    || value.startsWith("ga_")) {
                return this;
            }
            // Names are cut to at most 40 characters, e.g. a 50-character name keeps its first 40.
            bundle.putString(key, value.substring(0, Math.min(value.length(), 40)));
        } else {
            bundle.putString(key, value);
        }
        return this;
    }

    public BundleBuilder put(final String key, final String value) {
        return putString(key, value);
    }

    public BundleBuilder putBoolean(final String key, final boolean value) {
        bundle.putBoolean(key, value);
        return this;
    }

}
