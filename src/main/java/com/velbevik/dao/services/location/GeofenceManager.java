/*
 * Holds the state shared by the geofencing helpers in this package: the current geofence list, the
 * geofencing client, a lazily built broadcast PendingIntent, the running list-building task and
 * the last location seen. Static helpers read and write two separate boolean settings: the user's
 * own choice under one key, and whether geofencing is active under IS_GEOFENCE_ACTIVED.
 */
package com.velbevik.dao.services.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.velbevik.services.GeofenceBroadcastReceiver;
import com.velbevik.tools.AppSettings;

import java.util.ArrayList;

public final class GeofenceManager {
	/**
	 * Cleared and refilled by GeofenceListTask, emptied by GeofenceRegisterListener, and handed
	 * as-is to the geofencing request.
	 */
	protected ArrayList<Geofence> geofences = new ArrayList<>();

	public static void setUserGeofenceEnabled(Context context, boolean isActive) {
		AppSettings.getInstance(context).putBoolean("m_user_geo_1_", isActive);
	}

	public static boolean isUserGeofenceEnabled(Context context) {
		return AppSettings.getInstance(context).getBoolean("m_user_geo_1_", false);
	}

	public static boolean isGeofenceActive(Context context) {
		return AppSettings.getInstance(context).getBoolean("IS_GEOFENCE_ACTIVED", false);
	}

	public static void setGeofenceActive(Context context, boolean isActive) {
		AppSettings.getInstance(context).putBoolean("IS_GEOFENCE_ACTIVED", isActive);
	}

	final GeofencingClient geofencingClient;
	Context appContext;
	PendingIntent pendingIntent;
	AsyncTask<Void, Void, Boolean> updateTask;
	Location lastLocation;

	public GeofenceManager(Context context) {
		// Only the application context is kept, so the manager does not hold on to an activity.
		appContext = context.getApplicationContext();
		geofencingClient = LocationServices.getGeofencingClient(context);
	}

	/**
	 * Created on first use and reused after that. Request code 0 with FLAG_UPDATE_CURRENT makes
	 * repeated builds resolve to the same broadcast to GeofenceBroadcastReceiver.
	 */
	final PendingIntent getPendingIntent() {
		if (pendingIntent != null) {
			return pendingIntent;
		}
		Intent intent = new Intent(appContext, GeofenceBroadcastReceiver.class);
		return pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
