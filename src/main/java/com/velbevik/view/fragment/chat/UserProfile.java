/*
 * Firestore model of a user profile, with getters and setters used for mapping, equality by uid,
 * and a lookup of the user's role in a thread.
 */
package com.velbevik.view.fragment.chat;

import com.google.firebase.firestore.IgnoreExtraProperties;
import com.velbevik.tools.TextUtils2;

import java.util.Map;

@IgnoreExtraProperties
public class UserProfile
{
	/**
	 * isTourLeader reads the outer entry and then its inner entry, both under the chatID it is
	 * given.
	 */
	public Map<String, Map<String, Object>> threads;
	public String firstName, lastName, userName, uid;
	public Map<String, Boolean> hasLoggedIn;
	
	public UserProfile(
			String firstName,
			String lastName,
			String userName,
			String uid,
			Map<String, Boolean> hasLoggedIn)
	{
		this.firstName = firstName;
		this.lastName = lastName;
		this.userName = userName;
		this.uid = uid;
		this.hasLoggedIn = hasLoggedIn;
	}
	
	/**
	 * Public no-argument constructor, needed by Firestore's class mapping.
	 */
	public UserProfile()
	{
		super();
	}
	
	public String getFirstName()
	{
		return this.firstName;
	}
	
	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}
	
	public String getLastName()
	{
		return this.lastName;
	}
	
	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}
	
	public String getUserName()
	{
		return this.userName;
	}
	
	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	
	public String getUid()
	{
		return this.uid;
	}
	
	public void setUid(String uid)
	{
		this.uid = uid;
	}
	
	public Map<String, Map<String, Object>> getThreads()
	{
		return this.threads;
	}
	
	public void setThreads(Map<String, Map<String, Object>> threads)
	{
		this.threads = threads;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof UserProfile)
		{
			// A null uid on this side counts as empty, so it matches only a profile whose uid is
			// the empty string. A null uid on the other side never matches, and case is ignored.
			String uid2 = TextUtils2.emptyIfNull(this.uid);
			return uid2.equalsIgnoreCase(((UserProfile)obj).uid);
		}
		return false;
	}
	
	// A stored role value of 2 marks the tour leader
	@SuppressWarnings("UnnecessaryLocalVariable")
	public boolean isTourLeader(String chatID)
	{
		boolean result = false;
		if(this.threads != null)
		{
			// Returns false when there is no threads map, no outer entry or no inner value. For
			// example, threads {"c1": {"c1": 2}} gives true for "c1".
			Object temp = this.threads.get(chatID);
			if(temp == null)
				return false;
			temp = ((Map<String, Object>)temp).get(chatID);
			if(temp == null)
				return false;
			// Going through toString lets a stored Long or a numeric string both parse. A
			// non-numeric value throws NumberFormatException.
			result = Long.valueOf(temp.toString()) == 2;
		}
		return result;
	}
}
