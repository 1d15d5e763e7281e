package com.velbevik.services;

import android.content.Context;
import android.content.Intent;

import java.util.Objects;

/**
 * Builds explicit, action-tagged intents that carry a "VOYAGE_ID" extra.
 */
public final class VoyageIntentFactory {

    /**
     * Creates a new Voyage intent. Intents with the same action are treated as
     * equal, and as equal only for the same voyage when the other one carries a voyage id.
     */
    public static Intent createVoyageIntent(final int voyageId, final String action, final Class<?> componentClass, final Context context) {
        return new Intent(context, componentClass) {
            @Override
            public final boolean filterEquals(final Intent o) {
                if (o == null) return false;
                final int voyageId = o.getIntExtra("VOYAGE_ID", -1);
                final boolean equalsAction = Objects.equals(action, o.getAction());
                // With matching actions, a positive voyage id on the other intent must equal ours:
                // ids 5 and 5 match, 5 and 7 do not. An id of zero, below zero, or missing matches
                // any voyage.
                if (equalsAction && voyageId > 0) return voyageId == getIntExtra("VOYAGE_ID", -1);
                if (equalsAction) return true;
                return super.filterEquals(o);
            }
        }.setAction(action).putExtra("VOYAGE_ID", voyageId);
    }
}
