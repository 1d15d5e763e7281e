/*
 * Jackson deserializer that reads the current token's text as a decimal Integer. It uses -1 as the
 * fallback for blank text, for text that Integer.valueOf rejects, and for JSON null.
 */
package com.velbevik.tools.databind;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.velbevik.tools.TextUtils2;

import java.io.IOException;

public class NumericIntegerDeserializer extends JsonDeserializer {

    @Override
    public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException,
            JsonProcessingException {
        return parseInteger(p);

    }

    /**
     * Any exception from reading or parsing is swallowed. For example, "42" gives 42, while "4.5",
     * "abc" or "3000000000" (beyond int range) fall through to -1. A caller cannot tell these
     * apart from a literal "-1".
     */
    private static Integer parseInteger(JsonParser p) throws IOException {
        try {
            String v = p.getText();
            if (!TextUtils2.isBlank(v)) {
                return Integer.valueOf(v);
            }
        } catch (Exception ex) {
        }
        return -1;

    }

    @Override
    public Object getNullValue(DeserializationContext ctxt) throws JsonMappingException {
        return -1;
    }

}
