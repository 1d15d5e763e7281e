/*
 * Sends account requests (sign-up, login and password reset) plus a guide lookup that carries the
 * user's token, all to the server named by the static baseUrl. Sign-up and login both pair their
 * fields with a device block holding the notification id as udid, the platform, a phone or tablet
 * type and the default locale. Each call returns the HttpRequests response or, after logging any
 * exception, null. baseUrl must be assigned before these methods run; while it is blank every URL
 * is a bare path such as "/user/auth".
 */
package com.velbevik.api;

import android.content.Context;
import android.os.Build;

import com.velbevik.http.HttpRequests;
import com.velbevik.http.HttpResponse;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;

import org.json.JSONObject;

import java.util.Locale;

public final class UserApi {
	/**
	 * Public and mutable; callers assign it, and only getBaseUrl reads it.
	 */
	public static String baseUrl = "";

	public static HttpResponse<String> signUp(String firstName, String lastName, String password, String country, String city, String email, boolean subscribed, Context context) {
		try {
			String udid = CommonUtils.getNotificationId( context );
			JSONObject user = new JSONObject();
			user.put( "email", email );
			user.put( "first_name", firstName );
			user.put( "last_name", lastName );
			user.put( "password", password );
			user.put( "home_city", city );
			user.put( "country", country );
			user.put( "subscribed", subscribed );

			JSONObject device = new JSONObject();
			device.put("udid", udid);
			device.put("system", "mobile_app");
			device.put("platform", "android");
			// CommonUtils.isLargeScreen decides between "tablet" and "phone".
			device.put("type", CommonUtils.isLargeScreen(context) ? "tablet" : "phone");
			device.put("campaign", "mobile app sign up - android");
			device.put("locale", Locale.getDefault().toString());
			JSONObject body = new JSONObject();
			body.put("user", user);
			body.put("device", device);
			// Sign-up is the only request here that also sends app version, OS and OS version
			// headers.
			return HttpRequests.requestWithParams(getBaseUrl() + "/user", body,
				new JSONObject().put("X-API-KEY", "" ).put( "app-version", CommonUtils.getVersionName(context) )
						.put( "app-os", "android" ).put("app-os-version", Build.VERSION.RELEASE)
						.put( "app-fbMode", "standard" ), true, "POST", context );

		} catch (Throwable e) {
			// Errors are logged and turned into null, so callers must treat null as a failed
			// request.
			ExceptionReporter.logException( e, true );
			return null;
		}
	}

	private static String getBaseUrl() {
		// Any blank value is normalised to the empty string, so "%s/user/auth" becomes just
		// "/user/auth".
		if ( TextUtils2.isBlank( baseUrl ) )
			return "";

		return baseUrl;
	}

	public static HttpResponse<String> authenticate(String email, String password, Context context) {
		try {
			String url = String.format("%s/user/auth", getBaseUrl() );
			String udid = CommonUtils.getNotificationId( context );
			JSONObject authRequest = new JSONObject();
			authRequest.put( "email", email );
			authRequest.put( "password", password );

			JSONObject device = new JSONObject();
			device.put("udid", udid);
			device.put("system", "mobile_app");
			device.put("platform", "android");
			device.put("type", CommonUtils.isLargeScreen( context ) ? "tablet" : "phone");
			device.put("locale", Locale.getDefault().toString());
			device.put("campaign", "mobile app sign up - android");

			JSONObject body = new JSONObject();
			body.put("auth_request", authRequest);
			body.put("device", device);
			// Unlike sign-up, login sends only the API-key header.
			return HttpRequests.requestWithParams( url, body, new JSONObject().put( "X-API-KEY", ""), true, "POST", context );
		} catch ( Throwable e ) {
			ExceptionReporter.logException( e, true );
			return null;
		}
	}

	public static HttpResponse<String> getGuides(String token, String udid, Context context) {
		try {
			String url = String.format("%s/user/guides", getBaseUrl());
			JSONObject headers = new JSONObject();
			// The token and udid travel as headers, with an empty body, since this is a GET.
			headers.put("X-API-KEY", "").put("uuid", udid).put("user-auth-token", token).put("User-Agent", "Android");
			return HttpRequests.sendWithMethod(url, "", headers, "GET", context);
		} catch (Throwable e) {
			ExceptionReporter.logException( e, true );
			return null;
		}
	}

	public static HttpResponse<String> requestPasswordReset(String email, Context context) {
		try {
			String url = String.format("%s/user/request_user_password_reset", getBaseUrl());
			JSONObject body = new JSONObject();
			body.put( "email", email );
			return HttpRequests.requestWithParams( url, body, new JSONObject().put("X-API-KEY", ""), true, "POST", context );
		} catch (Throwable e) {
			ExceptionReporter.logException( e, true );
			return null;
		}
	}
}
