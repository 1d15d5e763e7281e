/*
 * Holds a client's settings read from JSON: names and contact details, host and storage settings,
 * feature flags, analytics and sharing keys, legal texts by key, and its ancillaries. Unlike the
 * other records shown, it writes nothing itself, because bindValues binds no values and getSql
 * returns null. The fields are public and are filled by Jackson through the @JsonProperty names.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;
import com.velbevik.tools.databind.NumericBooleanDeserializer;

import java.util.HashMap;

/**
 * Unknown JSON keys are skipped, so a payload with extra settings still maps onto this class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Client extends DbRecord {

    @JsonProperty("id")
    public int id;

    @JsonProperty("name")
    public String name;

    @JsonProperty("product_sku")
    public String product_sku;

    @JsonProperty("display_name")
    public String display_name;

    @JsonProperty("website")
    public String website;

    @JsonProperty("email")
    public String email;

    @JsonProperty("api_hostname")
    public String apiHostname;

    @JsonProperty("cdn_bucket_name")
    public String cdn_bucket_name;


    /**
     * The flags go through NumericBooleanDeserializer and are Boolean objects, so a flag missing
     * from the JSON stays null rather than false.
     */
    @JsonProperty("has_journal")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean has_journal;

    @JsonProperty("has_accommodation")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean has_accommodation;

    @JsonProperty("has_multi_accommodation")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean has_multi_accommodation;

    @JsonProperty("has_voyage")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean has_voyage;

    @JsonProperty("has_repertory")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean has_repertory;

    @JsonProperty("has_trip_load")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean has_trip_load;

    @JsonProperty("has_suggested_itinerary")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean has_suggested_itinerary;

    @JsonProperty("app_menu_minimized")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean app_menu_minimized;

    @JsonProperty("show_alt_background")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean show_alt_background;


    @JsonProperty("google_analytics")
    public String google_analytics;

    @JsonProperty("google_analytics_on_device")
    public String google_analytics_on_device;

    @JsonProperty("fb_app_id")
    public String fb_app_id;

    @JsonProperty("facebook_display_name")
    public String facebook_display_name;

    @JsonProperty("facebook_og_path")
    public String facebook_og_path;

    @JsonProperty("share_url")
    public String share_url;

    @JsonProperty("branch_api_key")
    public String branch_api_key;

    @JsonProperty("ios_app_id")
    public String ios_app_id;

    @JsonProperty("booking_affiliate_id")
    public String booking_affiliate_id;

    @JsonProperty("mobile_booking_forward_email")
    public String mobile_booking_forward_email;

    @JsonProperty("skobbler_api_key")
    public String skobbler_api_key;

    @JsonProperty("s3_region")
    public String s3_region;


    @JsonProperty("support_email")
    public String supportEmail;

    /**
     * These two settings are plain strings, not Booleans, so their values are kept exactly as they
     * appear in the JSON.
     */
    @JsonProperty("user_names_can_blank")
    public String user_names_can_blank;

    @JsonProperty("user_poi_reviewable")
    public String user_poi_reviewable;

    /**
     * Filled from a JSON object of string keys and string values, and left null when the key is
     * absent.
     */
    @JsonProperty("terms_conditions")
    public HashMap<String, String> terms_conditions;

    @JsonProperty("privacy_policy")
    public HashMap<String, String> privacy_policy;

    /**
     * Read from the "Ancillary" array into Ancillary objects, and left null when the key is
     * absent.
     */
    @JsonProperty("Ancillary")
    public Ancillary[] ancillaries;


    public Client() {
        super();
    }

    /**
     * Left empty because this record has no statement to bind values to.
     */
    @Override
    public final void bindValues(ParamBinder stat, int entityIndex, DatabaseDao db) throws Exception {
    }

    @Override
    public final String getSql() {
        // Returns null instead of SQL, so no insert statement is defined for a client.
        return null;
    }
}
