/*
 * Holds one flight-alert invitee. It is filled by Jackson from snake_case keys, from a contact
 * picked on the device, or from given names and an email. `copyList` deep-copies a list field by
 * field. `equals` compares id and the four strings without case, with null read as empty. `toJson`
 * sends back only email and names.
 */
package com.velbevik.view.fragment.travel.flight;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedList;

/**
 * Extra keys in the server JSON are ignored instead of making `readValue` in
 * `FlightItem.loadInvitees` throw.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Invitee {
    @JsonProperty("first_name")
    public String first_name;
    @JsonProperty("last_name")
    public String last_name;
    @JsonProperty("email")
    public String email;
    @JsonProperty("status")
    public String status;
    /**
     * Stays 0 when the JSON has no id, and also for invitees built by the other public
     * constructors.
     */
    @JsonProperty("id")
    public int id;

    /**
     * Jackson uses this no-argument constructor before filling the annotated fields.
     */
    public Invitee(){

    }

    private Invitee(final Invitee loc) {
        this.id = loc.id;
        this.first_name = loc.first_name;
        this.last_name = loc.last_name;
        this.email = loc.email;
        this.status = loc.status;
    }

    /**
     * Reads the first row of the picked contact URI. The display name goes into `last_name`, and
     * `first_name` stays null. On a null URI, an empty cursor or any exception, the fields keep
     * whatever was set so far.
     */
    public Invitee(final Intent data, final Activity activity)
    {
        Cursor contactCursor=null;
        try {
            final Uri contactUri = data.getData();
            if(contactUri==null) return;
            contactCursor = activity.getContentResolver().query(contactUri, null, null, null, null);
            if (contactCursor != null && contactCursor.moveToFirst()) {
                this.last_name= contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                this.email= contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                 }
        } catch (final Exception e) {
            ExceptionReporter.logException(e, false);
        }finally {
            // A finally block runs on every exit, including the early return for a null URI.
            CommonUtils.closeCursor(contactCursor);
        }

    }

    public Invitee(final String firstName,final String lastName,final String email){
        this.first_name=firstName;
        this.last_name=lastName;
        this.email=email;
    }

    public static LinkedList<Invitee> copyList(final LinkedList<Invitee> trackers) {
        final LinkedList<Invitee> results= new LinkedList<>();

        // A null input gives an empty list rather than null.
        if(trackers==null) return  results;

        for(final Invitee t:trackers){
            results.add(new Invitee(t));
        }

        return results;
    }

    @Override
    public boolean equals(final Object other) {
        if(!(other instanceof Invitee)) return  false;

        final Invitee location= (Invitee) other;
        // `emptyIfNull` makes null and "" match. For example, first names "Ann" and "ann" are
        // equal, and an email of null equals "".
        return  this.id==location.id
               && TextUtils2.emptyIfNull(this.first_name).equalsIgnoreCase(TextUtils2.emptyIfNull(location.first_name))
                && TextUtils2.emptyIfNull(this.last_name).equalsIgnoreCase(TextUtils2.emptyIfNull(location.last_name))
                        && TextUtils2.emptyIfNull(this.email).equalsIgnoreCase(TextUtils2.emptyIfNull(location.email))
                                && TextUtils2.emptyIfNull(this.status).equalsIgnoreCase(TextUtils2.emptyIfNull(location.status));
    }

    public final JSONObject toJson(){
        try {
            // Id and status are not written. In org.json, `put` with a null value removes the key,
            // so null fields are left out of the object.
            return new JSONObject()
                    .put("email",email)
                    .put("first_name",first_name)
                    .put("last_name",last_name);
        } catch (final JSONException e) {
            ExceptionReporter.logException(e,false);
            // If building fails, an empty object is returned so callers still get something to add
            // to the array.
            return new JSONObject();
        }
    }
}
