/*
 * Fetches a traveler's Azure sign-in settings from the API by email. When the reply has every
 * needed piece, the response body is replaced with a JSON configuration for the Android MSAL
 * library. Each missing piece (empty reply, blank authority, blank app id, blank app signature,
 * blank tenant) ends the method early with its own numeric code written into response.code, and
 * the full path sets 215. Any exception is reported and yields null, so callers must check for
 * null before reading the code.
 */
package com.velbevik.api;

import android.content.Context;

import com.velbevik.cdn.ImageUrls;
import com.velbevik.http.HttpRequests;
import com.velbevik.http.HttpResponse;
import com.velbevik.permission.PermissionUtil;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;

import org.json.JSONObject;

import java.net.URLEncoder;

public final class AzureConfigApi {
	public static HttpResponse<String> getAzureConnectInfo(String email, Context context) {
		try {
			int clientId = 31;
			// The email is URL-encoded so characters such as '+' or '@' survive in the query
			// string; a null email reaches format as null and is rendered as the text "null".
			String url = String.format( ImageUrls.locale, "%s://%s/v1/travelers/azure_connect_info?email=%s&client_id=%d", "https", "api.travelapp.example", email == null ? null : URLEncoder.encode( email, "utf-8" ), clientId );
			JSONObject headers = new JSONObject();
			headers.put( "Content-Type", "application/json" );
			HttpResponse<String> response = HttpRequests.sendWithMethod( url, "", headers, "GET", context );

			if ( !response.isSuccess() )
				return response;

			JSONObject obj = new JSONObject( response.body );
			if ( obj.length() == 0 ) {
				response.code = 218;
				return response;
			}

			//calculate required info from response
			String azureAuthority = obj.optString( "azure_authority" );
			if ( TextUtils2.isBlank( azureAuthority ) ) {
				response.code = 216;
				return response;
			}

			String clientAppId = obj.optString( "azure_app_id" );
			if (TextUtils2.isBlank( clientAppId ) ) {
				response.code = 217;
				return response;
			}

			int i = TextUtils2.stripTrailingSlash( azureAuthority ).lastIndexOf("/");
			if ( i == -1 )
				return response;

			// tenant id is the last path segment of the authority
			String tenantId = TextUtils2.stripTrailingSlash( azureAuthority ).substring( i + 1 );
			String appSignature = PermissionUtil.getAppSignature( context );

			if ( TextUtils2.isBlank( appSignature ) ) {
				response.code = 219;
				return response;
			}

			if ( TextUtils2.isBlank( tenantId ) ) {
				response.code = 220;
				return response;
			}

			response.code = 215;

			response.body = String.format(
				 "{" +
				 		"   \"azure_app_id\": \"%s\"," +
				 		"   \"azure_authority\": \"%s\"," +
				         "   \"android_msal_conf\": {" +
				         "     \"client_id\": \"%s\"," +
				         "     \"authorization_user_agent\": \"DEFAULT\"," +
				         "     \"account_mode\": \"SINGLE\"," +
				         "     \"redirect_uri\": \"%s\"," +
					         "  \"broker_redirect_uri_registered\": true," +
					         "    \"authorities\": [" +
				         "       {" +
				         "         \"type\": \"AAD\"," +
				         "         \"audience\": {" +
				         "           \"type\": \"AzureADMyOrg\"," +
				         "           \"tenant_id\": \"%s\"" +
				         "         }" +
				         "       }" +
				         "     ]" +
				         "   }" +
				         " }",
				clientAppId,
				azureAuthority,
				clientAppId,
				"msauth://" + context.getPackageName() + "/" + URLEncoder.encode( appSignature, "utf-8" ),
				tenantId
			);
			return response;
		}
		catch ( Exception e ) {
			// The current connectivity state is passed with the report, and the method then falls
			// through to return null.
			ExceptionReporter.reportException( e, CommonUtils.isNetworkConnected( context ), "getConfiguration list " );
		}
		return null;
	}
}
