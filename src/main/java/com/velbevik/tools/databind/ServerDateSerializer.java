/*
 * Jackson deserializer that converts a date-time string to epoch milliseconds with the shared
 * IsoDateFormats.dateTimeFormat. It returns -1 when parsing fails or when the JSON value is null.
 */
package com.velbevik.tools.databind;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.velbevik.tools.IsoDateFormats;

import java.io.IOException;
import java.text.ParseException;

public class ServerDateSerializer extends JsonDeserializer {

    @Override
    public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException,
            JsonProcessingException {
        return parseServerTimestamp(p);

    }

    private static Long parseServerTimestamp(JsonParser p) throws IOException {
        try {
            // Uses the shared static format as it stands, so that format's own time zone decides
            // how the text is read. Only ParseException becomes -1, and other exceptions reach
            // Jackson.
            return IsoDateFormats.dateTimeFormat.parse(p.getText()).getTime();
        } catch (ParseException e) {
            return -1L;
        }
    }

    @Override
    public Object getNullValue(DeserializationContext ctxt) throws JsonMappingException {
        return -1L;
    }

}
