/*
 * Calls the account endpoints of the web API: account creation, confirmation and password-reset
 * mails, login verification and login-mode lookup. The create, resend, reset and verify calls put
 * their JSON parameters in the X-mTrip-Dict header. Those parameters are AES-encrypted with a key
 * recovered by DES-decrypting three string resources, then Base64-encoded. Successful account
 * creation and login copy the response into the traveler record held by AppSettings and save it.
 * The int-returning methods log failures and return -1 instead of throwing, and the three login
 * wrappers all funnel into verifyLogin.
 */
package com.velbevik.api;

import android.content.Context;

import com.velbevik.cdn.FileFetcher;
import com.velbevik.cdn.ImageUrls;
import com.velbevik.cdn.Urls;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.http.HeaderEntry;
import com.velbevik.http.HttpRequests;
import com.velbevik.http.HttpResponse;
import com.velbevik.poi.AncillaryInfo;
import com.velbevik.poi.GroupInfo;
import com.velbevik.poi.TravelerInfo;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.Base642;
import com.velbevik.tools.CipherUtil;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.tahiti.R;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONArray;
import org.json.JSONObject;

public final class UserAccountApi {

	/**
	 * Returns the HTTP status, or -1 when anything throws. It also returns -1 when email or
	 * password is empty; that check comes after the other fields are put and before any request.
	 * The only value of mode that is inspected is 55.
	 */
	public static int createAccount(int mode, String username, String email, String password, Context context) {
		try {
			String url = String.format("%s/create_new_user_account", Urls.webBaseUrl);
			JSONObject obj = new JSONObject();
			obj.put("device_type", AppSettings.getInstance(context).deviceType);
			obj.put("username", username);
			obj.put("guide_id", 41);
			obj.put("udid", CommonUtils.getNotificationId(context));
			obj.put("language", AppSettings.normalizeLanguage(AppSettings.getLocale(context).getLanguage()));
			if (email != null && email.length() > 0 && password != null && password.length() > 0) {
				obj.put("email", email);
				obj.put("password", password);
			} else {
				return -1;
			}

			byte[] encBytes = obj.toString().getBytes(StandardCharsets.UTF_8);
			// The AES key is stored DES-encrypted across three string resources and is decrypted
			// again on every call. The same key derivation is repeated in each request method
			// below.
			String key = CipherUtil.decryptDesCbc(context.getString(R.string.GNVBOAKREWQGTEQO_sk),
					context.getString(R.string.GNVBOAKREWQGTEQO_em), context.getString(R.string.GNVBOAKREWQGTEQO_ss));
			byte[] encryptedBytes = CipherUtil.encryptAesEcb(encBytes, key);
			HttpResponse<String> result = HttpRequests.requestWithContributors(url, true, null,
					new HeaderEntry("X-mTrip-Dict", Base642.encode(encryptedBytes)), context);

			int statusCode = result.code;
			// Statuses 200, 201 and 203 fall through into the storing branch unless mode is 55;
			// 202 and 208 always store. Example: mode 55 with status 201 returns 201 with nothing
			// stored, while mode 0 with 203 stores and returns 203. Any other status, such as 400,
			// skips the switch and is returned unchanged.
			switch (statusCode) {
				case 200:
				case 201:
				case 203:
					// mode 55 returns without storing the account data
					if (mode == 55) {
						break;
					}
				case 202:
				case 208:
					// Each string field of the response is copied through the setter on its line,
					// and optString gives an empty string for an absent key.
					AppSettings appSettings = AppSettings.getInstance(context);
					TravelerInfo userInfo = appSettings.getUserInfo(context);
					JSONObject jsonResult = new JSONObject(result.body);
					userInfo.setSeatPreference(jsonResult.optString("authentication_token"), context);
					userInfo.setRoomType(jsonResult.optString("phone"), context);
					userInfo.setDateOfBirth(jsonResult.optString("first_name"), context);
					userInfo.setPhoneNumber(jsonResult.optString("last_name"), context);
					userInfo.setEmergencyContact(jsonResult.optString("username"), context);
					userInfo.setPassportNumber(jsonResult.optString("email"), context);
					userInfo.setAllergies(jsonResult.optString("urlname"), context);
					userInfo.setDiet(jsonResult.optString("avatar"), context);
					// getInt throws when "id" is absent. The catch then returns -1 after the
					// setters above have run but before saveUserInfo is reached.
					userInfo.position = jsonResult.getInt("id");
					AnalyticsHelper.setUserId2(context, String.valueOf(userInfo.position));
					appSettings.saveUserInfo(userInfo, context);
					break;
			}

			return statusCode;
		} catch (Throwable ex) {
			ExceptionReporter.logException(ex, false);
			return -1;
		}
	}

