/*
 * Binds an Ancillary and three strings to an ActionHolder. On each click it calls
 * openAncillaryTimeUrl on holder.outer, passing the context that holder.outer returns at that
 * moment.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.dao.entity.Ancillary;

/**
 * Calls openAncillaryTimeUrl with the three strings in constructor order. The context comes from holder.outer
 * at click time.
 */
final class ShareClickListener implements View.OnClickListener {
    private final ActionHolder holder;
    private final Ancillary ancillary;
    /**
     * These three fields carry no meaning of their own; only their position in the
     * openAncillaryTimeUrl call gives them one.
     */
    private final String first;
    private final String second;
    private final String third;

    @Override
    public final void onClick(View view) {
        ActionHolder actionHolder = this.holder;
        actionHolder.outer.openAncillaryTimeUrl(actionHolder.outer.getContext(), this.ancillary, this.first, this.second, this.third);
    }

    public ShareClickListener(ActionHolder holder, Ancillary ancillary, String first, String second, String third) {
        this.holder = holder;
        this.ancillary = ancillary;
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
