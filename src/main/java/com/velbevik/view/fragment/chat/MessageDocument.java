package com.velbevik.view.fragment.chat;

import com.google.firebase.firestore.IgnoreExtraProperties;

import java.util.Date;

/**
 * One message document of a thread's messages collection, as Firestore stores it and maps it back
 * through the no-arg constructor and the public fields.
 */
@IgnoreExtraProperties
public class MessageDocument
{
	public String text;
	public int type;
	public String creatorID;
	public boolean delivered;
	public Date createdAt;
}
