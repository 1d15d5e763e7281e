package com.velbevik.view.fragment.chat.thread.model;

import com.velbevik.view.fragment.chat.MessageDocument;

import java.util.Date;

/**
 * A message as the conversation lists it: the document id with the stored message fields. Two
 * messages are equal when their ids are, so a modified or removed document finds its entry.
 */
public class ChatMessage
{
	public final String id;
	public final String text;
	public final String creatorID;
	public final boolean delivered;
	public final Date createdAt;
	
	public ChatMessage(String id, MessageDocument document)
	{
		this.id = id;
		this.text = document.text;
		this.creatorID = document.creatorID;
		this.delivered = document.delivered;
		this.createdAt = document.createdAt;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof ChatMessage && this.id != null && this.id.equals(((ChatMessage)obj).id);
	}
	
	@Override
	public int hashCode()
	{
		return this.id != null ? this.id.hashCode() : 0;
	}
}
