package com.velbevik.view.fragment.travel.flight;

import androidx.recyclerview.widget.h;

import java.util.LinkedList;

/**
 * Compares two invitee lists position by position. Both lists must be non-null.
 */
public final class InviteeDiffCallback extends h.a_2 {
    LinkedList<Invitee> newList;
    LinkedList<Invitee> oldList;

    public InviteeDiffCallback(final LinkedList<Invitee> mOldList,final LinkedList<Invitee>  mNewList) {
        newList = mNewList;
        oldList = mOldList;
    }

    @Override
    public int a() {
        return oldList.size();
    }

    @Override
    public int b() {
        return newList.size();
    }

    @Override
    public boolean a(final int oldItemPosition,final int newItemPosition) {
       // Two entries are the same item when their ids match, whatever their other fields hold.
       return oldList.get(oldItemPosition).id == newList.get(newItemPosition).id;
    }

    @Override
    public boolean b(final int oldItemPosition, final int newItemPosition) {
        // Two entries have the same content when their toString texts match, ignoring case.
        return oldList.get(oldItemPosition).toString().equalsIgnoreCase(newList.get(newItemPosition).toString());
    }

    @Override
    public Object c(final int oldItemPosition, final int newItemPosition) {
        return super.c(oldItemPosition, newItemPosition);
    }
}
