/*
 * Shared comparator that casts both arguments to ThreadItem and orders them by
 * ThreadListDialog.compareThreads. Any other element type throws ClassCastException.
 */
package com.velbevik.view.fragment.chat.thread;

import com.velbevik.view.fragment.chat.ui.item.ThreadItem;

import java.util.Comparator;

final class ItemComparator implements Comparator
{
	public static final ItemComparator instance =
			new ItemComparator();
	
	@Override
	public final int compare(final Object o1, final Object o2)
	{
		return ThreadListDialog.compareThreads(
				(ThreadItem)o1, (ThreadItem)o2);
	}
}
