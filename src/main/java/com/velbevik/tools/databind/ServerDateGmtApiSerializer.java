/*
 * Jackson deserializer that parses a date-time string into epoch milliseconds with a fresh
 * IsoDateFormats.newIsoUtcFormat instance set to GMT. It returns -1 for unparsable text or JSON
 * null.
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
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class ServerDateGmtApiSerializer extends JsonDeserializer {

    @Override
    public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException,
            JsonProcessingException {
        return parseGmtTimestamp(p);

    }

    private static Long parseGmtTimestamp(JsonParser p) throws IOException {
        try {
            // A new format per call means setTimeZone changes only this instance and leaves the
            // shared formats in IsoDateFormats untouched. The device's default time zone then
            // plays no part in reading the text.
            SimpleDateFormat sdf = IsoDateFormats.newIsoUtcFormat();
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            return sdf.parse(p.getText()).getTime();
        } catch (ParseException e) {
            return -1L;
        }
    }

    @Override
    public Object getNullValue(DeserializationContext ctxt) throws JsonMappingException {
        return -1L;
    }

}
