package com.velbevik.dao.entity.base;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.Availability;
import com.velbevik.tools.TextUtils2;

/**
 * One downloadable file of the guide index: its url and the timestamp of the version it holds.
 * It is available when it has a url.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CachedEntry implements Availability {
    @JsonProperty("url")
    public String url;
    @JsonProperty("timestamp")
    public Long timestamp;

    @Override
    public boolean isAvailable() {
        return !TextUtils2.isBlank(url);
    }
}