	public static int resendConfirmation(String email, Context context) {
		// Stays -1 unless a response arrives, so the analytics call in finally records -1 for any
		// failure before or during the call.
		int statusCode = -1;
		try {
			String url = String.format("%s/resend_user_confirmation", Urls.webBaseUrl);
			JSONObject json = new JSONObject();
			json.put("device_type", AppSettings.getInstance(context).deviceType);
			json.put("udid", CommonUtils.getNotificationId(context));
			json.put("guide_id", 41);
			json.put("email", email);
			byte[] encBytes = json.toString().getBytes(StandardCharsets.UTF_8);
			String encKey = CipherUtil.decryptDesCbc(context.getString(R.string.GNVBOAKREWQGTEQO_sk),
					context.getString(R.string.GNVBOAKREWQGTEQO_em), context.getString(R.string.GNVBOAKREWQGTEQO_ss));
			byte[] encryptedBytes = CipherUtil.encryptAesEcb(encBytes, encKey);
			// No method is set on the builder, so OkHttp sends a GET and the parameters travel
			// only in the header.
			Request request = new Request.Builder().url(url)
					.addHeader("X-mTrip-Dict", Base642.encode(encryptedBytes))
					.build();

			// Uses a copy of the shared client with one-minute (60,000 ms) connect and read
			// timeouts. Try-with-resources closes the response.
			try (Response response = FileFetcher.client()
					.newBuilder()
					.connectTimeout(1 * 60 * 1000, TimeUnit.MILLISECONDS)
					.readTimeout(1 * 60 * 1000, TimeUnit.MILLISECONDS)
					.build()
					.newCall(request)
					.execute()) {
				statusCode = response.code();
			} catch (Throwable th) {
				ExceptionReporter.logException(th, false);
			}
		} catch (Throwable th) {
			ExceptionReporter.logException(th, false);
		} finally {
			// Runs on every path, including exceptions, so each attempt is reported with its final
			// status.
			AnalyticsReporter.logResendPassword(statusCode);
		}

		return statusCode;
	}

	public static int sendResetPassword(String email, Context context) {
		// Follows the same flow as resendConfirmation, but against the reset endpoint. Here the
		// inner catch passes true to logException.
		int statusCode = -1;
		try {
			String url = String.format("%s/send_reset_password", Urls.webBaseUrl);
			JSONObject json = new JSONObject();
			json.put("device_type", AppSettings.getInstance(context).deviceType);
			json.put("udid", CommonUtils.getNotificationId(context));
			json.put("email", email);
			json.put("guide_id", 41);
			byte[] encBytes = json.toString().getBytes(StandardCharsets.UTF_8);
			String key2 = CipherUtil.decryptDesCbc(context.getString(R.string.GNVBOAKREWQGTEQO_sk),
					context.getString(R.string.GNVBOAKREWQGTEQO_em), context.getString(R.string.GNVBOAKREWQGTEQO_ss));
			byte[] encrypted = CipherUtil.encryptAesEcb(encBytes, key2);
			Request request = new Request.Builder().url(url)
					.addHeader("X-mTrip-Dict", Base642.encode(encrypted))
					.build();

			try (Response response = FileFetcher.client()
					.newBuilder()
					.connectTimeout(1000 * 60, TimeUnit.MILLISECONDS)
					.readTimeout(1000 * 60, TimeUnit.MILLISECONDS)
					.build()
					.newCall(request)
					.execute()) {
				statusCode = response.code();
			} catch (Throwable th) {
				ExceptionReporter.logException(th, true);
			}
		} catch (Throwable th) {
			ExceptionReporter.logException(th, false);
		} finally {
			AnalyticsReporter.logResetPassword(statusCode);
		}

		return statusCode;
	}

