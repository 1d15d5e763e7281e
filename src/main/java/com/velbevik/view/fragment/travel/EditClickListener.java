package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.dao.entity.Ancillary;

/**
 * Same openAncillaryUrl call as ActionClickListener. The constructor names fix the order: pkey, itemId,
 * voyageId, transportType, transportId, passed through as first to fifth.
 */
final class EditClickListener implements View.OnClickListener {
    private final ActionHolder holder;
    private final Ancillary ancillary;
    private final String first;
    private final String second;
    private final String third;
    private final String fourth;
    private final String fifth;

    @Override
    public final void onClick(View view) {
        ActionHolder actionHolder = this.holder;
        Ancillary ancillary = this.ancillary;
        String str = this.first;
        String str2 = this.second;
        String str3 = this.third;
        String str4 = this.fourth;
        String str5 = this.fifth;
        actionHolder.outer.openAncillaryUrl(actionHolder.outer.getContext(), ancillary, str, str2, str3, str4, str5);
    }

    public EditClickListener(ActionHolder holder, Ancillary ancillary, String pkey, String itemId, String voyageId, String transportType, String transportId) {
        this.holder = holder;
        this.ancillary = ancillary;
        this.first = pkey;
        this.second = itemId;
        this.third = voyageId;
        this.fourth = transportType;
        this.fifth = transportId;
    }
}
