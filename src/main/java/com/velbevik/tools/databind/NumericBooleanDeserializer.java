package com.velbevik.tools.databind;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.velbevik.tools.TextUtils2;

import java.io.IOException;

public class NumericBooleanDeserializer extends JsonDeserializer {

    @Override
    public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException,
            JsonProcessingException {
        return parseBoolean(p);
    }

    /**
     * The server sends flags as 0/1, as true/false or as text of either. A nonzero number and
     * "true" in any case give true; blank or other text, and JSON null, give false.
     */
    private static Boolean parseBoolean(JsonParser p) throws IOException {
        JsonToken token = p.getCurrentToken();
        if (token == JsonToken.VALUE_TRUE) {
            return true;
        }
        if (token == JsonToken.VALUE_FALSE) {
            return false;
        }
        String v = p.getText();
        if (TextUtils2.isBlank(v)) {
            return false;
        }
        try {
            return Double.parseDouble(v.trim()) != 0;
        } catch (NumberFormatException ex) {
            return Boolean.parseBoolean(v.trim());
        }
    }

    @Override
    public Object getNullValue(DeserializationContext ctxt) throws JsonMappingException {
        return false;
    }

}
