/*
 * Jackson-mapped trip document record that ignores unknown JSON properties and sorts by its order
 * field.
 */
package com.velbevik.deeplink;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TripDocument implements Comparable {
    @JsonProperty("document_type")
    public String document_type;
    @JsonProperty("id")
    public int id;
    @JsonProperty("name")
    public String name;
    @JsonProperty("order")
    public int order;
    @JsonProperty("position")
    public String position;
    @JsonProperty("presigned_url")
    public String presigned_url;
    @JsonProperty("text")
    public String text;
    @JsonProperty("url")
    public String url;

    @Override
    public int compareTo(Object o) {
        TripDocument doc = (TripDocument) o;
        if (doc == null) {
            return 1;
        }
        return Integer.compare(this.order, doc.order);
    }

    public final boolean isBeforePosition() {
        return "before".equalsIgnoreCase(this.position);
    }
}