	/**
	 * Builds login parameters from whichever arguments are not blank and sends them to one of two
	 * endpoints chosen by loginType. On success it replaces the stored traveler data and imports
	 * groups and ancillaries. Returns the possibly remapped status, or -1 on any exception.
	 */
	public static int verifyLogin(String facebookToken, String email, String password, String firstName, String lastName, String bookingReference, String userId, String authToken, String loginType, String auth0Token, String azureToken, String oktaToken, int mode, DatabaseAccess db, Context context) {
		HttpResponse<String> result = null;
		try {
			JSONObject json = new JSONObject();
			json.put("device_type", AppSettings.getInstance(context).deviceType);
			json.put("language", AppSettings.normalizeLanguage(AppSettings.getLocale(context).getLanguage()));
			json.put("udid", CommonUtils.getNotificationId(context));
			json.put("guide_id", 41);
			json.put("with_ancillaries", false);

			if (!TextUtils2.isBlank(firstName)) {
				json.put("first_name", firstName);
			}

			if (!TextUtils2.isBlank(lastName)) {
				json.put("last_name", lastName);
			}

			if (!TextUtils2.isBlank(bookingReference)) {
				json.put("booking_reference", bookingReference);
			}

			if (!TextUtils2.isBlank(userId)) {
				json.put("id", userId);
			}

			if (!TextUtils2.isBlank(authToken)) {
				json.put("authentication_token", authToken);
			}

			if (!TextUtils2.isBlank(auth0Token)) {
				json.put("auth0_token", auth0Token);
			}

			if (!TextUtils2.isBlank(azureToken)) {
				json.put("azure_token_2", azureToken);
			}

			if (!TextUtils2.isBlank(oktaToken)) {
				json.put("okta_token", oktaToken);
			}

			// The email goes under "email" when an Azure token is present and under
			// "user_name_or_email" otherwise; loginWithAzure takes the first path.
			if (!TextUtils2.isBlank(email)) {
				json.put(TextUtils2.isBlank(azureToken) ? "user_name_or_email" : "email", email);
			}

			if (!TextUtils2.isBlank(password)) {
				json.put("user_password", password);
			}

			if (!TextUtils2.isBlank(facebookToken)) {
				json.put("user_facebook_access_token", facebookToken);
			}

			// booking_id and name_booking_id, compared ignoring case, pick the
			// verify_user_login_without_password endpoint. Every other type, including null, uses
			// verify_user_login.
			boolean isBooking = "booking_id".equalsIgnoreCase(loginType) || "name_booking_id".equalsIgnoreCase(loginType);

			String formattedUrl = ("booking_id".equalsIgnoreCase(loginType)
					|| "name_booking_id".equalsIgnoreCase(loginType))
					? String.format("%s/verify_user_login_without_password", Urls.webBaseUrl)
					: String.format("%s/verify_user_login", Urls.webBaseUrl);
			result = HttpRequests.requestWithContributors(formattedUrl, true, null,
					new HeaderEntry("X-mTrip-Dict", Base642.encode(CipherUtil.encryptAesEcb(json.toString().getBytes(StandardCharsets.UTF_8), CipherUtil.decryptDesCbc(
							context.getString(R.string.GNVBOAKREWQGTEQO_sk), context.getString(R.string.GNVBOAKREWQGTEQO_em), context.getString(R.string.GNVBOAKREWQGTEQO_ss))))),
					context);
			int statusCode;
			// booking logins report these responses with the dedicated code 230
			if (isBooking && (result.isAccepted() || result.isNonAuthoritative())) {
				result.code = 230;
			}

			if (result.isOk()) {
				if (json.has("push_notification_info")) {
					AppSettings.getInstance(context).putBoolean("KEY_HAS_NOTIF_SENDED", true);
				}

				AppSettings appSettings = AppSettings.getInstance(context);
				// Existing login data is reset before the traveler record is fetched and refilled
				// below.
				if (AppSettings.hasLoginData(context)) {
					appSettings.resetUserData(context);
				}

				TravelerInfo userInfo = appSettings.getUserInfo(context);
				JSONObject jsonResult = new JSONObject(result.body);
				userInfo.setSeatPreference(jsonResult.optString("authentication_token"), context);
				userInfo.setRoomType(jsonResult.optString("phone"), context);
				userInfo.setDateOfBirth(jsonResult.optString("first_name"), context);
				userInfo.setPhoneNumber(jsonResult.optString("last_name"), context);
				userInfo.setEmergencyContact(jsonResult.optString("username"), context);
				userInfo.setPassportNumber(jsonResult.optString("email"), context);
				userInfo.setAllergies(jsonResult.optString("urlname"), context);
				userInfo.setDiet(jsonResult.optString("avatar"), context);
				// optInt yields 0 when "id" is missing, unlike getInt in createAccount, so a
				// missing id does not abort the login.
				userInfo.position = jsonResult.optInt("id");
				JSONArray jsonResultGroupInfos = jsonResult.optJSONArray("group_infos_array");
				// Groups are imported under the new user id, and only when a database is supplied.
				if (db != null) {
					GroupInfo.importGroups(db, jsonResultGroupInfos, userInfo.position, true, true);
				}

				appSettings.saveUserInfo(userInfo, context);
				if (jsonResult.has("ancillaries")) {
					// Ancillaries are imported only when the response has that key, under its
					// group_id, which is 0 when absent.
					AncillaryInfo.importAncillaries(jsonResult.optJSONArray("ancillaries"), jsonResult.optInt("group_id"), null, db);
				}

				AnalyticsHelper.setUserId2(context, String.valueOf(userInfo.position));
			} else {
				result.hasStatus(201);
			}

			statusCode = result.code;
			return statusCode;
		} catch (Throwable ex) {
			ExceptionReporter.logException(ex, true);
			return -1;
		} finally {
			if (result != null) {
				result.isOk();
			}

			// -501 marks attempts where no response was obtained, for example an exception while
			// building or sending the request. Otherwise the logged code is the possibly remapped
			// one.
			AnalyticsReporter.logLogin(loginType, result != null ? result.code : -501);
		}
	}

