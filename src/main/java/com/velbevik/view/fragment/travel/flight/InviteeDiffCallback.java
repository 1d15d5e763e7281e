/*
 * Tells `DiffUtil` how two invitee lists relate. Rows count as the same item when their ids match,
 * and as unchanged when their `toString` texts match ignoring case. `getOldListSize` and
 * `getNewListSize` read both lists directly, so neither may be null. No change payload is given,
 * since the superclass default returns null.
 */
package com.velbevik.view.fragment.travel.flight;

import androidx.recyclerview.widget.DiffUtil;

import java.util.LinkedList;

public final class InviteeDiffCallback extends DiffUtil.Callback {
    LinkedList<Invitee> newList;
    LinkedList<Invitee> oldList;

    /**
     * The old list comes first. Swapping the arguments reverses the inserts and removals that
     * `DiffUtil` reports.
     */
    public InviteeDiffCallback(final LinkedList<Invitee> mOldList,final LinkedList<Invitee>  mNewList) {
        newList = mNewList;
        oldList = mOldList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(final int oldItemPosition,final int newItemPosition) {
       return oldList.get(oldItemPosition).id == newList.get(newItemPosition).id;
    }

    @Override
    public boolean areContentsTheSame(final int oldItemPosition, final int newItemPosition) {
        return oldList.get(oldItemPosition).toString().equalsIgnoreCase(newList.get(newItemPosition).toString());
    }

    @Override
    public Object getChangePayload(final int oldItemPosition, final int newItemPosition) {
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
