/*
 * Copies a notification record into a new document in the Firestore messages collection, marked
 * unread and not deleted, with the current time as createdAt. The message and data fields are
 * resolved through AppSettings.getStringOrNull. The message text is written twice: as top-level
 * Body and as alert inside the nested Data map, alongside the notification id and voyage id. The
 * write is asynchronous, so the method returns before it finishes and CompletionListener receives
 * the result.
 */
package com.velbevik.api;

import android.content.Context;

import com.google.firebase.firestore.FirebaseFirestore;
import com.velbevik.dao.notification.NotificationRecord;
import com.velbevik.tools.AppSettings;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class NotificationWriter {
	public static void saveNotification(NotificationRecord notification, Context context) {
		FirebaseFirestore db = FirebaseFirestore.getInstance();
		Map<String, Object> params = new HashMap<>();

		String alert = AppSettings.getInstance( context ).getStringOrNull( notification.message );
		params.put("Body", alert );
		params.put("data", AppSettings.getInstance( context ).getStringOrNull( notification.data ) );
		Map<String, Object> dataMap = new HashMap<>();
		dataMap.put( "alert", alert );
		dataMap.put( "nid", notification.sku );
		dataMap.put( "voyage_id", notification.voyageId );
		params.put( "Data", dataMap );
		params.put("createdAt", new Date());
		params.put("deleted", false);
		params.put("nid", notification.sku);
		params.put("read", false);
		params.put("type", "contextual_notification");
		params.put("userId", notification.userId );
		params.put("device", "android");
		// add() lets Firestore generate the document id, so saving the same record twice stores
		// two separate documents.
		db.collection( "apps/tahiti/messages" ).add( params ).addOnCompleteListener( new CompletionListener( notification ) );
	}
}