	public static int loginWithAzure(String email, String azureToken, DatabaseAccess db, Context context) {
		// Azure login uses type msal with only the email and Azure token set.
		return verifyLogin("", email, "", "", "", "", "", "", "msal", "", azureToken, "", -1, db, context);
	}

	public static int loginWithBooking(String first, String last, String booking, DatabaseAccess db, Context context) {
		// Booking login by first name, last name and booking reference. Type booking_id routes it
		// to the password-less endpoint.
		return verifyLogin("", "", "", first, last, booking, "", "", "booking_id", null, null, "", -1, db, context);
	}

	public static HttpResponse<String> getLoginMode(String email, Context context) {
		try {
			// A null email stays null, and String.format then writes the text null into the query.
			final String encodedEmail = email != null ? URLEncoder.encode(email, "UTF-8") : null;
			// Formatted with ImageUrls.locale, which governs how the client id 31 is rendered.
			final String url = String.format(ImageUrls.locale, "%s://%s/v1/travelers/get_user_login_mode?email=%s&client_id=%d", "https", "api.travelguide.example", encodedEmail, 31);
			final JSONObject header = new JSONObject();
			header.put("Content-Type", "application/json");
			// Sent without an Authorization header. Returns null when building or sending throws.
			return HttpRequests.sendWithMethod(url, "", header, "GET", context);
		} catch (Exception ex) {
			ExceptionReporter.reportException(ex, CommonUtils.isNetworkConnected(context), "getConfiguration list ");
			return null;
		}
	}

	public static int loginWithEmail(String email, String password, DatabaseAccess db, Context context) {
		// Email and password login through verify_user_login with type email_password.
		return verifyLogin("", email, password, "", "", "", "", "", "email_password", null, null, "", -1, db, context);
	}
}
