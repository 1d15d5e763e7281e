package com.velbevik.view.fragment.chat.thread.model;

import com.velbevik.view.fragment.chat.ChatThread;

/**
 * A thread document with its id, and whether it holds a message the current user has not read.
 */
public class ThreadInfo extends ChatThread
{
	public final String threadId;
	public final boolean unread;
	
	public ThreadInfo(String threadId, boolean unread, ChatThread thread)
	{
		super(
				thread.lastCreatedMessage,
				thread.lastUpdated,
				thread.voyageID,
				thread.displayName,
				thread.wall,
				thread.users);
		this.threadId = threadId;
		this.unread = unread;
	}
}
