/*
 * Jackson-bound target place of a notification; unknown JSON properties are ignored instead of
 * failing the parse.
 */
package com.velbevik.dao.notification;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The place a scheduled notification points to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationLocation {
    @JsonProperty("name")
    public String name;
    @JsonProperty("address")
    public String address;
    /**
     * Missing latitude or longitude in the JSON leaves 0.0, since these are primitive doubles.
     */
    @JsonProperty("latitude")
    public double latitude;
    @JsonProperty("longitude")
    public double longitude;
}
