/*
 * Builds authenticated REST calls for a traveler's journals: list, fetch, create, update, delete,
 * and presigned URLs for journal entries, with a separate variant for video. Each method formats a
 * URL under /v1/travelers/{traveler}/journals, sets Authorization and JSON content-type headers,
 * and hands off to HttpRequests. updateJournal and deleteJournal take the traveler number from the
 * stored user info's position field, while the other methods use AppSettings.getShareId. Every
 * method catches its own exceptions, logs or reports them and returns null, so a null result means
 * no response was obtained.
 */
package com.velbevik.api;

import android.content.Context;

import com.velbevik.cdn.ImageUrls;
import com.velbevik.http.HttpRequests;
import com.velbevik.http.HttpResponse;
import com.velbevik.poi.TravelerInfo;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;

import org.json.JSONObject;

public final class JournalApi extends AuthenticatedApi {

    /**
     * Sends data as the PUT body; unlike the other methods here it fills Authorization from
     * getAuthorizationHeader rather than getEncodedCredentials.
     */
    public static HttpResponse<String> updateJournal( int id, JSONObject data, Context context ) {
        try {
            TravelerInfo userInfo = AppSettings.getInstance( context ).getUserInfo( context );
            // The user's position field supplies the traveler segment, e.g. position 12 and id 5
            // give .../travelers/12/journals/5.
            String replacedUrl = String.format( ImageUrls.locale, "https://api.travelapp.example/v1/travelers/%d/journals/%d",  userInfo.position , id  );

            JSONObject headers = new JSONObject();
            headers.put( "Authorization",getAuthorizationHeader( context ) );
            headers.put( "Content-Type", "application/json" );

            return HttpRequests.requestWithParams( replacedUrl, data, headers , true, "PUT", context );
        }
        catch ( Throwable e ) {
            ExceptionReporter.logException( e, false );
        }
        return null;
    }

    public static HttpResponse<String> deleteJournal( int id , Context context) {
        try {
            TravelerInfo userInfo = AppSettings.getInstance( context ).getUserInfo( context );
            String replacedUrl = String.format( ImageUrls.locale, "https://api.travelapp.example/v1/travelers/%d/journals/%d",  userInfo.position , id  );

            JSONObject headers = new JSONObject();
            headers.put( "Authorization", getEncodedCredentials( context ) );
            headers.put( "Content-Type", "application/json" );

            return HttpRequests.requestWithParams( replacedUrl, null, headers , false, "DELETE", context );
        }
        catch ( Throwable e ) {
            ExceptionReporter.logException( e, false );
        }
        return null;
    }

    public static HttpResponse<String> getJournals( Context context ) {
        String url = "";
        try {
            final String format = "%s://%s/v1/travelers/%d/journals";
            url = String.format( ImageUrls.locale, format, "https", "api.travelapp.example", AppSettings.getShareId( context ) );
            JSONObject headers = new JSONObject();
            headers.put( "Authorization", getEncodedCredentials( context ) );
            headers.put( "Content-Type", "application/json" );

            return HttpRequests.sendWithMethod( url, "", headers, "GET", context );
        }
        catch ( Exception e ) {
            ExceptionReporter.reportException( e, CommonUtils.isNetworkConnected( context ), "getJournals list " );
        }
        return null;
    }

    public static HttpResponse<String> getJournal( int id, Context context ) {
        // Zero or negative ids are rejected before any network call, returning null just as a
        // failed request would.
        if ( id <= 0 )
            return null;

        String url = "";
        try {
            final String format = "%s://%s/v1/travelers/%d/journals/%d";
            url = String.format( ImageUrls.locale, format, "https", "api.travelapp.example", AppSettings.getShareId( context ), id );
            JSONObject headers = new JSONObject();
            headers.put( "Authorization", getEncodedCredentials( context ) );
            headers.put( "Content-Type", "application/json" );

            return HttpRequests.sendWithMethod( url, "", headers, "GET", context );
        }
        catch ( Exception e ) {
            // The report tag carries the id so failures for individual journals can be told apart.
            ExceptionReporter.reportException( e, CommonUtils.isNetworkConnected( context ), "getJournals:" + id );
        }
        return null;
    }

    public static HttpResponse<String> createJournal( JSONObject itemJson, Context context ) {
        try {
            final String format = "%s://%s/v1/travelers/%d/journals";
            String url = String.format( ImageUrls.locale, format, "https", "api.travelapp.example", AppSettings.getShareId( context ) );
            JSONObject headers = new JSONObject();
            headers.put( "Authorization", getEncodedCredentials( context ) );
            headers.put( "Content-Type", "application/json" );
            // The item JSON goes as the POST body, under the same headers as the GET calls.
            return HttpRequests.requestWithParams( url, itemJson, headers , true, "POST", context );
        }
        catch ( Throwable e ) {
            ExceptionReporter.logException( e, false );
        }
        return null;
    }

    /**
     * Both ids go into the path, e.g. journal 4 and entry 9 give
     * .../journals/4/journal_entries/9/presigned_url; the raw response is returned for the caller
     * to parse.
     */
    public static HttpResponse<String> getPresignedUrl( int journal_id, int entry_id, Context context ) {
        try {
            final String format = "%s://%s/v1/travelers/%d/journals/%d/journal_entries/%d/presigned_url";
            String url = String.format( ImageUrls.locale, format, "https", "api.travelapp.example", AppSettings.getShareId( context ), journal_id, entry_id );
            JSONObject headers = new JSONObject();
            headers.put( "Authorization", getEncodedCredentials( context ) );
            headers.put( "Content-Type", "application/json" );
            return HttpRequests.sendWithMethod( url, "", headers, "GET", context );
        }
        catch ( Exception e ) {
            ExceptionReporter.logException( e, false );
        }
        return null;
    }

    /**
     * Identical to getPresignedUrl except the final path segment is video_presigned_url.
     */
    public static HttpResponse<String> getVideoPresignedUrl( int journal_id, int entry_id, Context context ) {
        try {
            final String format = "%s://%s/v1/travelers/%d/journals/%d/journal_entries/%d/video_presigned_url";
            String url = String.format( ImageUrls.locale, format, "https", "api.travelapp.example", AppSettings.getShareId( context ), journal_id, entry_id );
            JSONObject headers = new JSONObject();
            headers.put( "Authorization", getEncodedCredentials( context ) );
            headers.put( "Content-Type", "application/json" );
            return HttpRequests.sendWithMethod( url, "", headers, "GET", context );
        }
        catch ( Exception e ) {
            ExceptionReporter.logException( e, false );
        }
        return null;
    }
}
