/*
 * Jackson deserializer that parses a date-only string in GMT and rewrites it as text through
 * IsoDateFormats.getGmtDateFormat. Unlike the timestamp deserializers beside it, it yields a
 * String, with "" for unparsable text or JSON null.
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

public class ServerDateOnlyApiSerializer extends JsonDeserializer {

    @Override
    public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException,
            JsonProcessingException {
        return parseDateOnly(p);
    }

    private static String parseDateOnly(JsonParser p) throws IOException {
        try {
            SimpleDateFormat sdf = IsoDateFormats.newDateOnlyFormat();
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Parsing in GMT keeps the device time zone from affecting the parsed instant. The
            // output layout comes from getGmtDateFormat, not the input pattern. Only
            // ParseException becomes "", and other exceptions reach Jackson.
            return IsoDateFormats.getGmtDateFormat().format(sdf.parse(p.getText()));
        } catch (ParseException e) {
            return "";
        }
    }

    @Override
    public Object getNullValue(DeserializationContext ctxt) throws JsonMappingException {
        return "";
    }

}
