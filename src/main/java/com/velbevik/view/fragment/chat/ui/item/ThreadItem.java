package com.velbevik.view.fragment.chat.ui.item;

import com.velbevik.view.fragment.chat.thread.model.ThreadInfo;

/**
 * One row of the thread list: the thread it opens.
 */
public class ThreadItem
{
	public final ThreadInfo thread;
	
	public ThreadItem(ThreadInfo thread)
	{
		this.thread = thread;
	}
}
