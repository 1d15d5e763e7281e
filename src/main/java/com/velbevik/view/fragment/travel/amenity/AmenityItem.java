/*
 * Holds one amenity's headline, description and picture source, read from a JSON object, and
 * compares equal on the numeric id alone.
 */
package com.velbevik.view.fragment.travel.amenity;

import com.velbevik.tools.FileUtil;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.fragment.ImageFragment;

import org.json.JSONObject;

public final class AmenityItem extends ImageFragment.ImageArgs {
    String headline, description;
    private final int itemId;
    public AmenityItem(final int itemId, final JSONObject jsonAmenity) {
        this.itemId = itemId;
        // optString gives an empty string for a missing key, so each text field starts non-null.
        this.headline = TextUtils2.emptyIfNull(jsonAmenity.optString("headline"));
        this.description = TextUtils2.emptyIfNull(jsonAmenity.optString("description"));
        this.url = TextUtils2.emptyIfNull(jsonAmenity.optString("picture"));
        // The cache file name comes from the picture url with _large appended.
        this.pictureName = FileUtil.fileNameFromUrl(url) + "_large";
    }

    @Override
    public final boolean equals(final Object obj) {
        return obj instanceof AmenityItem && ((AmenityItem) obj).itemId == itemId;
    }

}
