package com.velbevik.view.map;

import android.widget.CheckBox;

/**
 * Row of the browse-on-map list: the place, its check box and whether a toggle adds it to the
 * trip (selected) or removes it.
 */
final class ItemHolder {

    int poiId;
    /** The place's guide id, as {@code new Poi(poiId, label)} takes it. */
    int label;
    CheckBox checkBox;
    /** True while the place is not in the trip, so a toggle adds it. */
    boolean selected;
}
