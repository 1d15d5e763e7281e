/*
 * Firestore model of a chat thread, plus static helpers that write threads. createChatThread adds
 * the thread document. ChatThreadCreateListener passes the result to onThreadCreated, which
 * records the new thread id under both users in one batch. ChatThreadBatchListener then calls
 * completeWithTask to notify the caller. The two update methods change only the timestamp, the
 * last message and one user's read marker.
 */
package com.velbevik.view.fragment.chat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.IgnoreExtraProperties;
import com.google.firebase.firestore.WriteBatch;
import com.velbevik.view.fragment.chat.thread.model.ChatMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * When a snapshot is mapped to this class, Firestore skips document fields that have no matching
 * member.
 */
@IgnoreExtraProperties
public class ChatThread
{
	public String lastCreatedMessage = "";
	public Date lastUpdated;
	public String voyageID = "",
	
					displayName = "";
	public boolean wall;
	/**
	 * Keyed by user id. Each inner map holds that user's state, including lastReadMessage, which
	 * the update methods write through dotted field paths.
	 */
	public Map<String, Map<String, Object>> users;
	
	/**
	 * Firestore needs a public no-argument constructor to build instances from snapshots.
	 */
	public ChatThread()	{ }
	
	public ChatThread(
			String lastCreatedMessage,
			Date lastUpdated,
			String voyageID,
			String displayName,
			boolean wall,
			Map<String, Map<String, Object>> users)
	{
		this.lastCreatedMessage = lastCreatedMessage;
		this.lastUpdated = lastUpdated;
		this.voyageID = voyageID;
		this.displayName = displayName;
		this.wall = wall;
		this.users = users;
	}
	
	public static void createChatThread(
			final ChatThread thread,
			final String currentUserId,
			final String otherUserId,
			final FirebaseFirestore db,
			final OnCompleteListener<DocumentReference> listener)
	{
		db.collection("apps/tahiti/threads")
				.add(thread)
				.addOnCompleteListener(new ChatThreadCreateListener(
						db, currentUserId, thread, otherUserId, listener));
	}
	
	// Registers the newly created thread under both users, then notifies the listener
	static void onThreadCreated(
			final FirebaseFirestore db,
			final String currentUserId,
			final ChatThread thread,
			final String currentContactId,
			final OnCompleteListener tg,
			final Task<DocumentReference> t)
	{
		// If the add fails, no user document is touched and the listener is never called.
		if(t.isSuccessful())
		{
			final DocumentReference dr = t.getResult();
			final String threadId = dr.getId();
			final WriteBatch b = db.batch();
			// Dots in the path address nested map entries. With voyageID "v1" and thread id "abc",
			// only threads.v1.abc is set to 1, and other threads under v1 stay. The batch commits
			// both updates together or neither, and fails if a user document does not exist.
			b.update(
					db.collection("apps/tahiti/users")
							.document(currentUserId),
					String.format("threads.%s.%s", thread.voyageID, threadId) ,
					1);
			b.update(
					db.collection("apps/tahiti/users")
							.document(currentContactId),
					String.format("threads.%s.%s", thread.voyageID, threadId),
					1);
			final Task<Void> t2 = b.commit();
			
			// A null listener still commits the batch, but nothing observes the outcome.
			if(tg != null)
			{
				t2.addOnCompleteListener(new ChatThreadBatchListener(tg, t));
			}
		}
	}
	
	/**
	 * Passes the caller the add task rather than the batch task, so getResult yields the new
	 * thread's DocumentReference. The batch task t2 is not examined.
	 */
	static void completeWithTask(
			OnCompleteListener tg,
			Task<DocumentReference> t,
			Task<Void> t2)
	{
		tg.onComplete(t);
	}
	
	public static void updateLastCreatedMessage(
			final String message,
			final String currentUserId,
			final String chatID,
			final FirebaseFirestore db)
	{
		final Map<String, Object> data = new HashMap<>();
		data.put("lastCreatedMessage", message);
		// Uses the device clock, not a server timestamp.
		data.put("lastUpdated", new Date());
		// The sender's read marker becomes the same message: user "u1" writes
		// users.u1.lastReadMessage, and other users' entries stay unchanged.
		data.put(
				String.format("users.%s.lastReadMessage", currentUserId),
				message);
		// update changes only the listed fields, fails if the thread document is missing, and its
		// task is not observed here.
		db.document(String.format("apps/tahiti/threads/%s", chatID))
				.update(data);
	}
	
	public static void updateReadStatus(
			final String chatID,
			final String currentUserId,
			final ChatMessage tm)
	{
		// Uses the default Firestore instance and stores the message's id as the read marker.
		updateLastReadCreatedMessage(
				tm.id,
				currentUserId,
				chatID,
				FirebaseFirestore.getInstance());
	}
	
	public static void updateLastReadCreatedMessage(
			final String id,
			final String currentUserId,
			final String chatID,
			final FirebaseFirestore db)
	{
		// Unlike updateLastCreatedMessage, this leaves lastCreatedMessage unchanged and moves only
		// the timestamp and this user's read marker.
		final Map<String, Object> data = new HashMap<>();
		data.put("lastUpdated", new Date());
		data.put(
				String.format("users.%s.lastReadMessage", currentUserId), id);
		db.document(String.format("apps/tahiti/threads/%s", chatID))
				.update(data);
	}
	
	public String getLastCreatedMessage()
	{
		return this.lastCreatedMessage;
	}
	
	public void setLastCreatedMessage(String lastCreatedMessage)
	{
		this.lastCreatedMessage = lastCreatedMessage;
	}
	
	public Date getLastUpdated()
	{
		return this.lastUpdated;
	}
	
	public void setLastUpdated(Date lastUpdated)
	{
		this.lastUpdated = lastUpdated;
	}
	
	public String getVoyageID()
	{
		return this.voyageID;
	}
	
	public void setVoyageID(String voyageName)
	{
		this.voyageID = voyageName;
	}
	
	public String getDisplayName()
	{
		return this.displayName;
	}
	
	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}
	
	public boolean isWall()
	{
		return this.wall;
	}
	
	public void setWall(boolean isWall)
	{
		this.wall = isWall;
	}
	
	public Map<String, Map<String, Object>> getUsers()
	{
		return this.users;
	}
	
	public void setUsers(Map<String, Map<String, Object>> users)
	{
		this.users = users;
	}
}
