package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.dao.entity.Ancillary;

/**
 * Passes the five strings to openAncillaryUrl in constructor order, so swapping arguments at a call site
 * changes their meaning. The context is read from holder.outer at click time, not stored.
 */
final class ActionClickListener implements View.OnClickListener {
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

    public ActionClickListener(ActionHolder holder, Ancillary ancillary, String first, String second, String third, String fourth, String fifth) {
        this.holder = holder;
        this.ancillary = ancillary;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }
}
