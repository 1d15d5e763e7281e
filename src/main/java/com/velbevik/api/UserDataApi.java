/*
 * Fetches the signed-in user's favorites and itineraries from the web backend. Both methods build
 * the same JSON parameter set: device type, notification udid, selected guide location and sku
 * when available, and the authentication token. They then encrypt it with AES-ECB under a key
 * obtained by DES-CBC decryption of three string resources, Base64-encode the result and send it
 * through HttpRequests.getWithDictionary. A successful reply body is parsed into a JSONObject;
 * failures and exceptions give null.
 */
package com.velbevik.api;

import android.content.Context;

import com.velbevik.cdn.ImageUrls;
import com.velbevik.cdn.Urls;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.http.HttpRequests;
import com.velbevik.http.HttpResponse;
import com.velbevik.poi.GuideQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.Base642;
import com.velbevik.tools.CipherUtil;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.tahiti.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class UserDataApi extends AuthenticatedApi{

	public static JSONObject getFavorites( Context context ) {
		try {
			// This uses ImageUrls.locale while getItineraries uses the default locale; the pattern
			// has only a %s field, so both produce the same text.
			String fmt = String.format( ImageUrls.locale, "%s/get_user_favorites_with_user_pois", Urls.webBaseUrl  );
			JSONObject params = new JSONObject();

			params.put( "device_type", AppSettings.getInstance(context).deviceInfo );
			params.put( "udid", CommonUtils.getNotificationId( context ) );

			addLocationInfo( params, context );

			params.put( "authentication_token", getCredentials( context ) );
			HttpResponse<String> response = HttpRequests.getWithDictionary(
				fmt,
				Base642.encode(
					CipherUtil.encryptAesEcb(
						params.toString().getBytes( StandardCharsets.UTF_8 ),
						CipherUtil.decryptDesCbc(
							context.getString( R.string.LPUOKTYJRTHERGYT_sk ),
							context.getString( R.string.LPUOKTYJRTHERGYT_em ),
							context.getString( R.string.LPUOKTYJRTHERGYT_ss )
						)
					)
				),
				context
			);
			// Any non-success response falls through to return null.
			if ( HttpResponse.isSuccessResponse( response ) )
				return new JSONObject( response.body );
		}
		catch ( Exception e ) {
			ExceptionReporter.logException( e, false );
		}
		return null;
	}

	/**
	 * Guide fields are added only when the query returns at least three elements; element 0
	 * becomes location and element 1 becomes guide_sku, and element 2 is not read here. Otherwise
	 * the parameters go out without them.
	 */
	private static void addLocationInfo( JSONObject data, Context context ) throws JSONException {
		final Object[] objects = GuideQueries.getSelectedGuideInfo( SuggestionDao.getInstance( context ) );
		if ( objects != null && objects.length >= 3 ) {
			data.put( "guide_sku", objects[ 1 ] );
			data.put( "location",  objects[ 0 ] );
		}
	}

	public static JSONObject getItineraries( Context context ) {
		String fmt = String.format( "%s/get_user_itineraries_with_user_pois", Urls.webBaseUrl  );

		try {
			JSONObject params = new JSONObject();

			params.put( "device_type", AppSettings.getInstance( context ).deviceInfo );
			params.put( "udid", CommonUtils.getNotificationId( context ) );

			addLocationInfo( params, context );

			params.put( "authentication_token", getCredentials( context ) );
			HttpResponse<String> response = HttpRequests.getWithDictionary(
				fmt,
				Base642.encode(
					CipherUtil.encryptAesEcb(
						params.toString().getBytes( StandardCharsets.UTF_8 ),
						CipherUtil.decryptDesCbc(
							context.getString( R.string.LPUOKTYJRTHERGYT_sk ),
							context.getString( R.string.LPUOKTYJRTHERGYT_em ),
							context.getString( R.string.LPUOKTYJRTHERGYT_ss )
						)
					)
				),
				context
			);
			// A non-authoritative reply (HTTP 203) is mapped to the fixed object {"result": 203}
			// instead of parsing its body, giving callers a value distinct from both normal data
			// and the null returned on failure.
			if ( response.isNonAuthoritative() )
				return new JSONObject( "{\"result\" : 203}" );
			else if ( response.isOk() )
				return new JSONObject( response.body );
		}
		catch ( Exception e ) {
			ExceptionReporter.logException( e, false );
		}
		return null;
	}
}
